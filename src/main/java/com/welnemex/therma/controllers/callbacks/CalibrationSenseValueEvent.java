package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * The calibration sense values a spectral instrument stores (characteristic
 * 5357adb6-c11c-4c19-8bc0-a7c146003e5a).
 *
 * Byte format: the inverse of writeCalibrationSenseValues. One value per 2 bytes, each an
 * unsigned 16-bit big-endian number n standing for the sense value n / 65535 + 0.2 (so 0x0000 is
 * 0.2 and 0xFFFF is 1.2). 32 values take 64 bytes; a trailing odd byte is ignored.
 */
public class CalibrationSenseValueEvent {

    private final float[] senseValues;

    /**
     * The device is not kept; only the decoded values are.
     */
    public CalibrationSenseValueEvent(@Nullable BluetoothDevice bluetoothDevice, @Nullable byte[] values) {
        this.senseValues = decodeSenseValues(values);
    }

    /**
     * Decodes sense values in the format above; a null value gives an empty array.
     */
    public static float[] decodeSenseValues(@Nullable byte[] values) {
        if (values == null) {
            return new float[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(values);
        // Integer division drops an odd trailing byte: 65 bytes give 32 values, and 1 byte gives
        // none.
        float[] result = new float[values.length / 2];
        for (int i = 0; i < result.length; i++) {
            // getChar reads two bytes as unsigned big-endian; 0x8000 is 32768, and 32768 / 65535 +
            // 0.2 is about 0.7000.
            result[i] = (float) (buffer.getChar() / 65535d + 0.2d);
        }
        return result;
    }

    public float[] getSenseValues() {
        return senseValues;
    }
}
