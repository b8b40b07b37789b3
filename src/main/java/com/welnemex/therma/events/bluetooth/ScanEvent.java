package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * A tristimulus scan read from a ColorMuse (characteristic 1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2).
 *
 * Byte format: 12 bytes, the raw X, Y and Z of the scan in that order, each an IEEE-754 float,
 * big-endian. Further bytes are ignored; a value shorter than 12 bytes reads as 0, 0, 0.
 */
public class ScanEvent {

    private final double x;
    private final double y;
    private final double z;

    public ScanEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice) {
        // The three values are read together: an 11-byte value gives 0, 0, 0, not a partial X.
        if (value == null || value.length < 12) {
            x = y = z = 0;
        } else {
            // ByteBuffer is big-endian by default, matching the byte format. A NaN float passes
            // through as NaN.
            ByteBuffer buffer = ByteBuffer.wrap(value);
            x = buffer.getFloat();
            y = buffer.getFloat();
            z = buffer.getFloat();
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
