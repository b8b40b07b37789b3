package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.Required;

/**
 * Realm-persisted image of a stored product: its size key (e.g. "full", "thumb") and URL.
 */
public class LocalProductImage extends RealmObject {

    @Required
    String key;
    @Required
    String url;

    /**
     * Only for Realm.
     */
    public LocalProductImage() {
    }

    public LocalProductImage(String key, String url) {
        this.key = key;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public String getURL() {
        return url;
    }
}
