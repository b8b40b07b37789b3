/*
 * Computes CIE colour differences between two Lab triples. CIE76 is plain Euclidean distance.
 * CIE94 and CMC l:c weight the lightness, chroma and hue differences with factors taken from the
 * first colour only, so they are not symmetric. CIEDE2000 adds its own hue averaging and a
 * rotation term. deltaH2 is shared by CIE94 and CMC, and hueDegrees by CMC and CIEDE2000. The
 * class keeps no state and cannot be instantiated.
 */
package com.welnemex.color;

/**
 * CIE colour difference formulas. The first colour (L1, a1, b1) is the reference (standard) where
 * a formula is not symmetric.
 */
public final class ColorDelta {

    /**
     * Lab.compare maps each constant to a method here, and DeltaE2000 also serves as that switch's
     * default.
     */
    public enum Types {
        DeltaE_1976,
        DeltaCMC_2_1,
        DeltaCMC_1_1,
        Delta_1994_GraphicArts,
        DeltaE2000,
        DeltaE_1994_Textiles
    }

    private ColorDelta() {
    }

    /**
     * CIE76: the euclidean distance in L*a*b*.
     */
    public static double delta1976(double L1, double a1, double b1, double L2, double a2, double b2) {
        double dL = L1 - L2;
        double da = a1 - a2;
        double db = b1 - b2;
        return Math.sqrt(dL * dL + da * da + db * db);
    }

    /**
     * CIE94.
     *
     * @param application 1 for textiles (kL = 2, K1 = 0.048, K2 = 0.014), 2 for graphic arts
     *                    (kL = 1, K1 = 0.045, K2 = 0.015)
     */
    public static double delta1994(int application, double L1, double a1, double b1, double L2, double a2, double b2) {
        double kL;
        double k1;
        double k2;
        switch (application) {
            case 1:
                kL = 2;
                k1 = 0.048;
                k2 = 0.014;
                break;
            case 2:
                kL = 1;
                k1 = 0.045;
                k2 = 0.015;
                break;
            default:
                throw new IllegalArgumentException("application must be 1 (textiles) or 2 (graphic arts): " + application);
        }
        double c1 = Math.hypot(a1, b1);
        double c2 = Math.hypot(a2, b2);
        double dL = L1 - L2;
        double dC = c1 - c2;
        // The hue difference comes from the a, b distance minus the chroma difference, with no
        // angle needed: a1=3, b1=4 against a2=0, b2=5 gives dC=0 and dH2=9+1-0=10.
        double dH2 = deltaH2(a1, b1, a2, b2, dC);
        // Both weights use c1 alone, which is why swapping the two colours changes the score.
        double sC = 1 + k1 * c1;
        double sH = 1 + k2 * c1;
        double l = dL / kL;
        double c = dC / sC;
        return Math.sqrt(l * l + c * c + dH2 / (sH * sH));
    }

    /**
     * CMC l:c (1984).
     *
     * @param l lightness weight (2 for acceptability, 1 for perceptibility)
     * @param c chroma weight
     */
    public static double deltaCMC(double l, double c, double L1, double a1, double b1, double L2, double a2, double b2) {
        double c1 = Math.hypot(a1, b1);
        double c2 = Math.hypot(a2, b2);
        double dL = L1 - L2;
        double dC = c1 - c2;
        double dH2 = deltaH2(a1, b1, a2, b2, dC);
        // Below L 16 sL is fixed at 0.511; L1=50 gives 2.04875/1.8825, about 1.088.
        double sL = L1 < 16 ? 0.511 : 0.040975 * L1 / (1 + 0.01765 * L1);
        double sC = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        double h1 = hueDegrees(a1, b1);
        // t follows the reference hue: hues from 164 to 345 degrees use the term around 168
        // degrees, all others the term around 35 degrees.
        double t = h1 >= 164 && h1 <= 345
                ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)))
                : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        double c14 = c1 * c1 * c1 * c1;
        // f is 0 at zero chroma and rises toward 1, so sH moves from plain sC for neutral colours
        // toward sC*t for saturated ones.
        double f = Math.sqrt(c14 / (c14 + 1900));
        double sH = sC * (f * t + 1 - f);
        double lTerm = dL / (l * sL);
        double cTerm = dC / (c * sC);
        return Math.sqrt(lTerm * lTerm + cTerm * cTerm + dH2 / (sH * sH));
    }

    /**
     * CIEDE2000 with kL = kC = kH = 1.
     */
    public static double delta2000(double L1, double a1, double b1, double L2, double a2, double b2) {
        double cBar = (Math.hypot(a1, b1) + Math.hypot(a2, b2)) / 2;
        double cBar7 = Math.pow(cBar, 7);
        // g stretches a* most for near-neutral pairs: it is 0.5 at cBar 0, about 0.146 at cBar 25,
        // and falls toward 0 above that.
        double g = 0.5 * (1 - Math.sqrt(cBar7 / (cBar7 + Math.pow(25, 7))));
        double a1p = (1 + g) * a1;
        double a2p = (1 + g) * a2;
        double c1p = Math.hypot(a1p, b1);
        double c2p = Math.hypot(a2p, b2);
        // A zero chroma has no defined hue, so its angle is set to 0.
        double h1p = c1p == 0 ? 0 : hueDegrees(a1p, b1);
        double h2p = c2p == 0 ? 0 : hueDegrees(a2p, b2);

        // Differences run second minus first here, yet the result is symmetric, because c and h
        // flip sign together and every other term is squared or symmetric.
        double dLp = L2 - L1;
        double dCp = c2p - c1p;
        double dhp;
        // dhp takes the shorter way round the hue circle: h1p=350 and h2p=10 give -340, which
        // becomes +20.
        if (c1p * c2p == 0) {
            dhp = 0;
        } else if (Math.abs(h2p - h1p) <= 180) {
            dhp = h2p - h1p;
        } else if (h2p - h1p > 180) {
            dhp = h2p - h1p - 360;
        } else {
            dhp = h2p - h1p + 360;
        }
        double dHp = 2 * Math.sqrt(c1p * c2p) * Math.sin(Math.toRadians(dhp / 2));

        double lBarP = (L1 + L2) / 2;
        double cBarP = (c1p + c2p) / 2;
        double hBarP;
        // When one colour is neutral its hue is 0, so the sum is simply the other colour's hue.
        if (c1p * c2p == 0) {
            hBarP = h1p + h2p;
        } else if (Math.abs(h1p - h2p) <= 180) {
            hBarP = (h1p + h2p) / 2;
        } else if (h1p + h2p < 360) {
            hBarP = (h1p + h2p + 360) / 2;
        } else {
            hBarP = (h1p + h2p - 360) / 2;
        }

        double t = 1 - 0.17 * Math.cos(Math.toRadians(hBarP - 30))
                + 0.24 * Math.cos(Math.toRadians(2 * hBarP))
                + 0.32 * Math.cos(Math.toRadians(3 * hBarP + 6))
                - 0.20 * Math.cos(Math.toRadians(4 * hBarP - 63));
        double dTheta = 30 * Math.exp(-Math.pow((hBarP - 275) / 25, 2));
        double cBarP7 = Math.pow(cBarP, 7);
        double rC = 2 * Math.sqrt(cBarP7 / (cBarP7 + Math.pow(25, 7)));
        double lBarP50 = (lBarP - 50) * (lBarP - 50);
        double sL = 1 + 0.015 * lBarP50 / Math.sqrt(20 + lBarP50);
        double sC = 1 + 0.045 * cBarP;
        double sH = 1 + 0.015 * cBarP * t;
        // rT couples the chroma and hue terms mainly for blue hues, where dTheta peaks at 30 near
        // hBarP 275.
        double rT = -Math.sin(Math.toRadians(2 * dTheta)) * rC;

        double l = dLp / sL;
        double c = dCp / sC;
        double h = dHp / sH;
        return Math.sqrt(l * l + c * c + h * h + rT * c * h);
    }

    /**
     * The squared hue difference; rounding can make it slightly negative, which is taken as 0.
     */
    private static double deltaH2(double a1, double b1, double a2, double b2, double dC) {
        double da = a1 - a2;
        double db = b1 - b2;
        return Math.max(0, da * da + db * db - dC * dC);
    }

    /**
     * The hue angle of (a, b) in degrees, from 0 up to 360.
     */
    private static double hueDegrees(double a, double b) {
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }
}
