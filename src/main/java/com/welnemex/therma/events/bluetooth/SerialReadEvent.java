package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;


/**
 * A device's serial number (characteristic 06bee248-ac7e-439a-aa35-07a6a500750a), or, without a
 * value, the news that the device has a serial characteristic to read. Nothing in the SDK reads
 * its values.
 */
public class SerialReadEvent {

    /**
     * Both constructors drop their arguments; the two forms differ only in how they are called.
     */
    public SerialReadEvent(BluetoothDevice bluetoothDevice) {
    }

    public SerialReadEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice) {
    }
}
