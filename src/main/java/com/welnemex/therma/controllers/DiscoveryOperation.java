package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Discovers the services of a connected device; the reply arrives in onServicesDiscovered.
 */
public class DiscoveryOperation extends Operation {

    /**
     * Discovery needs a link, so queue this only after a connection.
     */
    DiscoveryOperation(BluetoothDevice device) {
        super(device);
    }
}
