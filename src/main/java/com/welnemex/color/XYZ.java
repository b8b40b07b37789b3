package com.welnemex.color;

import com.welnemex.util.Matrix;

/**
 * CIE XYZ tristimulus values (Y = 100 for the illuminant's white) under an illuminant and observer.
 */
public class XYZ {
    /** Bradford cone response matrix. */
    private static final double[][] BRADFORD = {
            {0.8951, 0.2664, -0.1614},
            {-0.7502, 1.7135, 0.0367},
            {0.0389, -0.0685, 1.0296}
    };
    /**
     * The rows are cloned so that the in-place inversion in the static block leaves BRADFORD
     * itself unchanged.
     */
    private static final double[][] BRADFORD_INVERSE = {
            BRADFORD[0].clone(), BRADFORD[1].clone(), BRADFORD[2].clone()
    };
    /**
     * CIE constants, about 0.008856 and 903.3. The exact fractions make the two branches of f
     * meet.
     */
    private static final double EPSILON = 216.0 / 24389.0;
    private static final double KAPPA = 24389.0 / 27.0;

    static {
        Matrix.invert(BRADFORD_INVERSE);
    }

    private final double x;
    private final double y;
    private final double z;
    private final Illuminants illuminant;
    private final Observer observer;

    public XYZ(double x, double y, double z, Illuminants illuminant, Observer observer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    public LabColor toLab() {
        // Lab is taken relative to the white of this same illuminant and observer.
        double[] white = illuminant.whitePoint(observer);
        double fx = f(x / white[0]);
        double fy = f(y / white[1]);
        double fz = f(z / white[2]);
        // XYZ equal to the white gives f = 1 for every axis, so L = 100 and a = b = 0.
        return new Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz), illuminant, observer);
    }

    /**
     * Takes each of the first count rows of series (XYZ relative to D50, 2 degree observer) to the
     * illuminant whose white is illuminantXYZ, by Bradford chromatic adaptation.
     */
    public static double[][] d50XYZ2CustomIlluminant(double[][] series, int count, double[] illuminantXYZ) {
        // The source white is always the D50 white under the 2 degree observer.
        double[][] adaptation = adaptation(Illuminants.D50.whitePoint(Observer.TWO_DEGREE), illuminantXYZ);
        // Rows past count are left out. A count larger than series.length throws
        // ArrayIndexOutOfBoundsException.
        double[][] result = new double[count][];
        for (int i = 0; i < count; i++) {
            result[i] = Matrix.multiply(adaptation, series[i]);
        }
        return result;
    }

    double[] values() {
        return new double[]{x, y, z};
    }

    /**
     * The XYZ of a Lab colour, relative to its illuminant's white under its observer.
     */
    static XYZ fromLab(LabColor lab) {
        double[] white = lab.getIlluminant().whitePoint(lab.getObserverAngle());
        // This inverts toLab, undoing the L, a and b formulas to recover fx, fy and fz.
        double fy = (lab.getL() + 16) / 116;
        double fx = fy + lab.getA() / 500;
        double fz = fy - lab.getB() / 200;
        double xr = fx * fx * fx > EPSILON ? fx * fx * fx : (116 * fx - 16) / KAPPA;
        // KAPPA * EPSILON is 216 / 27 = 8, so only an L above 8 uses the cube.
        double yr = lab.getL() > KAPPA * EPSILON ? fy * fy * fy : lab.getL() / KAPPA;
        double zr = fz * fz * fz > EPSILON ? fz * fz * fz : (116 * fz - 16) / KAPPA;
        return new XYZ(xr * white[0], yr * white[1], zr * white[2], lab.getIlluminant(), lab.getObserverAngle());
    }

    /**
     * Bradford chromatic adaptation of xyz from sourceWhite to targetWhite. The whites may have any
     * scale; only their chromaticities count.
     */
    static double[] adapt(double[] xyz, double[] sourceWhite, double[] targetWhite) {
        return Matrix.multiply(adaptation(sourceWhite, targetWhite), xyz);
    }

    private static double[][] adaptation(double[] sourceWhite, double[] targetWhite) {
        // Each white is scaled to Y = 1, which is why the scale of the whites does not matter. A
        // white with Y = 0 would divide by zero.
        double[] source = Matrix.multiply(BRADFORD, new double[]{
                sourceWhite[0] / sourceWhite[1], 1, sourceWhite[2] / sourceWhite[1]});
        double[] target = Matrix.multiply(BRADFORD, new double[]{
                targetWhite[0] / targetWhite[1], 1, targetWhite[2] / targetWhite[1]});
        double[][] scale = {
                {target[0] / source[0], 0, 0},
                {0, target[1] / source[1], 0},
                {0, 0, target[2] / source[2]}
        };
        // Computes inverse × diag(target / source) × BRADFORD for column vectors. The order cannot
        // be swapped, because matrix products do not commute.
        return Matrix.multiply(Matrix.multiply(BRADFORD_INVERSE, scale), BRADFORD);
    }

    private static double f(double t) {
        // At t = EPSILON both branches give 6 / 29: the cube root gives 6 / 29, and (8 + 16) / 116
        // = 24 / 116.
        return t > EPSILON ? Math.cbrt(t) : (KAPPA * t + 16) / 116;
    }
}
