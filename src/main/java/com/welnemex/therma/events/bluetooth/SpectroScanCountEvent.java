package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * The scan counters of a spectral instrument (characteristic
 * baf9126c-68d0-413a-884f-d1da34bee3fc), and the same 8-byte header SpectroInfo stores at the
 * start of its calibration blob.
 *
 * Byte format: 8 bytes; bytes 0-3 the lifetime scan count and bytes 4-7 the lifetime scan count
 * at the last calibration, each an unsigned 32-bit big-endian number. Further bytes are ignored;
 * a value shorter than 8 bytes reads as 0 and 0.
 */
public class SpectroScanCountEvent {

    private final long lifetimeScanCount;
    private final long lastCalibratedScanCount;

    public SpectroScanCountEvent(@Nullable BluetoothDevice bluetoothDevice, @Nullable byte[] value) {
        // All or nothing: a 7-byte value yields neither count.
        if (value == null || value.length < 8) {
            lifetimeScanCount = 0;
            lastCalibratedScanCount = 0;
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            // getInt is signed; masking into a long keeps counts above 2147483647, so 0xFFFFFFFF
            // reads as 4294967295, not -1.
            lifetimeScanCount = buffer.getInt() & 0xFFFFFFFFL;
            lastCalibratedScanCount = buffer.getInt() & 0xFFFFFFFFL;
        }
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public long getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }
}
