package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;

/**
 * Receives a finished scan: tristimulus instruments answer with onColorCapture, spectral ones
 * with onSpectrumCapture.
 */
public interface OnColorCaptureListener {

    void onColorCapture(ColorInstrument instrument, ColorScan scan);

    void onSpectrumCapture(ColorInstrument instrument, ColorScan scan);
}
