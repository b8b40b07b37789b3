package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/**
 * A probe temperature reading of a Therma (characteristic c5164e64-d7e3-4caf-96ff-2cdfdedba6b6,
 * the previous-reading characteristic, or a button message). Nothing in the SDK reads its values.
 */
public class TemperatureProbeReadingEvent {

    /**
     * All arguments are dropped, so readings from a button press and from a read look alike.
     */
    public TemperatureProbeReadingEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice, boolean fromButtonPress) {
    }
}
