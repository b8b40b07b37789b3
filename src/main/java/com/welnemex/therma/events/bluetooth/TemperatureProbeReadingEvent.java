package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/**
 * A probe temperature reading of a Therma (characteristic c5164e64-d7e3-4caf-96ff-2cdfdedba6b6,
 * the previous-reading characteristic, or a button message).
 *
 * Byte format: as TemperatureReadingEvent: bytes 0-3 the temperature in degrees Celsius as an
 * IEEE-754 float, big-endian; byte 4, when present, the message tag.
 */
public class TemperatureProbeReadingEvent {

    private final BluetoothDevice bluetoothDevice;
    private final float temperature;
    private final boolean fromButtonPress;

    public TemperatureProbeReadingEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice, boolean fromButtonPress) {
        this.bluetoothDevice = bluetoothDevice;
        this.temperature = TemperatureReadingEvent.decodeTemperature(value);
        this.fromButtonPress = fromButtonPress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * @return the temperature in degrees Celsius
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * @return whether the reading came with a button press
     */
    public boolean isFromButtonPress() {
        return fromButtonPress;
    }
}
