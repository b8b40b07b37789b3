package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * A device's connection state as the SDK sees it: the BluetoothProfile states (0 disconnected,
 * 2 connected), -1 for a failed or mismatched service discovery, and 6 once the device's
 * notifications are set up and the handshake can start.
 */
public class ConnectionStateChangedEvent {

    private final BluetoothDevice bluetoothDevice;
    private final int connectionState;
    /**
     * This is the Gatt status that came with the change; BluetoothGatt.GATT_SUCCESS is 0.
     */
    private final int gattStatus;
    /**
     * Kept only to answer getDeviceType, so it must not be null.
     */
    private final BlueGeckoController controller;

    public ConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState, int gattStatus, BlueGeckoController controller) {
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

    /**
     * @return the device type of the device's controller (see BlueGeckoController.Devices)
     */
    public int getDeviceType() {
        // This reads the controller's type when called, not a value taken at construction.
        return controller.getDeviceType();
    }
}
