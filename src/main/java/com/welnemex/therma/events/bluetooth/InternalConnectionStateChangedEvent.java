package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * Every raw Gatt connection state change, posted before the controller acts on it. A separate
 * type from ConnectionStateChangedEvent, so subscribers of that event never see these.
 */
public class InternalConnectionStateChangedEvent {

    private final BluetoothDevice bluetoothDevice;
    private final int connectionState;
    private final int gattStatus;
    private final BlueGeckoController controller;

    public InternalConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState, int gattStatus, BlueGeckoController controller) {
        this.bluetoothDevice = bluetoothDevice;
        this.connectionState = connectionState;
        this.gattStatus = gattStatus;
        this.controller = controller;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getGattStatus() {
        return gattStatus;
    }

    public BlueGeckoController getController() {
        return controller;
    }
}
