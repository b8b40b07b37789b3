package com.welnemex.therma.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Opens a Gatt link the same way on every API level: from API 23 on the LE transport is asked for
 * explicitly, since a dual-mode device may otherwise be reached over classic Bluetooth and never
 * show its LE services.
 */
public class BleConnectionCompat {

    private final Context context;

    public BleConnectionCompat(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    @SuppressLint("MissingPermission")
    public BluetoothGatt connectGatt(@NonNull BluetoothDevice device, boolean autoConnect, @NonNull BluetoothGattCallback callback) {
        // TRANSPORT_LE and this four-argument connectGatt exist only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        }
        // Below API 23 the transport cannot be chosen, so the stack picks it and a dual-mode
        // device may be reached over classic Bluetooth.
        return device.connectGatt(context, autoConnect, callback);
    }
}
