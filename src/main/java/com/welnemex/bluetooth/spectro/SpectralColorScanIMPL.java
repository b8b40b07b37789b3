package com.welnemex.bluetooth.spectro;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scan of a spectral instrument: the sense values it read and the reflectance spectrum the
 * models computed from them. Lab values are worked out from the spectrum for whichever
 * illuminant and observer are asked for.
 */
public class SpectralColorScanIMPL implements ColorScan {

    private final String serial;
    private final String model;
    private final String batch;
    private final double[] senseValues;
    private final SpectralCurve curve;
    private final int start;
    private final int step;

    /**
     * @param serial                 serial of the instrument
     * @param model                  model of the instrument
     * @param batch                  batch of the instrument, followed by "$$" and the measurement
     *                               mode when the scan was taken in one
     * @param unused                 passed as -1 by every instrument; the scan does not use it
     * @param senseValues            the sense values read from the device
     * @param calibrationSenseValues the white tile sense values of the last calibration
     * @param whiteReference         the reference spectrum of the white tile
     * @param spectrum               the reflectance computed by the models, one value per step
     * @param start                  wavelength of the first spectrum value
     * @param end                    wavelength of the last spectrum value
     * @param step                   wavelength step between spectrum values
     * @param lifetimeScanCount      scans taken by the device, -1 when unknown
     */
    public SpectralColorScanIMPL(String serial,
                                 String model,
                                 String batch,
                                 float unused,
                                 float[] senseValues,
                                 float[] calibrationSenseValues,
                                 float[] whiteReference,
                                 double[] spectrum,
                                 int start,
                                 int end,
                                 int step,
                                 long lifetimeScanCount) {
        this.serial = serial;
        this.model = model;
        this.batch = batch;
        // The float readings are widened into a new double array, so the caller's array is not
        // kept.
        this.senseValues = new double[senseValues.length];
        for (int i = 0; i < senseValues.length; i++) {
            this.senseValues[i] = senseValues[i];
        }
        this.start = start;
        this.step = step;
        // The curve covers start to end; model values past end are not part of it.
        int points = (end - start) / step + 1;
        // A spectrum shorter than that is kept whole. Arrays.copyOf copies, so later changes to
        // spectrum do not reach the curve.
        this.curve = new SpectralCurve(Arrays.copyOf(spectrum, Math.min(points, spectrum.length)), start, step);
    }

    @Override
    public double[] getRawColor() {
        return senseValues;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return curve;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        // The Lab is computed from the curve on every call and is not cached.
        return curve.toLab(illuminant, observer);
    }

    @Override
    public LabColor getAdjustedLabColor() {
        // The default colour uses D50 with the 2 degree observer.
        return curve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("batch", batch);
        map.put("serial", serial);
        map.put("model", model);
        map.put("raw_color", senseValues);
        map.put("adjusted_lab", getAdjustedLabColor().toMap());
        map.put("adjusted_lab_10_degree", getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());
        final List<Map<String, Object>> batchedLabs = new ArrayList<>();
        // There is one entry for each illuminant and observer pair, all tagged with this scan's
        // batch.
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                final Map<String, Object> entry = new HashMap<>();
                entry.put("batch", batch);
                entry.put("lab", curve.toLab(illuminant, observer).toMap());
                batchedLabs.add(entry);
            }
        }
        map.put("batched_labs", batchedLabs);
        // The spectrum goes out the way product spectra do: start, step and the values.
        final Map<String, Object> spectrum = new HashMap<>();
        spectrum.put("start", start);
        spectrum.put("step", step);
        spectrum.put("curve", curve.getRawData());
        map.put("spectrum", spectrum);
        return map;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // The mode is worked out from the serial and the batch, since the batch may carry "$$"
        // followed by the mode.
        return ColorScanUtility.extractMeasurementMode(serial, batch);
    }

    @Override
    public int toColor() {
        return getAdjustedLabColor().toColor();
    }

    @Override
    public String toHex() {
        return getAdjustedLabColor().toHex();
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        final List<BatchedLabColor> batchedLabColors = new ArrayList<>();
        // A spectral scan has a single batch, so the list always holds exactly one entry.
        batchedLabColors.add(new BLC(batch, curve.toLab(illuminant, observer)));
        return batchedLabColors;
    }
}
