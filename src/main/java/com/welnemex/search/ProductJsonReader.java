/*
 * Streams one product JSON object from an Android JsonReader into a LocalProductDetail. Each root
 * key goes to a helper that consumes exactly that key's value, so the reader always stands on the
 * next name when control returns. Colours become one flat RealmList: each composition entry is
 * followed by its measured batch colours, and all of them carry the product UUID and composition
 * position. Attributes and filters share readAttribute and differ only in the isFilter flag, and
 * either list can mark the product as an inspiration. Unknown keys are logged and skipped at every
 * nesting level.
 */
package com.welnemex.search;

import android.util.JsonReader;
import android.util.Log;

import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;

import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProductJsonReader {

    /**
     * Lab keys come in plain and d50-prefixed spellings that feed the same D50 setter, so either
     * spelling is accepted; if both appear in one lab object, the one read later overwrites the
     * earlier.
     */
    private static final String COMPOSITION_TAG = "comp";
    private static final String I_LIGHT = "L";
    private static final String I_LIGHT_D50 = "d50L";
    private static final String I_A = "a";
    private static final String I_A_D50 = "d50a";
    private static final String I_B = "b";
    private static final String I_B_D50 = "d50b";

    /**
     * Expects the reader positioned at the start of a product object and leaves it just past the
     * closing brace. Colours and filters read the UUID at the moment their key is reached, so
     * "uuid" must come before "colors" and "filters" in the stream for their children to be tagged
     * with it.
     */
    public static LocalProductDetail readProduct(final JsonReader reader) throws IOException {
        final LocalProductDetail product = new LocalProductDetail();
        reader.beginObject();
        while (reader.hasNext()) {
            final String rootAttr = reader.nextName();
            switch (rootAttr) {
                case "uuid":
                    product.setUuid(reader.nextString());
                    break;
                case "hex":
                    product.setHex(reader.nextString());
                    break;
                case "colors":
                    product.setColors(readProductColors(reader, product.getUuid()));
                    break;
                case "sorts":
                    readAndSetSorts(reader, product);
                    break;
                case "product_attributes":
                    product.setAttributes(readAttributes(reader));
                    // The flag is only ever raised, never cleared: if attributes hold a value
                    // "Inspirations" (any case), a later filters list without it leaves the
                    // product marked as inspiration.
                    if (!product.isInspiration()) {
                        product.setIsInspiration((product.getAttributes().stream().anyMatch(attr -> attr.getValue().equalsIgnoreCase("inspirations"))));
                    }
                    break;
                case "imgs":
                    product.setImages(readProductImages(reader));
                    break;
                case "filters":
                    product.setFilters(readFilters(reader, product.getUuid()));
                    if (!product.isInspiration()) {
                        product.setIsInspiration((product.getFilters().stream().anyMatch(attr -> attr.getValue().equalsIgnoreCase("inspirations"))));
                    }
                    break;
                default:
                    // skipValue consumes the whole value, nested objects and arrays included, so
                    // the loop resumes at the next root name.
                    Log.d("Variable-SDK", "skip root attribute: " + rootAttr);
                    reader.skipValue();
            }
        }
        reader.endObject();
        return product;
    }

    /**
     * Each array element is a composition item, added to the list before its fields are parsed, so
     * its "mcs" entries land directly after it. Example: [A{mcs:[m1,m2]}, B] gives [A, m1, m2, B],
     * with A, m1 and m2 at position 0 and B at position 1. Composition entries get batch
     * "adjusted"; measured entries take their batch from JSON.
     */
    private static RealmList<OfflineBatchedLabColor> readProductColors(JsonReader reader, String productUUID) throws IOException {
        RealmList<OfflineBatchedLabColor> colors;
        OfflineBatchedLabColor productLab;
        int compositionPosition = 0;
        reader.beginArray();
        colors = new RealmList<>();
        while (reader.hasNext()) {
            productLab = new OfflineBatchedLabColor();
            colors.add(productLab);
            productLab.setBatch("adjusted");
            productLab.setOwningProductUUID(productUUID);
            // The position counts array elements, not list entries, so measured colours do not
            // shift it.
            productLab.setOwningCompositionDetailPosition(compositionPosition);
            reader.beginObject();
            while (reader.hasNext()) {
                final String compositionItemAttr = reader.nextName();
                switch (compositionItemAttr) {
                    case "hex":
                        productLab.setHex(reader.nextString());
                        break;
                    case COMPOSITION_TAG:
                        productLab.setComp((float) reader.nextDouble());
                        break;
                    case "name":
                        productLab.setName(reader.nextString());
                        break;
                    case "lab":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            final String compositionItemLabAttr = reader.nextName();
                            switch (compositionItemLabAttr) {
                                case I_LIGHT:
                                case I_LIGHT_D50:
                                    productLab.setD50L((float) reader.nextDouble());
                                    break;
                                case I_A:
                                case I_A_D50:
                                    productLab.setD50A((float) reader.nextDouble());
                                    break;
                                case I_B:
                                case I_B_D50:
                                    productLab.setD50B((float) reader.nextDouble());
                                    break;
                                default:
                                    Log.d("Variable-SDK", "skip composition item adjusted_lab attribute: " + compositionItemLabAttr);
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                        break;
                    case "mcs":
                        // Owner UUID and position are set on productLab before its object is
                        // opened, so measured colours inherit them whatever order the keys arrive
                        // in.
                        colors.addAll(readMeasuredColors(reader, productLab));
                        break;
                    default:
                        Log.d("Variable-SDK", "skip composition item attribute: " + compositionItemAttr);
                        reader.skipValue();
                }
            }
            // Advances once per composition object; measured colours added above share the
            // position that was current while that object was read.
            compositionPosition += 1;
            reader.endObject();
        }
        reader.endArray();
        return colors;
    }

    /**
     * Builds each measured colour from its own object and copies ownership from the parent
     * composition entry. The batch is set only if a "batch" key is present, and the list is
     * returned for the caller to append after the parent.
     */
    private static Collection<? extends OfflineBatchedLabColor> readMeasuredColors(JsonReader reader, OfflineBatchedLabColor productLab) throws IOException {
        OfflineBatchedLabColor measuredLab;
        final String MEASURED_COLOR_LAB_ATTRIBUTE = "lab";
        final String MEASURED_COLOR_BATCH_ATTRIBUTE = "batch";
        final String MEASURED_COLOR_HEX_ATTRIBUTE = "hex";

        List<OfflineBatchedLabColor> measuredColors = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            measuredLab = new OfflineBatchedLabColor();
            measuredLab.setOwningProductUUID(productLab.getOwningProductUUID());
            measuredLab.setOwningCompositionDetailPosition(productLab.getOwningCompositionDetailPosition());
            reader.beginObject();
            while (reader.hasNext()) {
                final String measuredColorAttribute = reader.nextName();
                switch (measuredColorAttribute) {
                    case MEASURED_COLOR_HEX_ATTRIBUTE:
                        // set hex value
                        measuredLab.setHex(reader.nextString());
                        break;
                    case MEASURED_COLOR_BATCH_ATTRIBUTE:
                        // set batch
                        measuredLab.setBatch(reader.nextString());
                        break;
                    case MEASURED_COLOR_LAB_ATTRIBUTE:
                        // set lab values
                        reader.beginObject();
                        while (reader.hasNext()) {
                            final String measuredColorLabAttribute = reader.nextName();
                            switch (measuredColorLabAttribute) {
                                case I_LIGHT:
                                case I_LIGHT_D50:
                                    measuredLab.setD50L((float) reader.nextDouble());
                                    break;
                                case I_A:
                                case I_A_D50:
                                    measuredLab.setD50A((float) reader.nextDouble());
                                    break;
                                case I_B:
                                case I_B_D50:
                                    measuredLab.setD50B((float) reader.nextDouble());
                                    break;
                                default:
                                    Log.d("Variable-SDK", "measured color lab attribute: " + measuredColorLabAttribute);
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                        break;
                    default:
                        Log.d("Variable-SDK", "skip measured color attribute: " + measuredColorAttribute);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // Added only after its object is fully consumed, so a malformed entry throws before it
            // reaches the list.
            measuredColors.add(measuredLab);
        }
        reader.endArray();
        return measuredColors;
    }

    /**
     * Every name/value pair inside every image object becomes its own LocalProductImage, so
     * {"thumb": x, "full": y} yields two images named "thumb" and "full".
     */
    private static RealmList<LocalProductImage> readProductImages(JsonReader reader) throws IOException {
        RealmList<LocalProductImage> images = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                final String value = reader.nextString();
                final LocalProductImage productImage = new LocalProductImage(name, value);
                images.add(productImage);
            }
            reader.endObject();
        }
        reader.endArray();
        return images;
    }

    /**
     * Sort fields are written straight onto the product instead of being returned, unlike the
     * other helpers.
     */
    private static void readAndSetSorts(JsonReader reader, LocalProductDetail product) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            final String sortAtt = reader.nextName();
            switch (sortAtt) {
                case "name":
                    product.setName(reader.nextString());
                    break;
                case "code":
                    product.setCode(reader.nextString());
                    break;
                case "vendorOrder":
                    product.setVendorOrder(reader.nextDouble());
                    break;
                case "brightness":
                    product.setBrightness(reader.nextInt());
                    break;
                case "hue":
                    product.setHue(reader.nextInt());
                    break;
                case "saturation":
                    product.setSaturation(reader.nextInt());
                    break;
                default:
                    Log.d("Variable-SDK", "skip sorts attribute: " + sortAtt);
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
    }

    /**
     * Reads one {k, kt, v, vt} object; a missing key leaves its field as an empty string, so an
     * attribute without "v" has value "" and never matches "inspirations".
     */
    private static LocalProductAttribute readAttribute(final JsonReader reader, final boolean isFilter, final String productUUID) throws IOException {
        String key = "";
        String value = "";
        String translatedKey = "";
        String translatedValue = "";

        reader.beginObject();
        while (reader.hasNext()) {
            final String filterAttr = reader.nextName();
            switch (filterAttr) {
                case "k":
                    key = reader.nextString();
                    break;
                case "kt":
                    translatedKey = reader.nextString();
                    break;
                case "v":
                    value = reader.nextString();
                    break;
                case "vt":
                    translatedValue = reader.nextString();
                    break;
                default:
                    Log.d("Variable-SDK", "skip product attribute: " + filterAttr);
                    reader.skipValue();
            }
        }
        reader.endObject();

        return new LocalProductAttribute(key, value, translatedKey, translatedValue, isFilter);
    }

    /**
     * Filters are attributes built with isFilter true; each array element is one attribute object.
     */
    private static RealmList<LocalProductAttribute> readFilters(final JsonReader reader, final String productUUID) throws IOException {
        RealmList<LocalProductAttribute> filters = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            final LocalProductAttribute filter = readAttribute(reader, true, productUUID);
            filters.add(filter);
        }
        reader.endArray();
        return filters;
    }

    /**
     * Same element format as filters, but built with isFilter false and without a product UUID.
     */
    private static RealmList<LocalProductAttribute> readAttributes(final JsonReader reader) throws IOException {
        RealmList<LocalProductAttribute> attributes = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            final LocalProductAttribute attr = readAttribute(reader, false, null);
            attributes.add(attr);
        }
        reader.endArray();
        return attributes;
    }
}
