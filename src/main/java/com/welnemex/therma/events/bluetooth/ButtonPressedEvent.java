package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A press of a device's button; the characteristic tells which reading the button is for.
 */
public class ButtonPressedEvent {

    private final BluetoothDevice bluetoothDevice;
    private final String characteristicUUID;

    public ButtonPressedEvent(BluetoothDevice bluetoothDevice, String characteristicUUID) {
        this.bluetoothDevice = bluetoothDevice;
        this.characteristicUUID = characteristicUUID;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }
}
