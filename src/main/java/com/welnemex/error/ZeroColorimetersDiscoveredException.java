package com.welnemex.error;

/**
 * The companion device picker ended without a chosen colorimeter, either because the user
 * cancelled it or because it found none.
 */
public class ZeroColorimetersDiscoveredException extends VariableException {

	private final boolean userCancelled;

	public ZeroColorimetersDiscoveredException(boolean userCancelled) {
		// This shares BLUETOOTH_SCAN_FAILED with BluetoothDiscoveryException. The message or
		// didUserCancelCompanionDevice tells the two cases apart.
		super(BLUETOOTH_SCAN_FAILED, userCancelled ? "user-cancelled-device-selection" : "zero-colorimeters-discovered");
		this.userCancelled = userCancelled;
	}

	public boolean didUserCancelCompanionDevice() {
		return userCancelled;
	}
}
