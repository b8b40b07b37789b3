package com.welnemex.color;

import com.welnemex.bluetooth.spectro.SpectralConstants;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.util.Matrix;

import java.util.ArrayList;

public class SpectralCurve extends ArrayList<SpectralPoint> {
    private final double[] spectrum;

    /**
     * Builds one spectral point per spectrum value.
     *
     * @param spectrum the reflectance values
     * @param start    wavelength of the first value
     * @param inc      wavelength step between values
     */
    public SpectralCurve(double[] spectrum, int start, int inc) {
        this.spectrum = spectrum;
        for (int i = 0; i < this.spectrum.length; i++) {
            add(new SpectralPoint(start + i * inc, (float) this.spectrum[i]));
        }
    }

    public double[] getRawData() {
        return spectrum;
    }

    /**
     * Inserts the average of each neighbouring pair between them.
     *
     * @param src the source values
     * @param len the length of the result
     * @return the interpolated values
     */
    private static double[] interpolate(double[] src, int len) {
        double[] dst = new double[len];
        for (int i = 0; i < dst.length; i++) {
            if (i % 2 == 0)
                dst[i] = src[i / 2];
            else
                dst[i] = (src[(i - 1) / 2] + src[(i + 1) / 2]) / 2.;
        }
        return dst;
    }

    public LabColor toLab(Illuminants _illuminant, Observer _observer) {
        double[] sample = spectrum;
        // The step and start are taken from the first two points, so a curve needs at least two
        // values.
        int inc = get(1).getWavelength() - get(0).getWavelength();
        int start = get(0).getWavelength();
        switch (_illuminant) {
            case F2:
            case F7:
            case F11:
                // For F2, F7 and F11 the spectrum is doubled in resolution to a 5-unit step. For
                // example, 31 values become 61, with midpoints averaged. This assumes the original
                // step was 10.
                sample = interpolate(sample, sample.length * 2 - 1);
                inc = 5;
                break;
        }
        int length = sample.length;
        // The offset indexes the reference tables, which start at wavelength 340. For example,
        // start 400 with step 10 gives an index of 6.
        double[] illuminant = SpectralConstants.getReferenceIlluminant(_illuminant, (start - 340) / inc, length);
        double[] xb = SpectralConstants.xBar(0, _observer, (start - 340) / inc, length, inc);
        double[] yb = SpectralConstants.xBar(1, _observer, (start - 340) / inc, length, inc);
        double[] zb = SpectralConstants.xBar(2, _observer, (start - 340) / inc, length, inc);

        //Calculate Tristimulus Value Y for Reference
        double[] y = Matrix.multiply(yb, illuminant);

        //Calculate Tristimulus Values X, Y & Z for Sample
        double[] illuminantY = Matrix.multiply(sample, illuminant);
        double[] x_array = Matrix.multiply(illuminantY, xb);
        double[] y_array = Matrix.multiply(illuminantY, yb);
        double[] z_array = Matrix.multiply(illuminantY, zb);

        //Determine Tiristimulus Values
        double y_value = Matrix.sum(y);
        // Dividing by the reference Y normalises it so that a perfect reflector yields Y = 100
        // after scaling.
        double x = Matrix.sum(x_array) / y_value;
        double y2 = Matrix.sum(y_array) / y_value;
        double z = Matrix.sum(z_array) / y_value;

        XYZ xyz = new XYZ(x * 100, y2 * 100, z * 100, _illuminant, _observer);
        return xyz.toLab();
    }

}
