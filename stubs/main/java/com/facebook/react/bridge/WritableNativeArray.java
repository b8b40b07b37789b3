/* Stand-in for React Native (the host program that loads this SDK): only the members the modules and the start call. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A bridge array held as a plain Java list. */
public class WritableNativeArray implements WritableArray {
    /**
     * Pushes append to one list that the getters cast from.
     */
    private final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }
    @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
    @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }

    @Override
    public ArrayList<Object> toArrayList() {
        final ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(WritableNativeMap.toJava(value));
        }
        return list;
    }

    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    /**
     * React Native takes only its native maps here; this stub keeps any map by reference.
     */
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public void pushArray(ReadableArray value) { values.add(value); }

    @Override
    public String toString() {
        return values.toString();
    }
}
