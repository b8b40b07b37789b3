package com.welnemex.bluetooth;

/**
 * Tells whether the calibration scans handed to an instrument calibrated it.
 */
public interface OnCalibrationResultListener {

    /**
     * false means the scans that were handed over did not calibrate the instrument.
     */
    void onCalibrationResult(ColorInstrument instrument, boolean success);
}
