package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

/**
 * One queued Bluetooth step for one device. OperationManager runs operations one at a time and
 * hands each to the device's BlueGeckoController, whose perform method starts the Gatt request
 * that the subclass type names.
 */
public abstract class Operation {

    private final BluetoothDevice bluetoothDevice;

    /**
     * The device must not be null, because toString reads its address.
     */
    Operation(@NonNull BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @NonNull
    @Override
    public String toString() {
        // Gives "ReadOperation{<address>}" and the like, so log lines name both the step and the
        // device.
        return getClass().getSimpleName() + "{" + bluetoothDevice.getAddress() + "}";
    }
}
