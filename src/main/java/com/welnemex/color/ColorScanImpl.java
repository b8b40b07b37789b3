/*
 * Parses a JSON scan result into final fields once, at construction, and serves them through the
 * ColorScan accessors. toMap writes the values back under the same keys the constructor reads, so
 * a saved map carries the same data. Lab colors for the ten-degree observer and for every other
 * observer are held separately and converted to the requested illuminant only when asked. Batched
 * Lab entries keep their JSON order and are filtered on each request.
 */
package com.welnemex.color;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.util.json.JSONSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A color scan built from a JSON result.
 */
class ColorScanImpl implements ColorScan {
    private final String batch;
    private final String serial;
    private final double[] colorSense;
    private final LabColor adjustedLabColor;
    private final LabColor adjusted10DegreeLabColor;
    private final List<BatchedLabColor> batchedLabColors;
    private final String model;

    ColorScanImpl(JsonObject result) {
        // Gson's get returns null for a missing key, so "batch", "serial" and the other required
        // keys below must be present or construction throws.
        batch = result.get("batch").getAsString();
        serial = result.get("serial").getAsString();
        // "model" is optional; when absent it becomes an empty string, which toMap omits and
        // getMeasurementMode receives unchanged.
        if (result.has("model"))
            model = result.get("model").getAsString();
        else
            model = "";
        colorSense = JSONSerializer.toDoubles(result.getAsJsonArray("raw_color"));
        adjustedLabColor = new Lab(result.getAsJsonObject("adjusted_lab"));
        adjusted10DegreeLabColor = new Lab(result.getAsJsonObject("adjusted_lab_10_degree"));
        JsonArray batched = result.getAsJsonArray("batched_labs");
        batchedLabColors = new ArrayList<>(batched.size());
        for (JsonElement e : batched) {
            JsonObject o = e.getAsJsonObject();
            // Each batched entry carries its batch name and, nested under "lab", its Lab fields.
            batchedLabColors.add(new BLC(o.get("batch").getAsString(), new Lab(o.getAsJsonObject("lab"))));
        }
    }

    @Override
    public double[] getRawColor() {
        // Returns the stored array itself, so a caller's writes change this scan's raw color.
        return colorSense;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // Scans built from this JSON carry no spectral data, so callers must handle null.
        return null;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        // Only TEN_DEGREE selects the ten-degree Lab; every other observer falls back to the
        // adjusted Lab.
        switch (observer) {
            case TEN_DEGREE:
                return adjusted10DegreeLabColor.toLab(illuminant);
            default:
                return adjustedLabColor.toLab(illuminant);
        }
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("batch", batch);
        map.put("serial", serial);
        // An empty model is left out, mirroring the constructor's default for a missing key.
        if (!TextUtils.isEmpty(model))
            map.put("model", model);
        map.put("raw_color", colorSense);
        map.put("adjusted_lab", adjustedLabColor.toMap());
        map.put("adjusted_lab_10_degree", adjusted10DegreeLabColor.toMap());
        List<Map<String, Object>> batched = new ArrayList<>();
        for (BatchedLabColor blc : batchedLabColors) {
            Map<String, Object> m = new HashMap<>();
            m.put("batch", blc.getBatch());
            // Each batched entry is written under the key "lab", converted at its own illuminant.
            m.put("lab", blc.toLab(blc.getIlluminant()).toMap());
            batched.add(m);
        }
        map.put("batched_labs", batched);
        return map;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        return ColorScanUtility.extractMeasurementMode(model, batch);
    }

    @Override
    public int toColor() {
        return adjustedLabColor.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLabColor.toHex();
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLabColor;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        // Keeps entries whose illuminant and observer both equal the arguments, in stored order,
        // in a new list; Objects.equals lets a null argument match a null field.
        return batchedLabColors.stream().filter(t -> Objects.equals(t.getIlluminant(), illuminant) && Objects.equals(t.getObserverAngle(), observer)).collect(Collectors.toList());
    }
}
