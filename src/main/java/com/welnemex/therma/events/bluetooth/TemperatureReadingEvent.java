package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/**
 * An ambient temperature reading of a Therma (characteristic
 * dffa1ad2-4c57-4bb7-b015-c3a388d98cc7, the previous-reading characteristic, or a button message).
 * Nothing in the SDK reads its values.
 */
public class TemperatureReadingEvent {

    /**
     * All arguments are dropped, so readings from a button press and from a read look alike.
     */
    public TemperatureReadingEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice, boolean fromButtonPress) {
    }
}
