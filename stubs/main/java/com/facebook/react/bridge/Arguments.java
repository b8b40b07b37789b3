/* Stand-in for React Native (the host program that loads this SDK): only the members the modules and the start call. */
package com.facebook.react.bridge;

import android.os.Bundle;

/**
 * Converts bridge maps to and from Android bundles.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Strings, booleans and numbers (as doubles) are copied; nested maps become bundles. */
    public static Bundle toBundle(ReadableMap map) {
        final Bundle bundle = new Bundle();
        final ReadableMapKeySetIterator keys = map.keySetIterator();
        while (keys.hasNextKey()) {
            final String key = keys.nextKey();
            switch (map.getType(key)) {
                case Null: bundle.putString(key, null); break;
                case Boolean: bundle.putBoolean(key, map.getBoolean(key)); break;
                case Number: bundle.putDouble(key, map.getDouble(key)); break;
                case String: bundle.putString(key, map.getString(key)); break;
                case Map: bundle.putBundle(key, toBundle(map.getMap(key))); break;
                default: throw new IllegalArgumentException("Could not convert " + key);
            }
        }
        return bundle;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        final WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value != null) {
                // React Native keeps nulls, converts arrays and throws on other types; this stub
                // drops nulls and stores the rest as toString text.
                map.putString(key, value.toString());
            }
        }
        return map;
    }
}
