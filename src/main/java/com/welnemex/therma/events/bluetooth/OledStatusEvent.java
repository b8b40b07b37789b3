package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Whether a Therma's display is on. Nothing in the SDK reads its values.
 */
public class OledStatusEvent {

    /**
     * Both arguments are dropped, so powerOn never reaches a subscriber.
     */
    public OledStatusEvent(BluetoothDevice bluetoothDevice, boolean powerOn) {
    }
}
