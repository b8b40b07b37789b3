/*
 * A single callback that receives the Bluetooth device it reports as disconnected.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnDisconnectListener {

    void onDisconnect(BluetoothDevice device);
}
