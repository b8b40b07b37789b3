/*
 * Turns product search results into React Native bridge arrays and maps. serialize(List) wraps
 * each result and hands its product to serialize(Product), which writes uuid, hex, attributes and
 * images, plus the colors built by serializeCompositions. serializeCompositions groups the product
 * colors by composition index into sets of batch names. For each index it writes the "adjusted"
 * color and a list of measured colors. serializeMeasureColor chooses that list's entry shape from
 * the instrument model. Each stage logs its elapsed time.
 */
package com.welnemex.json;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.JSONUtility;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SearchResult;
import com.welnemex.product.SpectralProductColor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ProductSerializer {

    /**
     * Any exception stops the loop; it is printed and thrown on, so no partial array is returned.
     */
    public static WritableArray serialize(List<SearchResult> products) {
        // Wall-clock start for the whole list; the total and the per-item average are logged only
        // after every result has been serialized.
        final long startTime = System.currentTimeMillis();
        WritableArray result = Arguments.createArray();

        try {
            for (SearchResult searchResult : products) {
                WritableMap json = Arguments.createMap();
                // deltaE is null for results built without a score, and then the key is left out
                // rather than written as null.
                if (searchResult.getDeltaE() != null) {
                    json.putDouble("delta_e", searchResult.getDeltaE());
                }

                // Skips both a null and an empty batch name.
                if (!TextUtils.isEmpty(searchResult.getMatchingBatch())) {
                    json.putString("matching_batch", searchResult.getMatchingBatch());
                }

                json.putInt("matched_color_index", searchResult.getMatchedColorIndex());
                // Calls the Product overload below, which builds the product's full map, colors
                // included.
                json.putMap("product", ProductSerializer.serialize(searchResult.getProduct()));

                result.pushMap(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        final long endTime = System.currentTimeMillis();
        final long timeElapsed = endTime - startTime;
        Log.d("Variable-SDK", "serialize took " + timeElapsed + " ms");

        // Guards the average against division by zero; an empty list returns an empty array and
        // logs only the total.
        if (products.size() > 0) {
            Log.d("Variable-SDK", "serialize took " + (timeElapsed / products.size()) + " avg ms");
        }

        return result;
    }

    /**
     * Returns one composition map per index, each holding the adjusted color's fields and an "mcs"
     * array of measured colors.
     */
    private static final WritableArray serializeCompositions(Product product) {
        WritableArray compositions = Arguments.createArray();
        //map of index to batches
        SparseArray<Set<String>> batchMap = new SparseArray<>();

        List<ProductColor> productColors = product.internalProductColors();
        List<SpectralProductColor> spectralColors = product.getSpectralColors();

        // Builds the set of distinct batch names per composition index. The "adjusted" batch is
        // counted like any other, and a repeated batch collapses into one entry.
        for (ProductColor productColor : productColors) {
            Set<String> batches = batchMap.get(productColor.getIndex());
            if (batches == null) {
                batches = new HashSet<>();
                batchMap.put(productColor.getIndex(), batches);
            }
            batches.add(productColor.getBatch());
        }

        final long startTime = System.currentTimeMillis();

        // Reads keys 0 through size-1 with get(i), so composition indices are expected to run
        // contiguously from 0.
        for (int i = 0; i < batchMap.size(); i++) {
            Set<String> batches = batchMap.get(i);

            WritableMap composition = Arguments.createMap();

            //Find adjusted color and add.
            final long findAdjustedColor = System.currentTimeMillis();
            // The first "adjusted" color at this index supplies comp, hex, name and lab. If there
            // is none, those keys are absent. requireNonNull throws when that color's adjusted Lab
            // is null.
            for (ProductColor productColor : productColors) {
                if (productColor.getBatch().equals("adjusted") && productColor.getIndex() == i) {
                    composition.putInt("comp", productColor.getIndex());
                    composition.putString("hex", productColor.toHex());
                    composition.putString("name", productColor.getName());
                    composition.putMap("lab", JSONUtility.convert(Objects.requireNonNull(productColor.getAdjustedLabColor())));
                    break;
                }
            }
            final long findAdjustedColorEnd = System.currentTimeMillis();
            Log.d("SerializeCompositions", " findAdjustedColor " + (findAdjustedColorEnd - findAdjustedColor) + " ms");

            WritableArray mcs = Arguments.createArray();
            // With fewer than two batches there is nothing measured beside the adjusted color. For
            // example, {"adjusted"} has size 1 and gets an empty mcs array, while {"adjusted",
            // "b1"} has size 2 and continues.
            if (batches.size() < 2) {
                composition.putArray("mcs", mcs);
                compositions.pushMap(composition);
                continue;
            }

            // The sequential stream passes elements through filter and forEach one at a time, so a
            // batch recorded here excludes later samples of that batch. A batch is recorded only
            // when serializeMeasureColor reports it handled.
            Set<String> seenBatches = new HashSet<>();
            // A final copy of the loop index, so the lambda below can capture it.
            int finalI = i;

            productColors.stream().filter(it -> {
                return it.getIndex() == finalI && // also see the find block ^^
                        !Objects.equals(it.getBatch(), "adjusted") &&
                        !seenBatches.contains(it.getBatch());
            }).forEach(it -> {
                if (serializeMeasureColor(it, productColors, spectralColors, mcs)) {
                    seenBatches.add(it.getBatch());
                }
            });

            composition.putArray("mcs", mcs);
            compositions.pushMap(composition);
        }
        return compositions;
    }

    /**
     * Appends at most one entry to mcs for the sample's batch. It returns false only when the
     * model is neither ColorMuse variant and spectralColors is null. The spectral branch returns
     * true even when no spectral color matches; in that case nothing is pushed, yet the batch
     * still counts as seen.
     */
    private static boolean serializeMeasureColor(ProductColor sample, List<ProductColor> allSamples, List<SpectralProductColor> spectralColors, WritableArray mcs) {
        WritableMap mc = Arguments.createMap();
        // ColorMuse samples contribute a single Lab from the sample itself.
        if (ColorInstrument.isColorMuse(sample.getModel())) {
            final long start = System.currentTimeMillis();
            LabColor color = sample.toLabColor();
            mc.putMap("lab", JSONUtility.convert(color));
            mc.putString("batch", sample.getBatch());
            mc.putString("model", sample.getModel());
            mcs.pushMap(mc);
            final long end = System.currentTimeMillis();
            Log.d("SerializeCompositions", " serialColorMuseComposition " + (end - start) + " ms");
            return true;
        } else if (ColorInstrument.isColorMusePro(sample.getModel())) {
            final long start = System.currentTimeMillis();
            WritableArray spectrumLabs = Arguments.createArray();
            // Matches on batch and index, so samples of the same batch at other compositions are
            // left out.
            allSamples.stream().filter(sampleIt -> Objects.equals(sample.getBatch(), sampleIt.getBatch()) && sampleIt.getIndex() == sample.getIndex()).forEach(sampleIt -> {
                LabColor labColor = sampleIt.toLabColor();
                // Only the D50, 2° Lab becomes "lab". If several match, the last one wins; if none
                // matches, "lab" is absent.
                if (labColor.getIlluminant() == Illuminants.D50 && labColor.getObserverAngle() == Observer.TWO_DEGREE) {
                    mc.putMap("lab", JSONUtility.convert(labColor));
                }
                // Every matching sample's Lab goes into spectrum_labs, whatever its illuminant.
                spectrumLabs.pushMap(JSONUtility.convert(labColor));
            });

            mc.putString("batch", sample.getBatch());
            mc.putString("model", sample.getModel());
            mc.putArray("spectrum_labs", spectrumLabs);
            mcs.pushMap(mc);
            final long end = System.currentTimeMillis();
            Log.d("SerializeCompositions", " serializeColorMuseProCompositions " + (end - start) + " ms");
            return true;
        } else if (spectralColors != null) {
            final long start = System.currentTimeMillis();
            spectralColors.stream().filter(spectral -> spectral.getBatch().equals(sample.getBatch()) && spectral.getIndex() == sample.getIndex()).findFirst().ifPresent(spectral -> {
                mc.putString("batch", sample.getBatch());
                mc.putString("model", spectral.getModel());
                mc.putMap("lab", JSONUtility.convert(spectral.toLab(Illuminants.D50, Observer.TWO_DEGREE)));

                WritableArray labs = Arguments.createArray();
                // Pushes two entries per illuminant, 2° then 10°, so N illuminants give 2N Labs in
                // that order.
                for (Illuminants value : Illuminants.values()) {
                    labs.pushMap(JSONUtility.convert(spectral.toLab(value, Observer.TWO_DEGREE)));
                    labs.pushMap(JSONUtility.convert(spectral.toLab(value, Observer.TEN_DEGREE)));
                }

                mc.putArray("spectrum_labs", labs);
                mc.putMap("spectrum", JSONUtility.convert(spectral));
                mcs.pushMap(mc);
            });
            final long end = System.currentTimeMillis();
            Log.d("SerializeCompositions", " serializeSpectralColors " + (end - start) + " ms");
            return true;
        }
        // The batch stays unrecorded, so a later sample of the same batch at this index is tried
        // again.
        return false;
    }

    /**
     * Builds the product's bridge map; the colors come from serializeCompositions.
     */
    public final static WritableMap serialize(Product product) {

        WritableMap data = Arguments.createMap();
        WritableArray filter_attributes = Arguments.createArray();
        WritableArray product_attributes = Arguments.createArray();
        WritableArray images = Arguments.createArray();

        data.putString("uuid", product.getUUID());
        data.putString("hex", product.toHex());
        data.putArray("colors", serializeCompositions(product));

        // Splits attributes by their filter flag into two separate arrays.
        for (ProductAttribute attribute : product.getAttributes()) {
            if (attribute.isFilterAttribute()) {
                filter_attributes.pushMap(JSONUtility.convert(attribute));
            } else {
                product_attributes.pushMap(JSONUtility.convert(attribute));
            }
        }

        data.putArray("product_attributes", product_attributes);
        data.putArray("filters", filter_attributes);


        List<String> productImages = product.getImages();
        if (!productImages.isEmpty()) {
            // The first image is labelled "full" and the second "thumb", and further images are
            // dropped. For example, three images yield two maps, while one image yields only
            // {"full": ...}.
            String[] sizes = {"full", "thumb"};
            for (int i = 0; i < Math.min(sizes.length, productImages.size()); i++) {
                WritableMap map = Arguments.createMap();
                String image = productImages.get(i);
                String size = sizes[i];
                map.putString(size, image);
                images.pushMap(map);
            }
        }

        data.putArray("imgs", images);

        return data;
    }
}
