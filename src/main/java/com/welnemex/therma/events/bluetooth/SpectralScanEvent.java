package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;

/**
 * The sense values of one spectral scan (characteristic 80db9d9a-6db9-43fa-ac23-c38062ef3c9e; on a
 * Spectro Print the scan is split between that data characteristic and
 * 2857946e-162b-4e95-a332-2a3995cbc829).
 *
 * Byte format: as CalibrationSenseValueEvent: one value per 2 bytes, each an unsigned 16-bit
 * big-endian number n standing for the sense value n / 65535 + 0.2. A split scan is the values of
 * the data characteristic followed by the values of the second one.
 */
public class SpectralScanEvent {

    private final float[] senseValues;

    /**
     * A null value gives an empty array.
     */
    public SpectralScanEvent(@Nullable byte[] values, BluetoothDevice bluetoothDevice) {
        this.senseValues = CalibrationSenseValueEvent.decodeSenseValues(values);
    }

    /**
     * @param values     the value of the notification completing the scan
     * @param dataValues the value cached from the data characteristic, which comes first
     */
    public SpectralScanEvent(@Nullable byte[] values, @Nullable byte[] dataValues, BluetoothDevice bluetoothDevice) {
        // dataValues comes first: a 64-byte data value and a 20-byte second value give 32 + 10 =
        // 42 values.
        float[] data = CalibrationSenseValueEvent.decodeSenseValues(dataValues);
        // Each half is decoded on its own, so an odd trailing byte in the data half is dropped
        // rather than paired with the next half's first byte.
        float[] rest = CalibrationSenseValueEvent.decodeSenseValues(values);
        this.senseValues = new float[data.length + rest.length];
        System.arraycopy(data, 0, senseValues, 0, data.length);
        System.arraycopy(rest, 0, senseValues, data.length, rest.length);
    }

    public float[] getSenseValues() {
        return senseValues;
    }
}
