package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;


/**
 * A device's serial number (characteristic 06bee248-ac7e-439a-aa35-07a6a500750a), or, without a
 * value, the news that the device has a serial characteristic to read.
 *
 * Byte format: the serial as US-ASCII text, e.g. "VS1234567"; trailing NUL bytes and
 * whitespace are dropped.
 */
public class SerialReadEvent {

    private final BluetoothDevice bluetoothDevice;
    @Nullable
    private final String serial;

    public SerialReadEvent(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.serial = null;
    }

    public SerialReadEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.serial = value == null ? null : FirmwareReadEvent.decodeText(value);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * @return the serial, or null when the event carries no value
     */
    @Nullable
    public String getSerial() {
        return serial;
    }
}
