package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

/**
 * The link to a device dropped before its Gatt services were discovered and the handshake
 * finished.
 */
public class ServiceDiscoveryException extends VariableException {

	public ServiceDiscoveryException(BluetoothDevice device) {
		// device must not be null, because its address is read for the message.
		super(FAILED_GATT_SERVICE_DISCOVERY, "failed gatt service discovery for " + device.getAddress());
	}
}
