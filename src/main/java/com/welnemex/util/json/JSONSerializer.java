/*
 * Converts Gson arrays into primitive arrays, and a Product's colours into the nested maps that
 * the product JSON uses. buildCompositions walks the colour list once for each colour whose batch
 * is "adjusted". It gathers the other colours with the same composition index, keeps the first
 * colour seen for each batch, and attaches the spectral colour with the same index and batch when
 * one exists.
 */
package com.welnemex.util.json;

import com.google.gson.JsonArray;
import com.welnemex.color.LabColor;
import com.welnemex.product.Product;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SpectralProductColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Conversions between Gson values and plain Java values.
 */
public final class JSONSerializer {

    private JSONSerializer() {
    }

    public static double[] toDoubles(JsonArray array) {
        // Each element must be numeric; getAsDouble throws for a JSON null, object or array. An
        // empty array gives an empty result.
        final double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    public static float[] toFloats(JsonArray array) {
        final float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    /**
     * The product's colours in the form the product JSON holds them: one entry per composition
     * index with its adjusted colour, and its measured colours under "mcs".
     */
    public static List<Map<String, Object>> buildCompositions(Product product) {
        // A product with no "adjusted" colour gives an empty list.
        final List<ProductColor> colors = product.internalProductColors();
        final List<SpectralProductColor> spectralColors = product.getSpectralColors();
        final List<Map<String, Object>> compositions = new ArrayList<>();
        for (ProductColor adjusted : colors) {
            if (!"adjusted".equals(adjusted.getBatch())) {
                continue;
            }
            final Map<String, Object> composition = new HashMap<>();
            composition.put("comp", adjusted.getPercentageMakeup());
            composition.put("hex", adjusted.toHex());
            composition.put("name", adjusted.getName());
            final LabColor adjustedLab = adjusted.getAdjustedLabColor();
            if (adjustedLab != null) {
                composition.put("lab", adjustedLab.toMap());
            }

            // one measured colour per batch, the first one stored
            final List<Map<String, Object>> mcs = new ArrayList<>();
            final Set<String> seenBatches = new HashSet<>();
            // The full colour list is scanned again for each adjusted colour, so the cost grows
            // with the square of the colour count.
            for (ProductColor measured : colors) {
                // seenBatches.add comes last in the condition, so a batch is recorded only for
                // colours of this index that are not adjusted. The first such colour wins, and a
                // null batch counts as a batch of its own.
                if (measured.getIndex() != adjusted.getIndex() || "adjusted".equals(measured.getBatch())
                        || !seenBatches.add(measured.getBatch())) {
                    continue;
                }
                final Map<String, Object> mc = new HashMap<>();
                mc.put("batch", measured.getBatch());
                mc.put("model", measured.getModel());
                mc.put("hex", measured.toHex());
                mc.put("lab", measured.toLabColor().toMap());
                // When getSpectralColors returns null, no entry gets a spectrum. Otherwise the
                // first spectral colour matching both index and batch is taken, using
                // Objects.equals so that two null batches match.
                if (spectralColors != null) {
                    for (SpectralProductColor spectral : spectralColors) {
                        if (spectral.getIndex() == measured.getIndex() && Objects.equals(spectral.getBatch(), measured.getBatch())) {
                            mc.put("spectrum", spectral.toMap());
                            break;
                        }
                    }
                }
                mcs.add(mc);
            }
            // "mcs" is always present, as an empty list when the index has no measured colour.
            composition.put("mcs", mcs);
            compositions.add(composition);
        }
        return compositions;
    }
}
