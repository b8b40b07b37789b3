package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/**
 * The temperature scale a Therma displays (characteristic 9e744af0-747a-4539-b65f-e6b9aae53394).
 * Nothing in the SDK reads its values.
 */
public class TemperatureScaleReadingEvent {

    /**
     * Both arguments are dropped; subscribers learn only that the scale was read.
     */
    public TemperatureScaleReadingEvent(BluetoothDevice bluetoothDevice, @Nullable byte[] value) {
    }
}
