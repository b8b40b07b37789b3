package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/**
 * The temperature scale a Therma displays (characteristic 9e744af0-747a-4539-b65f-e6b9aae53394).
 *
 * Byte format: byte 0 is 0x00 for Celsius and 0x01 for Fahrenheit; an empty value reads as
 * Celsius.
 */
public class TemperatureScaleReadingEvent {

    private final BluetoothDevice bluetoothDevice;
    private final boolean fahrenheit;

    public TemperatureScaleReadingEvent(BluetoothDevice bluetoothDevice, @Nullable byte[] value) {
        this.bluetoothDevice = bluetoothDevice;
        this.fahrenheit = value != null && value.length > 0 && value[0] == 0x01;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isFahrenheit() {
        return fahrenheit;
    }
}
