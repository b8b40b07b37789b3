package com.welnemex.error;

/**
 * No factory calibration exists for the device with this serial.
 */
public class CalibrationException extends VariableException {

	public CalibrationException(String serial) {
		// The serial appears only in the message. The code MISSING_CALIBRATION is what identifies
		// the kind of error.
		super(MISSING_CALIBRATION, "missing calibration for " + serial);
	}
}
