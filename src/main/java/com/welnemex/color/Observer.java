package com.welnemex.color;

/**
 * The CIE standard observers: 1931 (2 degree) and 1964 (10 degree).
 */
public enum Observer {
    TWO_DEGREE,
    TEN_DEGREE;

    /**
     * Returns the observer of that enum name, or null for null.
     */
    public static Observer fromString(String name) {
        // valueOf needs the exact constant name, such as TWO_DEGREE, and throws
        // IllegalArgumentException for any other name.
        return name == null ? null : valueOf(name);
    }
}
