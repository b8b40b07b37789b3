package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Reads the remote RSSI of a connected device; the reply arrives in onReadRemoteRssi.
 */
public class ReadSignalStrengthOperation extends Operation {

    /**
     * No payload is needed, since the link itself is what gets measured.
     */
    ReadSignalStrengthOperation(BluetoothDevice device) {
        super(device);
    }
}
