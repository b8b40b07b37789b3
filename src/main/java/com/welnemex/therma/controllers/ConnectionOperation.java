package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Opens (or reopens) the Gatt link to a device; the reply arrives in onConnectionStateChange.
 */
public class ConnectionOperation extends Operation {

    private final Context appContext;

    ConnectionOperation(BluetoothDevice device, Context context) {
        super(device);
        // The application context outlives any activity that asked for the connection.
        this.appContext = context.getApplicationContext();
    }

    /**
     * This is always the application context, whatever Context the operation was built with.
     */
    public Context getAppContext() {
        return appContext;
    }
}
