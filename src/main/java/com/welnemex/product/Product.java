package com.welnemex.product;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.search.LocalProductDetail;
import com.welnemex.search.OfflineBatchedLabColor;

import io.realm.RealmList;

import java.util.List;
import java.util.Map;

/**
 * A product of the catalogue: its colours, attributes and images.
 */
public interface Product {

    String getUUID();

    List<String> getImages();

    <T extends SpectralProductColor> List<T> getSpectralColors();

    List<? extends ProductAttribute> getAttributes();

    /**
     * Every stored colour of the product, adjusted and measured.
     */
    List<ProductColor> internalProductColors();

    /**
     * The adjusted colour of each composition position.
     */
    List<? extends ProductColor> getProductColors();

    Map<String, Object> toMap();

    int toColor();

    String toHex();

    /**
     * Builds an unmanaged product from a product the search server returns, in the same form as
     * the downloaded catalogue: "uuid", "hex", "sorts", optional "imgs", "colors" (each with its
     * adjusted "lab" and measured colours under "mcs", a measured colour with a "spectrum" and
     * its "spectrum_labs" being spectral), "product_attributes" and "filters" ({k, v, kt, vt}).
     */
    static Product create(JsonObject json) {
        // uuid is required: a missing one throws NullPointerException.
        final String uuid = json.get("uuid").getAsString();
        final RealmList<OfflineBatchedLabColor> colors = new RealmList<>();
        final RealmList<OfflineSpectralColor> spectrums = new RealmList<>();
        if (json.has("colors")) {
            // position follows the order of the colors array. The adjusted colour and all of its
            // measured colours share it.
            int position = 0;
            for (JsonElement colorElement : json.getAsJsonArray("colors")) {
                final JsonObject color = colorElement.getAsJsonObject();
                // For each position, the adjusted colour goes into the list before its measured
                // colours.
                colors.add(new OfflineBatchedLabColor(uuid, position, color));
                if (color.has("mcs")) {
                    for (JsonElement measuredElement : color.getAsJsonArray("mcs")) {
                        final JsonObject measured = measuredElement.getAsJsonObject();
                        // A spectral measurement adds one OfflineSpectralColor and one Lab per
                        // spectrum_labs entry, so spectrum_labs must then be present or the loop
                        // throws NullPointerException.
                        if (measured.has("spectrum")) {
                            final OfflineSpectralColor spectral = new OfflineSpectralColor(uuid, position, measured);
                            spectrums.add(spectral);
                            for (JsonElement lab : measured.getAsJsonArray("spectrum_labs")) {
                                colors.add(OfflineBatchedLabColor.fromSpectrumLab(uuid, position,
                                        spectral.getBatch(), spectral.getModel(), lab.getAsJsonObject()));
                            }
                        } else {
                            // A measurement without a spectrum is read together with its parent
                            // colour entry.
                            colors.add(new OfflineBatchedLabColor(uuid, position, color, measured));
                        }
                    }
                }
                // The position advances even for a colour with no "mcs".
                position++;
            }
        }

        final RealmList<LocalProductAttribute> attributes = new RealmList<>();
        final RealmList<LocalProductAttribute> filters = new RealmList<>();
        // Both lists are parsed alike; only the isFilter flag and the target list differ.
        for (String listName : new String[]{"product_attributes", "filters"}) {
            if (!json.has(listName)) {
                continue;
            }
            final boolean isFilter = listName.equals("filters");
            for (JsonElement attributeElement : json.getAsJsonArray(listName)) {
                final JsonObject attribute = attributeElement.getAsJsonObject();
                // A missing k, v, kt or vt becomes an empty string rather than null, since every
                // string field of LocalProductAttribute is @Required.
                final LocalProductAttribute parsed = new LocalProductAttribute(
                        attribute.has("k") ? attribute.get("k").getAsString() : "",
                        attribute.has("v") ? attribute.get("v").getAsString() : "",
                        attribute.has("kt") ? attribute.get("kt").getAsString() : "",
                        attribute.has("vt") ? attribute.get("vt").getAsString() : "",
                        isFilter);
                (isFilter ? filters : attributes).add(parsed);
            }
        }

        final LocalProductDetail product = new LocalProductDetail(json, colors, attributes, filters);
        // The constructor takes no spectral colours, so they are set afterwards.
        product.realmSet$spectrums(spectrums);
        return product;
    }
}
