package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/**
 * An error a spectral instrument notifies (characteristic 8d6bfa01-c14e-4079-96f5-57a5b136fbdc).
 *
 * Byte format: byte 0 is the unsigned error code; any further bytes are ignored. Codes:
 * 0x00 no error, 0x01 the scan failed (SCAN_FAILED); other codes are device faults that do not
 * concern a scan. An empty value counts as no error.
 */
public class BluetoothErrorCodeEvent {

    private static final int SCAN_FAILED = 0x01;

    private final boolean scanError;

    /**
     * The device is not kept; only the scan flag is.
     */
    public BluetoothErrorCodeEvent(BluetoothDevice bluetoothDevice, @Nullable byte[] values) {
        // Bytes compare signed, but SCAN_FAILED is 1, so only 0x01 matches; 0x81 reads as -127 and
        // does not.
        this.scanError = values != null && values.length > 0 && values[0] == SCAN_FAILED;
    }

    public boolean isScanError() {
        return scanError;
    }
}
