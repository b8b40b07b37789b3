/*
 * Holds L*, a* and b* together with the illuminant and observer they refer to. Conversions go
 * through XYZ. toLab adapts between two illuminants' white points under the colour's own observer.
 * toColor adapts to the D65 2 degree white before RGB.fromXYZ, and toHex formats that int. compare
 * sends each ColorDelta type to its formula with this colour as the first argument.
 */
package com.welnemex.color;

import com.google.gson.JsonObject;

/**
 * A CIE L*a*b* colour.
 */
public class Lab implements LabColor {
    private final double l;
    private final double a;
    private final double b;
    private final Illuminants illuminant;
    private final Observer observer;

    public Lab(double L, double a, double b, Illuminants illuminant, Observer observer) {
        this.l = L;
        this.a = a;
        this.b = b;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    /**
     * Reads "L", "a", "b" and the optional "illuminant" (default D50) and "observer" (default
     * TWO_DEGREE) enum names.
     */
    public Lab(JsonObject json) {
        // An illuminant name that is not an enum constant makes Illuminants.valueOf throw instead
        // of falling back to D50.
        this(json.get("L").getAsDouble(),
                json.get("a").getAsDouble(),
                json.get("b").getAsDouble(),
                json.has("illuminant") ? Illuminants.fromString(json.get("illuminant").getAsString()) : Illuminants.D50,
                json.has("observer") ? Observer.fromString(json.get("observer").getAsString()) : Observer.TWO_DEGREE);
    }

    @Override
    public double getL() {
        return l;
    }

    @Override
    public double getA() {
        return a;
    }

    @Override
    public double getB() {
        return b;
    }

    @Override
    public Illuminants getIlluminant() {
        return illuminant;
    }

    @Override
    public Observer getObserverAngle() {
        return observer;
    }

    /**
     * Adapts this colour to the illuminant; a null or equal illuminant gives this colour.
     */
    @Override
    public LabColor toLab(Illuminants target) {
        if (target == null || target == illuminant) {
            return this;
        }
        // Both white points use this colour's observer, so the observer carries over unchanged and
        // only the illuminant moves.
        double[] xyz = XYZ.adapt(XYZ.fromLab(this).values(), illuminant.whitePoint(observer), target.whitePoint(observer));
        return new XYZ(xyz[0], xyz[1], xyz[2], target, observer).toLab();
    }

    @Override
    public int toColor() {
        // sRGB is defined on D65 with the 2 degree observer.
        double[] xyz = XYZ.adapt(XYZ.fromLab(this).values(), illuminant.whitePoint(observer),
                Illuminants.D65.whitePoint(Observer.TWO_DEGREE));
        return RGB.fromXYZ(xyz);
    }

    @Override
    public String toHex() {
        // Masking to 24 bits drops the top byte so exactly six hex digits print: 0xFF336699 gives
        // #336699.
        return String.format("#%06X", toColor() & 0xFFFFFF);
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor color) {
        // This colour is always the reference argument, which matters for CMC and CIE94, where
        // swapping the two colours can change the score.
        switch (type) {
            case DeltaE_1976:
                return ColorDelta.delta1976(l, a, b, color.getL(), color.getA(), color.getB());
            case DeltaCMC_2_1:
                return ColorDelta.deltaCMC(2, 1, l, a, b, color.getL(), color.getA(), color.getB());
            case DeltaCMC_1_1:
                return ColorDelta.deltaCMC(1, 1, l, a, b, color.getL(), color.getA(), color.getB());
            case Delta_1994_GraphicArts:
                return ColorDelta.delta1994(2, l, a, b, color.getL(), color.getA(), color.getB());
            case DeltaE_1994_Textiles:
                return ColorDelta.delta1994(1, l, a, b, color.getL(), color.getA(), color.getB());
            case DeltaE2000:
            default:
                return ColorDelta.delta2000(l, a, b, color.getL(), color.getA(), color.getB());
        }
    }
}
