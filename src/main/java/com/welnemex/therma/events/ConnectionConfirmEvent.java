package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * The device accepted the connection-confirm write, which completes the connection handshake.
 */
public class ConnectionConfirmEvent {

    private final BluetoothDevice bluetoothDevice;
    private final int variableDeviceType;

    /**
     * The type is stored as given with no range check, so any int reaches getVariableDeviceType.
     */
    public ConnectionConfirmEvent(BluetoothDevice bluetoothDevice, int variableDeviceType) {
        this.bluetoothDevice = bluetoothDevice;
        this.variableDeviceType = variableDeviceType;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * @return the device type (see BlueGeckoController.Devices)
     */
    public int getVariableDeviceType() {
        return variableDeviceType;
    }
}
