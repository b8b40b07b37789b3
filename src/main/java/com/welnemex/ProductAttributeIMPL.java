package com.welnemex;

import com.welnemex.product.ProductAttribute;

/**
 * A filter attribute as the JavaScript side sends it back ("k", "v", "kt", "vt").
 */
public class ProductAttributeIMPL implements ProductAttribute {

    private final String key;
    private final String value;
    private final String translatedKey;
    private final String translatedValue;

    /**
     * Taken in the order k, v, kt, vt; nothing is checked, so nulls reach the getters.
     */
    public ProductAttributeIMPL(String key, String value, String translatedKey, String translatedValue) {
        this.key = key;
        this.value = value;
        this.translatedKey = translatedKey;
        this.translatedValue = translatedValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getTranslatedKey() {
        return translatedKey;
    }

    @Override
    public String getTranslatedValue() {
        return translatedValue;
    }

    /**
     * Attributes sent back from the JavaScript side are the values of filter sets.
     */
    @Override
    public boolean isFilterAttribute() {
        return true;
    }
}
