package com.welnemex.bluetooth.spectro;

/**
 * One sample of a spectral curve: the intensity (reflectance) measured at a wavelength in nm.
 */
public class SpectralPoint {
    /**
     * Wavelength is in whole nanometres, and intensity is a float reflectance.
     */
    private final int wavelength;
    private final float intensity;

    public SpectralPoint(int wavelength, float intensity) {
        this.wavelength = wavelength;
        this.intensity = intensity;
    }

    public int getWavelength() {
        return wavelength;
    }

    public float getIntensity() {
        return intensity;
    }
}
