package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * An ambient temperature reading of a Therma (characteristic
 * dffa1ad2-4c57-4bb7-b015-c3a388d98cc7, the previous-reading characteristic, or a button message).
 *
 * Byte format (shared with TemperatureProbeReadingEvent): bytes 0-3 are the temperature in
 * degrees Celsius as an IEEE-754 float, big-endian. Byte 4, when present, tags the message:
 * 73 ('I') an ambient and 80 ('P') a probe previous reading, or in a button message the code
 * 0-3 (0/1 ambient, 2/3 probe; 1 and 3 carry a reading). A value shorter than 4 bytes reads as
 * NaN.
 */
public class TemperatureReadingEvent {

    private final BluetoothDevice bluetoothDevice;
    private final float temperature;
    private final boolean fromButtonPress;

    public TemperatureReadingEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice, boolean fromButtonPress) {
        this.bluetoothDevice = bluetoothDevice;
        this.temperature = decodeTemperature(value);
        this.fromButtonPress = fromButtonPress;
    }

    static float decodeTemperature(@Nullable byte[] value) {
        if (value == null || value.length < 4) {
            return Float.NaN;
        }
        return ByteBuffer.wrap(value, 0, 4).getFloat();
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
