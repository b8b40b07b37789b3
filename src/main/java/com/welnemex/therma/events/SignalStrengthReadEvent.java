package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * The RSSI read from a connected device. Nothing in the SDK reads its values.
 */
public class SignalStrengthReadEvent {

    /**
     * Both arguments are dropped; only the event's type and arrival carry meaning.
     */
    public SignalStrengthReadEvent(BluetoothDevice bluetoothDevice, int rssi) {
    }
}
