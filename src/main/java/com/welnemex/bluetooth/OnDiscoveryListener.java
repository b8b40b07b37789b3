package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Receives the devices found in one discovery window, strongest signal first.
 */
public interface OnDiscoveryListener {

    void onDiscoveryComplete(List<BluetoothDevice> devices);
}
