package com.welnemex.bluetooth;

/**
 * The scan counters a spectral instrument keeps: scans over its lifetime, and the lifetime count
 * at its last calibration.
 */
public class ScanCount {

    private long lifetimeScanCount;
    private long lastCalibrationScanCount;

    /**
     * Both counters come from the device, and setScanCounts replaces them whenever they are read
     * again.
     */
    public ScanCount(long lifetimeScanCount, long lastCalibrationScanCount) {
        setScanCounts(lifetimeScanCount, lastCalibrationScanCount);
    }

    public void setScanCounts(long lifetimeScanCount, long lastCalibrationScanCount) {
        this.lifetimeScanCount = lifetimeScanCount;
        this.lastCalibrationScanCount = lastCalibrationScanCount;
    }

    /**
     * Counts one scan taken since the counters were read from the device.
     */
    public void incrementLifetimeScanCount() {
        lifetimeScanCount++;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    /**
     * Lifetime minus this gives the scans since calibration, for example 1250 - 1200 = 50.
     */
    public long getLastCalibrationScanCount() {
        return lastCalibrationScanCount;
    }
}
