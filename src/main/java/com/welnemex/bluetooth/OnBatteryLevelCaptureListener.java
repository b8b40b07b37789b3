package com.welnemex.bluetooth;

/**
 * Answers a battery request with the level in percent and the raw voltage it came from.
 */
public interface OnBatteryLevelCaptureListener {

    /**
     * level is already a percentage, and voltage is the reading it was worked out from.
     */
    void onBatteryLevel(ColorInstrument instrument, int level, double voltage);
}
