package com.welnemex.therma;

/**
 * What a peripheral advertised when a detector recognised it, kept on the device's
 * BlueGeckoController. Nothing in the SDK reads its contents.
 */
public class AdvertisingPacket {
}
