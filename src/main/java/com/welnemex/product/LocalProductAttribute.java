package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.Required;

/**
 * Realm-persisted attribute of a stored product. kvHash joins key, raw value and "f" (filter) or
 * "a" (attribute) with "$$", the form SearchFilter.toHashArray builds for its queries.
 */
public class LocalProductAttribute extends RealmObject implements ProductAttribute {

    @Required
    @Index
    String key;
    @Required
    String keyTranslated;
    @Required
    String val;
    @Required
    String valTranslated;
    @Required
    @Index
    String kvHash;
    @Index
    boolean isFilter;

    /**
     * Only for Realm.
     */
    public LocalProductAttribute() {
    }

    /**
     * kvHash is set only here. The no-argument constructor leaves every field for Realm to fill.
     */
    public LocalProductAttribute(String key, String value, String translatedKey, String translatedValue, boolean isFilter) {
        this.key = key;
        this.keyTranslated = translatedKey;
        this.val = value;
        this.valTranslated = translatedValue;
        this.isFilter = isFilter;
        // This must match the form SearchFilter.toHashArray builds, or queries on kvHash miss. For
        // example, key "color", value "red" as a filter gives "color$$red$$f".
        this.kvHash = String.format("%s$$%s$$%s", key, value, isFilter ? "f" : "a");
    }

    /**
     * An unmanaged copy of the given attribute.
     */
    public LocalProductAttribute(LocalProductAttribute other) {
        // The hash is rebuilt from the copied fields rather than copied.
        this(other.getKey(), other.getValue(), other.getTranslatedKey(), other.getTranslatedValue(), other.isFilterAttribute());
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return val;
    }

    @Override
    public String getTranslatedKey() {
        return keyTranslated;
    }

    @Override
    public String getTranslatedValue() {
        return valTranslated;
    }

    @Override
    public boolean isFilterAttribute() {
        return isFilter;
    }
}
