package com.welnemex.color;

import java.util.HashMap;
import java.util.Map;

/**
 * A CIE L*a*b* colour relative to an illuminant's white under an observer.
 */
public interface LabColor {
    double getL();

    double getA();

    double getB();

    Illuminants getIlluminant();

    Observer getObserverAngle();

    /**
     * The same colour seen under another illuminant (Bradford chromatic adaptation, same observer).
     */
    LabColor toLab(Illuminants illuminant);

    /**
     * The sRGB colour as an Android ARGB int.
     */
    int toColor();

    /**
     * The sRGB colour as "#RRGGBB".
     */
    String toHex();

    /**
     * The colour difference of the given kind, taking this colour as the reference.
     */
    double compare(ColorDelta.Types type, LabColor color);

    /**
     * Writes the keys create reads back. The observer goes in by its enum name, which
     * Observer.fromString parses.
     */
    default Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("L", getL());
        map.put("a", getA());
        map.put("b", getB());
        map.put("illuminant", getIlluminant().toString());
        map.put("observer", getObserverAngle().toString());
        return map;
    }

    /**
     * Builds a colour from the map toMap writes (L, a, b, illuminant, observer). An absent
     * illuminant or observer is D50 or the 2 degree observer.
     */
    static LabColor create(Map<String, Object> map) {
        Object illuminant = map.get("illuminant");
        Object observer = map.get("observer");
        // L, a and b must be present and numeric: a missing one throws NullPointerException, and a
        // non-number throws ClassCastException.
        return new Lab(((Number) map.get("L")).doubleValue(),
                ((Number) map.get("a")).doubleValue(),
                ((Number) map.get("b")).doubleValue(),
                illuminant == null ? Illuminants.D50 : Illuminants.fromString(illuminant.toString()),
                observer == null ? Observer.TWO_DEGREE : Observer.fromString(observer.toString()));
    }
}
