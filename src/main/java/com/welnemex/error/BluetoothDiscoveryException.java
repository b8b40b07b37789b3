package com.welnemex.error;

/**
 * A Bluetooth LE scan that failed to start; it keeps the ScanCallback error code Android gave.
 */
public class BluetoothDiscoveryException extends VariableException {

	/**
	 * The ScanCallback failure code, kept exactly as Android reported it.
	 */
	private final int scanError;

	public BluetoothDiscoveryException(int scanError) {
		// ZeroColorimetersDiscoveredException uses this same code as well.
		super(BLUETOOTH_SCAN_FAILED, "bluetooth-scan-failed");
		this.scanError = scanError;
	}

	public int getScanError() {
		return scanError;
	}
}
