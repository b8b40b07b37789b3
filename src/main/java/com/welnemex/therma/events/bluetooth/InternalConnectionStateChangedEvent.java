package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * Every raw Gatt connection state change, posted before the controller acts on it. A separate
 * type from ConnectionStateChangedEvent, so subscribers of that event never see these. Nothing in
 * the SDK reads its values.
 */
public class InternalConnectionStateChangedEvent {

    /**
     * All arguments are dropped; subscribers learn only that a raw state change happened.
     */
    public InternalConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState, int gattStatus, BlueGeckoController controller) {
    }
}
