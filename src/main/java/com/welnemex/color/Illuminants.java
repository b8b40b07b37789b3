package com.welnemex.color;

/**
 * The CIE illuminants the colour calculations support, each with its white point (X, Z for Y = 100)
 * under the 2 and 10 degree observers, as tabulated in ASTM E308.
 */
public enum Illuminants {
    D50(96.422, 82.521, 96.720, 81.427),
    D65(95.047, 108.883, 94.811, 107.304),
    F2(99.187, 67.395, 103.280, 69.026),
    F7(95.044, 108.755, 95.792, 107.687),
    F11(100.966, 64.370, 103.866, 65.627);

    private final double[] white2;
    private final double[] white10;

    Illuminants(double x2, double z2, double x10, double z10) {
        // Y is fixed at 100, so X and Z are relative to it.
        white2 = new double[]{x2, 100, z2};
        white10 = new double[]{x10, 100, z10};
    }

    /**
     * Returns the illuminant of that enum name, or null for null.
     */
    public static Illuminants fromString(String name) {
        // Names are matched exactly, and valueOf throws IllegalArgumentException for any unknown
        // name.
        return name == null ? null : valueOf(name);
    }

    /**
     * The white point XYZ (Y = 100) of this illuminant for the observer.
     */
    double[] whitePoint(Observer observer) {
        // This returns a copy, so callers cannot alter the table. Any observer other than
        // TEN_DEGREE gets the 2 degree white.
        return (observer == Observer.TEN_DEGREE ? white10 : white2).clone();
    }
}
