package com.welnemex.color;

import java.util.Map;

/**
 * A Lab colour as read by the instruments of one batch.
 */
public interface BatchedLabColor extends LabColor {
    String getBatch();

    /**
     * Builds a batched colour from a map with "batch" and the colour's map under "lab".
     */
    @SuppressWarnings("unchecked")
    static BatchedLabColor create(Map<String, Object> map) {
        // The casts throw ClassCastException if "batch" is not a String or "lab" is not a map.
        return new BLC((String) map.get("batch"), LabColor.create((Map<String, Object>) map.get("lab")));
    }
}
