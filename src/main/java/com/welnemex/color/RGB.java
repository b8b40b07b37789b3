package com.welnemex.color;

import com.welnemex.util.Matrix;

/**
 * An sRGB colour (IEC 61966-2-1, D65 white) held as an Android ARGB int; alpha is ignored.
 */
public class RGB {
    private static final double[][] SRGB_TO_XYZ = {
            {0.4124564, 0.3575761, 0.1804375},
            {0.2126729, 0.7151522, 0.0721750},
            {0.0193339, 0.1191920, 0.9503041}
    };
    private static final double[][] XYZ_TO_SRGB = {
            {3.2404542, -1.5371385, -0.4985314},
            {-0.9692660, 1.8760108, 0.0415560},
            {0.0556434, -0.2040259, 1.0572252}
    };

    private final int color;

    public RGB(int color) {
        this.color = color;
    }

    /**
     * The colour as Lab under D65 with the 2 degree observer.
     */
    public LabColor toLAB() {
        // Red, green and blue come from bits 16-23, 8-15 and 0-7, so the alpha byte never takes
        // part.
        double[] linear = {
                toLinear((color >> 16) & 0xFF),
                toLinear((color >> 8) & 0xFF),
                toLinear(color & 0xFF)
        };
        double[] xyz = Matrix.multiply(SRGB_TO_XYZ, linear);
        // The matrix gives XYZ with white at Y = 1, so it is scaled to the Y = 100 scale that XYZ
        // and Lab use.
        return new XYZ(xyz[0] * 100, xyz[1] * 100, xyz[2] * 100, Illuminants.D65, Observer.TWO_DEGREE).toLab();
    }

    /**
     * The opaque ARGB int of XYZ relative to D65 (Y = 100 for white), clipped to the sRGB gamut.
     */
    static int fromXYZ(double[] xyz) {
        double[] linear = Matrix.multiply(XYZ_TO_SRGB, new double[]{xyz[0] / 100, xyz[1] / 100, xyz[2] / 100});
        // Alpha is always forced to 0xFF.
        return 0xFF000000 | (toChannel(linear[0]) << 16) | (toChannel(linear[1]) << 8) | toChannel(linear[2]);
    }

    private static double toLinear(int channel) {
        double v = channel / 255.0;
        // sRGB decoding, linear below 0.04045. For example, channel 128 gives 0.502, which decodes
        // to about 0.216.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int toChannel(double linear) {
        double v = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        // Clipping to 0..1 before rounding keeps each channel within 0..255, so a shifted channel
        // never spills into its neighbour's byte.
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }
}
