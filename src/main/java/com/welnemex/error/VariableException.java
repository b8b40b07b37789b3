/*
 * An exception type that carries a numeric error code next to its message. Callers either
 * construct one with a code, taken from the int constants or supplied by the caller, or use a
 * preset instance that fixes both code and text. getMessage substitutes a generic text whenever no
 * message was given.
 */
package com.welnemex.error;

import android.text.TextUtils;

public class VariableException extends Exception {

	public static final int INITIALIZATION_FAILED = 9002;
	public static final int NETWORK_FAILURE = 9004;
	public static final int CALIBRATION_FAILURE = 9009;
	public static final int FAILED_GATT_SERVICE_DISCOVERY = 9010;
	public static final int ALIGNMENT_DOWNLOAD_FAILED = 9011;
	public static final int MISSING_CALIBRATION = 9012;
	public static final int MISSING_BATCH = 9013;
	public static final int DOWNLOAD_CALIBRATION_FAILED = 9014;
	public static final int BLUETOOTH_SCAN_FAILED = 9016;
	public static final int USER_CALIBRATION_MISSING = 9008;
	/**
	 * Each preset is a single shared instance built once when the class loads, with a fixed code
	 * and message.
	 */
	public static final VariableException GREEN_VERIFICATION_ERROR = new VariableException(9021, "Green Tile Verification Error");
	public static final VariableException BLUE_VERIFICATION_ERROR = new VariableException(9022, "Blue Tile Verification Error");
	public static final VariableException BLUETOOTH_ADAPTER_MISSING = new VariableException(8998, "bluetooth-adapter-missing");
	public static final VariableException BLUETOOTH_DISABLED = new VariableException(9005, "bluetooth-disabled");
	public static final int DEVICE_NOT_CONNECTED = 9900;
	public static final VariableException INCOMPATIBLE_MODE = new VariableException(9030, "invalid scan mode for instrument");

	private final String message;
	private final int code;

	public VariableException(int code) {
		// Passes an empty message and a null cause to Exception, so getMessage reports "Unknown
		// Error" for this constructor.
		super("", null);
		message = "";
		this.code = code;
	}

	public VariableException(int code, String message) {
		super(message, null);
		this.message = message;
		this.code = code;
	}


	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		// TextUtils.isEmpty is true for both null and "", so a null message passed to the second
		// constructor also reports "Unknown Error".
		if (TextUtils.isEmpty(message)) {
			return "Unknown Error";
		}
		return message;
	}
}
