/* Stand-in for React Native (the host program that loads this SDK): only the members the modules and the start call. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableMapKeySetIterator keySetIterator();

    /** Plain Java values: maps become HashMaps, arrays ArrayLists. */
    HashMap<String, Object> toHashMap();
}
