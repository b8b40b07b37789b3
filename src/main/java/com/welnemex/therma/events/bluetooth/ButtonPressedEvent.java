/*
 * Holds the Bluetooth device whose button was pressed, which is the only value a subscriber can
 * read back from this event.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A press of a device's button.
 */
public class ButtonPressedEvent {

    private final BluetoothDevice bluetoothDevice;

    public ButtonPressedEvent(BluetoothDevice bluetoothDevice, String characteristicUUID) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
