/*
 * Stores and rebuilds the Lab color of one component in a product's composition as a Realm record,
 * with its hex value, its percentage makeup and the color space it was measured in. The
 * constructors and fromSpectrumLab fill the record from JSON: L, a and b are read from
 * d50L/d50a/d50b when all three keys are present, otherwise from L/a/b, and illuminant and
 * observer are read when present. Records that share owningProductUUID and
 * owningCompositionDetailPosition form a group, made of "adjusted" records and other batches each
 * tagged with an illuminant and observer. getAdjustedLabColor and getBatchedLabColors open the
 * product Realm for the current configuration to find other records in that group, unless a cached
 * list has been set. compare passes both colors' L, a and b to the ColorDelta formula chosen by
 * the delta type.
 */
package com.welnemex.search;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.ProductColor;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@RealmClass(name = "VRLMBatchedLab")
public class OfflineBatchedLabColor extends RealmObject implements BatchedLabColor, ProductColor {
    /**
     * Batch value of the adjusted record. The first constructor always uses it, and the spectrum
     * constructor falls back to it when the spectrum has no batch.
     */
    public static final String BATCH_ADJUSTED = "adjusted";

    @Index
    @Required
    String batch;
    /**
     * Returned by getPercentageMakeup; fromSpectrumLab sets it to 0.
     */
    float comp;
    /**
     * These three hold the values as read, whether the JSON gave d50 keys or plain L/a/b.
     */
    float d50A;
    float d50B;
    float d50L;
    @Required
    String hex;
    /**
     * Stays null when the JSON has no "illuminant"; getIlluminant then stores "D50" here.
     */
    @Index
    @Required
    String illuminant;
    /**
     * The spectrum constructor defaults it to "4.0" and the first constructor never sets it;
     * getModel turns null or empty into "".
     */
    String model;
    String name;
    @Index
    @Required
    String observer;
    /**
     * Together with owningProductUUID, this is the key that both sibling lookups filter on.
     */
    @Index
    int owningCompositionDetailPosition;
    @Index
    @Required
    String owningProductUUID;

    /**
     * Not persisted by Realm; set only through UNSAFE_setCachedBatchedLabColors, and when set it
     * replaces the Realm query in getBatchedLabColors.
     */
    @Ignore
    List<OfflineBatchedLabColor> cachedBatchedLabColors;

    /**
     * Back-link that Realm fills from LocalProductDetail's "colors" list on managed records; the
     * constructors leave it null.
     */
    @LinkingObjects("colors")
    private RealmResults<LocalProductDetail> products;

    public OfflineBatchedLabColor() {
        products = null;
    }

    /**
     * Builds an adjusted record from one composition entry. hex, comp and lab must be present,
     * because Gson's get returns null for a missing member; name is optional.
     */
    public OfflineBatchedLabColor(String owningProductUUID, int owningCompositionDetailPosition, JsonObject object) {
        products = null;
        this.owningProductUUID = owningProductUUID;
        hex = object.get("hex").getAsString();
        comp = object.get("comp").getAsFloat();
        this.owningCompositionDetailPosition = owningCompositionDetailPosition;
        batch = BATCH_ADJUSTED;
        parseAdjusted(object.get("lab").getAsJsonObject());

        if (object.has("name")) {
            name = object.get("name").getAsString();
        }
    }

    /**
     * When spectrum is non-null, batch, model and Lab come from it while hex and comp still come
     * from object. Example: spectrum {"batch":"B1","lab":{...}} gives batch "B1" and model "4.0".
     */
    public OfflineBatchedLabColor(String owningProductUUID, int owningCompositionDetailPosition, JsonObject object, JsonObject spectrum) {
        products = null;
        this.owningProductUUID = owningProductUUID;
        hex = object.get("hex").getAsString();
        comp = object.get("comp").getAsFloat();
        this.owningCompositionDetailPosition = owningCompositionDetailPosition;
        batch = spectrum != null && spectrum.has("batch") ? spectrum.get("batch").getAsString() : BATCH_ADJUSTED;
        model = spectrum != null && spectrum.has("model") ? spectrum.get("model").getAsString() : "4.0";
        parseLabColor(spectrum != null ? spectrum.get("lab").getAsJsonObject() : object.get("lab").getAsJsonObject());

        if (object.has("name")) {
            name = object.get("name").getAsString();
        }
    }

    /**
     * Unlike the constructors, hex is not read from JSON but computed by converting the parsed Lab
     * to the record's own illuminant.
     */
    public static OfflineBatchedLabColor fromSpectrumLab(String owningProductUUID, int owningCompositionDetailPosition, String batch, String model, JsonObject object) {
        OfflineBatchedLabColor labColor = new OfflineBatchedLabColor();
        labColor.owningProductUUID = owningProductUUID;
        labColor.comp = 0;
        labColor.owningCompositionDetailPosition = owningCompositionDetailPosition;
        labColor.batch = batch;
        labColor.model = model;
        labColor.name = "";

        labColor.parseLabColor(object);

        LabColor lab = labColor.toLab(Illuminants.fromString(labColor.illuminant));
        labColor.hex = lab.toHex();

        return labColor;
    }

    private void parseLabColor(JsonObject colorJsonObject) {
        // All three d50 keys are needed; if only some are present, all of L, a and b must exist
        // instead.
        if (colorJsonObject.has("d50L") && colorJsonObject.has("d50a") && colorJsonObject.has("d50b")) {
            d50L = colorJsonObject.get("d50L").getAsFloat();
            d50A = colorJsonObject.get("d50a").getAsFloat();
            d50B = colorJsonObject.get("d50b").getAsFloat();
        } else {
            d50L = colorJsonObject.get("L").getAsFloat();
            d50A = colorJsonObject.get("a").getAsFloat();
            d50B = colorJsonObject.get("b").getAsFloat();
        }
        // The illuminant and observer keys are read from the same object as the Lab values.
        parseColorSpace(colorJsonObject);
    }

    private void parseColorSpace(JsonObject object){
        if (object.has("illuminant")) {
            illuminant = object.get("illuminant").getAsString();
        }
        if (object.has("observer")) {
            observer = object.get("observer").getAsString();
        }
    }

    private void parseAdjusted(JsonObject object) {
        if (object.has("d50L") && object.has("d50a") && object.has("d50b")) {
            d50L = object.get("d50L").getAsFloat();
            d50A = object.get("d50a").getAsFloat();
            d50B = object.get("d50b").getAsFloat();
        } else {
            d50L = object.get("L").getAsFloat();
            d50A = object.get("a").getAsFloat();
            d50B = object.get("b").getAsFloat();
        }
        parseColorSpace(object);
    }

    @Override
    public double getL() {
        return d50L;
    }

    @Override
    public double getA() {
        return d50A;
    }

    @Override
    public double getB() {
        return d50B;
    }

    @Override
    public Illuminants getIlluminant() {
        // Only null is defaulted here, and the default is written back into the field, so later
        // reads and queries see "D50".
        if (this.illuminant == null){
            this.illuminant = "D50";
        }
        return Illuminants.fromString(this.illuminant);
    }

    @Override
    public Observer getObserverAngle() {
        // isEmpty covers both null and "", unlike the null-only check in getIlluminant.
        if (TextUtils.isEmpty(this.observer)){
            this.observer = "TWO_DEGREE";
        }
        return Observer.fromString(this.observer);
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor color) {
        double delta;
        // Example: DeltaCMC_2_1 passes 2 and 1 to deltaCMC, Textiles passes 1 to delta1994 and
        // GraphicArts passes 2; any type without a case uses delta2000.
        switch (type) {
            case DeltaCMC_2_1:
                delta = ColorDelta.deltaCMC(2, 1, getL(), getA(), getB(), color.getL(), color.getA(), color.getB());
                break;
            case DeltaCMC_1_1:
                delta = ColorDelta.deltaCMC(1, 1, getL(), getA(), getB(), color.getL(), color.getA(), color.getB());
                break;
            case DeltaE_1976:
                delta = ColorDelta.delta1976(getL(), getA(), getB(), color.getL(), color.getA(), color.getB());
                break;
            case DeltaE_1994_Textiles:
                delta = ColorDelta.delta1994(1, getL(), getA(), getB(), color.getL(), color.getA(), color.getB());
                break;
            case Delta_1994_GraphicArts:
                delta = ColorDelta.delta1994(2, getL(), getA(), getB(), color.getL(), color.getA(), color.getB());
                break;
            case DeltaE2000:
            default:
                delta = ColorDelta.delta2000(getL(), getA(), getB(), color.getL(), color.getA(), color.getB());
        }

        return delta;
    }

    @Override
    public LabColor toLab(Illuminants targetIlluminant) {
        // Goes through toLabColor, so the stored values are read in this record's own illuminant
        // and observer before conversion.
        return toLabColor().toLab(targetIlluminant);
    }

    @Override
    public int toColor() {
        // Color.parseColor throws IllegalArgumentException when hex is not a color string it
        // accepts.
        return Color.parseColor(hex);
    }

    @Override
    public String toHex() {
        return hex;
    }

    @Override
    public LabColor toLabColor() {
        return new Lab(d50L, d50A, d50B, getIlluminant(), getObserverAngle());
    }

    /**
     * Returns this color's Lab values if this is the adjusted record, otherwise looks up the
     * adjusted record stored for the same product and composition position.
     *
     * @return the adjusted LabColor, or null if none is stored
     */
    @Override
    public LabColor getAdjustedLabColor() {
        if (getBatch().equals(BATCH_ADJUSTED)) {
            return new Lab(d50L, d50A, d50B, getIlluminant(), getObserverAngle());
        }

        // The Realm instance is closed by try-with-resources, but the result is a new Lab built
        // inside the block, so it stays usable afterwards.
        try (Realm realm = Realm.getInstance(RealmManager.getProductConfiguration(Variable.instance().getConfiguration()))) {
            OfflineBatchedLabColor labColor = realm.where(OfflineBatchedLabColor.class)
                    .equalTo("owningProductUUID", owningProductUUID)
                    .equalTo("owningCompositionDetailPosition", owningCompositionDetailPosition)
                    .equalTo("batch", BATCH_ADJUSTED)
                    .findFirst();
            if (labColor != null) {
                // The record found has the adjusted batch, so this call returns from its first
                // branch without opening another Realm.
                return labColor.getAdjustedLabColor();
            }
            return null;
        }
    }

    @Override
    public String getModel() {
        return TextUtils.isEmpty(this.model) ? "" : this.model;
    }

    @Override
    public String getBatch() {
        return this.batch;
    }

    public List<OfflineBatchedLabColor> UNSAFE_CachedBatchedLabColors() {
        return cachedBatchedLabColors;
    }

    /**
     * Returns the batched (non-adjusted) LabColors for this product and composition position
     * under the given illuminant and observer. A cached list, when set, is filtered instead of
     * querying Realm. Returns null if Realm holds no matching records.
     */
    @Override
    public List<OfflineBatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observerAngle) {
        // Matches on the values returned by getIlluminant and getObserverAngle, so a cached record
        // with no stored illuminant counts as D50. This path returns an empty list when nothing
        // matches, while the Realm path returns null.
        if (cachedBatchedLabColors != null) {
            return cachedBatchedLabColors
                    .stream()
                    .filter(batchedLabColor -> Objects.equals(batchedLabColor.getIlluminant(), illuminant)
                            && Objects.equals(batchedLabColor.getObserverAngle(), observerAngle))
                    .collect(Collectors.toList());
        }

        // The stored illuminant and observer strings must equal the enum constants' name() for a
        // record to match.
        try (Realm realm = Realm.getInstance(RealmManager.getProductConfiguration(Variable.instance().getConfiguration()))) {
            final RealmResults<OfflineBatchedLabColor> batchedLabColors = realm.where(OfflineBatchedLabColor.class)
                    .equalTo("owningProductUUID", owningProductUUID)
                    .equalTo("owningCompositionDetailPosition", owningCompositionDetailPosition)
                    .notEqualTo("batch", BATCH_ADJUSTED)
                    .equalTo("illuminant", illuminant.name())
                    .equalTo("observer", observerAngle.name())
                    .findAll();

            if (!batchedLabColors.isEmpty()) {
                // copyFromRealm detaches the results, so the list can still be read after the
                // Realm closes at the end of the block.
                return realm.copyFromRealm(batchedLabColors);
            }
            return null;
        }
    }

    @Override
    public double getPercentageMakeup() {
        return comp;
    }

    @Override
    public int getIndex() {
        return owningCompositionDetailPosition;
    }

    LocalProductDetail getProducts() {
        // Returns the first product that links to this color through the back-link.
        return products.first();
    }

    public void UNSAFE_setCachedBatchedLabColors(List<OfflineBatchedLabColor> cachedBatchedLabColors) {
        this.cachedBatchedLabColors = cachedBatchedLabColors;
    }

    @Override
    public String getName() {
        return name;
    }

    public String realmGet$owningProductUUID() {
        return owningProductUUID;
    }

    public int realmGet$owningCompositionDetailPosition() {
        return owningCompositionDetailPosition;
    }

    public String getOwningProductUUID() {
        return owningProductUUID;
    }

    public void setOwningProductUUID(String owningProductUUID) {
        this.owningProductUUID = owningProductUUID;
    }

    public int getOwningCompositionDetailPosition() {
        return owningCompositionDetailPosition;
    }

    public void setOwningCompositionDetailPosition(int owningCompositionDetailPosition) {
        this.owningCompositionDetailPosition = owningCompositionDetailPosition;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public void setComp(float comp) {
        this.comp = comp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setD50L(float d50L) {
        this.d50L = d50L;
    }

    public void setD50A(float d50A) {
        this.d50A = d50A;
    }

    public void setD50B(float d50B) {
        this.d50B = d50B;
    }
}
