package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Whether a Therma's display is on.
 */
public class OledStatusEvent {

    private final BluetoothDevice bluetoothDevice;
    private final boolean powerOn;

    public OledStatusEvent(BluetoothDevice bluetoothDevice, boolean powerOn) {
        this.bluetoothDevice = bluetoothDevice;
        this.powerOn = powerOn;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isPowerOn() {
        return powerOn;
    }
}
