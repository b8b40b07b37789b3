package com.welnemex.color;

import com.google.gson.JsonParser;
import com.welnemex.bluetooth.ChromaReading;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;

import java.util.List;
import java.util.Map;

/**
 * One colour measurement of an instrument: its raw readings and the colours worked out from them.
 */
public interface ColorScan {
    double[] getRawColor();

    /**
     * The measured spectrum, or null for instruments that give none.
     */
    SpectralCurve getSpectralCurve();

    String getModel();

    /**
     * The scan's adjusted colour.
     */
    LabColor getAdjustedLabColor();

    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer);

    List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer);

    ColorInstrument.MeasurementModes getMeasurementMode();

    int toColor();

    String toHex();

    /**
     * The scan as the bridge sends it: batch, serial, model, raw_color, adjusted_lab,
     * adjusted_lab_10_degree and batched_labs (entries with "batch" and "lab").
     */
    Map<String, Object> toMap();

    /**
     * Parses a scan from the JSON of its toMap.
     */
    static ColorScan create(String json) {
        // The string must be a JSON object, and Gson throws for any other top-level value.
        return new ColorScanImpl(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * The reading a tristimulus (type 0) instrument of this serial gives for these raw values,
     * worked out from its device record; a record that cannot be had reaches onError.
     */
    static void calculate(String serial, String model, double[] raw,
                          ColorScanUtility.OnReCalculationCompleteListener onScan,
                          OnErrorListener<VariableException> onError) {
        // Nothing is returned. The reading arrives only through onScan, and it always uses the 2
        // degree observer.
        ColorScanUtility.getChromaModuleInfo(serial,
                moduleInfo -> onScan.onRecalculationComplete(new ChromaReading.Radius(raw, Observer.TWO_DEGREE, moduleInfo)),
                onError);
    }
}
