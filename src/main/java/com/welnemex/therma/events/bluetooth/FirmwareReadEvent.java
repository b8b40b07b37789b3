package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * A device's firmware version (characteristic 591eddc9-0ebe-4512-af25-b83ce44d24de).
 *
 * Byte format: the version as US-ASCII text, e.g. "1.07"; trailing NUL bytes and whitespace are
 * dropped. An empty value reads as "XX.XX", the text shown before any firmware was read.
 */
public class FirmwareReadEvent {

    private final BluetoothDevice bluetoothDevice;
    private final String firmwareText;

    public FirmwareReadEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        String text = value == null ? "" : decodeText(value);
        // A value of only NUL bytes or whitespace also trims to empty and reads as "XX.XX".
        this.firmwareText = text.isEmpty() ? "XX.XX" : text;
    }

    /**
     * US-ASCII text with its trailing NUL bytes and whitespace dropped.
     */
    @NonNull
    private static String decodeText(@NonNull byte[] value) {
        int end = value.length;
        // This trims from the end only, so leading whitespace stays; "1.07\0\0" becomes "1.07".
        while (end > 0 && (value[end - 1] == 0 || Character.isWhitespace(value[end - 1]))) {
            end--;
        }
        // Under US-ASCII, bytes above 0x7F decode to the replacement character.
        return new String(value, 0, end, StandardCharsets.US_ASCII);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getFirmwareText(Context context) {
        return firmwareText;
    }
}
