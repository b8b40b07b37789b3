/* Stand-in for React Native (the host program that loads this SDK): only the members the modules and the start call. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A bridge map held as a plain Java map. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public ReadableType getType(String name) { return ReadableType.of(values.get(name)); }
    @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
    @Override public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) get(name)).intValue(); }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        final HashMap<String, Object> map = new HashMap<>();
        values.forEach((key, value) -> map.put(key, toJava(value)));
        return map;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    private Object get(String name) {
        final Object value = values.get(name);
        if (value == null) {
            throw new NoSuchKeyException(name);
        }
        return value;
    }

    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override
    public String toString() {
        return values.toString();
    }

    /** Thrown, as by React Native, when a typed getter finds no value for its key. */
    public static class NoSuchKeyException extends RuntimeException {
        /**
         * React Native declares NoSuchKeyException as a top-level class of
         * com.facebook.react.bridge with a public constructor. Here it is nested in this map, and
         * its constructor is package-private, so only code in this package can throw it.
         */
        NoSuchKeyException(String key) {
            super(key);
        }
    }
}
