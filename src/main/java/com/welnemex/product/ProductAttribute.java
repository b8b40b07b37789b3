package com.welnemex.product;

import java.util.HashMap;
import java.util.Map;

/**
 * A key and value describing a product, each with its translated text. Filter attributes are the
 * ones a catalogue can be filtered by.
 */
public interface ProductAttribute {

    String getKey();

    String getValue();

    String getTranslatedKey();

    String getTranslatedValue();

    boolean isFilterAttribute();

    /**
     * The attribute in the product JSON form: "k", "v", "kt" and "vt".
     */
    default Map<String, String> toMap() {
        // isFilterAttribute is not written. The caller's list decides whether the attribute is a
        // filter.
        final Map<String, String> map = new HashMap<>();
        map.put("k", getKey());
        map.put("v", getValue());
        map.put("kt", getTranslatedKey());
        map.put("vt", getTranslatedValue());
        return map;
    }

    /**
     * A hash of the attribute's key and raw value.
     */
    static long hashCode(ProductAttribute attribute) {
        // The key hash fills the upper 32 bits and the value hash the lower 32. The mask stops a
        // negative value hash from sign-extending over the key half. A null key or value throws
        // NullPointerException.
        return ((long) attribute.getKey().hashCode() << 32) | (attribute.getValue().hashCode() & 0xffffffffL);
    }
}
