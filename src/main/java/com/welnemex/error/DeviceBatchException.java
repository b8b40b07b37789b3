package com.welnemex.error;

/**
 * The device's calibration names no production batch.
 */
public class DeviceBatchException extends VariableException {

	public DeviceBatchException(String serial) {
		// The serial appears only in the message. The code MISSING_BATCH is what identifies the
		// kind of error.
		super(MISSING_BATCH, "missing batch for " + serial);
	}
}
