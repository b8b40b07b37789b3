package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Marks a disconnection in the queue. BlueGeckoController performs nothing for it, so the queue
 * moves straight on to the next operation.
 */
public class DisconnectionOperation extends Operation {

    /**
     * It needs only the device; a disconnection marker carries no payload.
     */
    DisconnectionOperation(BluetoothDevice device) {
        super(device);
    }
}
