/*
 * Stores a measured spectral curve as a Realm record for one product composition and batch. The
 * JSON constructor also fills an in-memory list of precomputed Lab colors, which is not persisted.
 * getBatchedLabColors serves from that list when present. Otherwise it queries the stored batched
 * Lab colors by product, position, illuminant and observer. All other color values are computed
 * from the curve on each call.
 */
package com.welnemex.product;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.search.OfflineBatchedLabColor;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@RealmClass(name = "VRLMSpectrum")
public class OfflineSpectralColor extends RealmObject implements SpectralProductColor {

    @Ignore
    private final List<BatchedLabColor> cachedBatchedLabColors;

    @Required
    String model;
    @Required
    @Index
    String batch;
    @Required
    @Index
    String owningProductUUID;
    @Index
    int owningCompositionDetailPosition;
    int step;
    int start;
    @Required
    RealmList<Float> curve;

    /**
     * Realm needs a public no-arg constructor. Instances made this way have no cache, so batched
     * Lab colors come from a database query.
     */
    public OfflineSpectralColor() {
        cachedBatchedLabColors = null;
    }

    /**
     * Expects model, batch, spectrum.step, spectrum.start, spectrum.curve and spectrum_labs. A
     * missing key makes Gson's get return null, and the following getAs call throws.
     */
    public OfflineSpectralColor(String owningProductUUID, int position, JsonObject json) {
        this.owningProductUUID = owningProductUUID;
        this.owningCompositionDetailPosition = position;
        this.model = json.get("model").getAsString();
        this.batch = json.get("batch").getAsString();

        JsonObject spectrum = json.getAsJsonObject("spectrum");

        this.step = spectrum.get("step").getAsInt();
        this.start = spectrum.get("start").getAsInt();
        JsonArray array = spectrum.getAsJsonArray("curve");
        this.curve = new RealmList<>();
        for (JsonElement jsonElement : array) {
            this.curve.add(jsonElement.getAsFloat());
        }
        JsonArray batchedLabColors = json.getAsJsonArray("spectrum_labs");

        cachedBatchedLabColors = new ArrayList<>();
        for (JsonElement jsonElement : batchedLabColors) {
            // Each precomputed Lab is tagged with this record's batch.
            cachedBatchedLabColors.add(new BLC(batch, jsonElement.getAsJsonObject()));
        }
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return null;
    }

    @Override
    public int getIndex() {
        return owningCompositionDetailPosition;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // Copies the stored floats into a double array and passes start and step through
        // unchanged.
        double[] curves = new double[curve.size()];
        for (int i = 0; i < curve.size(); ++i) {
            curves[i] = curve.get(i);
        }
        return new SpectralCurve(curves, start, step);
    }

    /**
     * Spectral colors have no adjusted Lab value, so this is the color of the default Lab from the
     * curve; the same holds for toHex.
     */
    @Override
    public int toColor() {
        return toLabColor().toColor();
    }

    @Override
    public String toHex() {
        return toLabColor().toHex();
    }

    @Override
    public String getModel() {
        return model;
    }

    /**
     * The default Lab is D65 with the 10° observer, recomputed from the curve on every call.
     */
    @Override
    public LabColor toLabColor() {
        //TODO: should this be entirely removed from this class?
        return toLab(Illuminants.D65, Observer.TEN_DEGREE);
    }

    @Override
    public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        // The cached list is filtered by illuminant and observer. The raw List cast lets it
        // satisfy the caller's element type T.
        if (cachedBatchedLabColors != null) { // make shift dao
            return (List) cachedBatchedLabColors.stream().filter(it -> {
                return Objects.equals(it.getIlluminant(), illuminant)
                        && Objects.equals(it.getObserverAngle(), observer);
            }).collect(Collectors.toList());
        }

        // try-with-resources closes the Realm. copyFromRealm detaches the results so they stay
        // usable after the close. The query matches product and position, excludes "adjusted", and
        // keeps one row per batch.
        try (Realm realm = Realm.getInstance(RealmManager.getProductConfiguration(Variable.instance().getConfiguration()))) {
            RealmQuery<OfflineBatchedLabColor> query = realm
                    .where(OfflineBatchedLabColor.class)
                    .equalTo("owningProductUUID", owningProductUUID)
                    .equalTo("owningCompositionDetailPosition", owningCompositionDetailPosition)
                    .notEqualTo("batch", "adjusted")
                    .equalTo("illuminant", illuminant.name())
                    .equalTo("observer", observer.name())
                    .distinct("batch");
            return (List) realm.copyFromRealm(query.findAll());
        }
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("start", start);
        map.put("step", step);
        // The map holds only start, step and the curve as doubles; model and batch are not
        // included.
        double[] curve = new double[this.curve.size()];
        int i = 0;
        for (Float aFloat : this.curve) {
            curve[i] = aFloat;
            i++;
        }
        map.put("curve", curve);
        return map;
    }

    @Override
    public LabColor toLab(Illuminants illuminant, Observer observer) {
        return getSpectralCurve().toLab(illuminant, observer);
    }


    @Override
    public String getName() {
        // Spectral records carry no name, so this is always null.
        return null;
    }

    @Override
    public double getPercentageMakeup() {
        //Not available on spectral
        return 0;
    }
}
