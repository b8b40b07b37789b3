package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Requests a connection priority (BluetoothGatt.CONNECTION_PRIORITY_*); the reply arrives in
 * onConnectionUpdated, or after a fixed delay below API 26.
 */
public class ConnectionPriorityChangeOperation extends Operation {

    /**
     * Stored as given, with no check; callers must pass a BluetoothGatt.CONNECTION_PRIORITY_*
     * value.
     */
    private final int connectionPriority;

    ConnectionPriorityChangeOperation(BluetoothDevice device, int connectionPriority) {
        super(device);
        this.connectionPriority = connectionPriority;
    }

    public int getConnectionPriority() {
        return connectionPriority;
    }
}
