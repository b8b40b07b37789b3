/*
 * Holds one raw RGB sense triple together with the model, batch and serial of its module. It
 * provides the steps that turn sense values into XYZ: normalizing against a white patch, a fixed
 * non-linearity correction, a least-squares sense-to-XYZ matrix, and adaptation between
 * illuminants. The base class returns zero sizes and a zero reference light, so getColorSetSize,
 * getLinearFitScanSize and getChromaReferenceLight give real values only where a subclass
 * overrides them. The Lab fields are read by toMap, toColor, toHex and getAdjustedLabColor but are
 * not assigned here, so they must be filled before those are called.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.XYZ;
import com.welnemex.util.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class VTRGBCReading implements ColorScan{
    protected final String model;
    protected final String serial;
    protected final String batch;

    /**
     * White reference for sense2ChromaXYZ. It starts as zeros and is replaced only by
     * nonLinearSenseToXYZ, so that must run first for the normalization to give finite values.
     */
    protected double[] chromasWhiteSense = new double[3];

    /**
     * getRawColor returns this array as is, so changes made to the returned array show in this
     * reading.
     */
    private final double[] colorSense;         // these are raw sense values (rgb) directly from the sensor

    /**
     * Starts empty; getBatchedLabColors filters it and toMap writes every entry.
     */
    protected final LinkedList<BatchedLabColor> batchedLabColors;
    protected LabColor adjusted10DegreeLabColor;
    protected LabColor adjustedLabColor;

    protected int getColorSetSize() {
        return 0;
    }

    protected int getLinearFitScanSize() {
        return 0;
    }

    VTRGBCReading(double[] colorSense, ChromaModuleInfo moduleInfo) {
        this.colorSense = colorSense;

        this.batch = moduleInfo.getBatch();
        this.model = moduleInfo.getModel();
        this.serial = moduleInfo.getSerialNumber();
        this.batchedLabColors = new LinkedList<>();
    }

    protected double[] sense2ChromaXYZ(double[] sense, double[][] correctionMatrix) {
        // normalize the sense values against the white reference
        double[] Ysense = new double[3];
        // Each channel becomes a percentage of the white reference; for example, sense 500 against
        // white 1000 gives 50.
        Ysense[0] = sense[0] * 100 / chromasWhiteSense[0]; // R
        Ysense[1] = sense[1] * 100 / chromasWhiteSense[1]; // G
        Ysense[2] = sense[2] * 100 / chromasWhiteSense[2]; // B
        // non-linearity correction
        double[] tempMultiplied = new double[3];
        // With R = G = B = 50, the red line gives 50 - 0.0015*2500 + 0.0007*2500 = 48 and the blue
        // line gives 50 - 4 + 3 = 49, while green passes through. nonLinearSenseToXYZ uses the
        // same formulas, and both must stay identical for the two paths to agree.
        tempMultiplied[0] = Ysense[0] - (Ysense[0] * 0.0015) * Ysense[0] - (Ysense[0] * -0.0007) * Ysense[1];
        tempMultiplied[1] = Ysense[1];
        tempMultiplied[2] = Ysense[2] - (Ysense[2] * 0.0016) * Ysense[2] - (Ysense[1] * -0.0012) * Ysense[0];
        return Matrix.multiply(correctionMatrix, tempMultiplied);
    }

    protected double[] chroma2newLight(double sampleX, double sampleY, double sampleZ, boolean isTemperatureHigh) {
        double[] referenceIlluminant;
        if (isTemperatureHigh) {
            referenceIlluminant = new double[]{0.95047, 1.0000, 1.08883};  // D65
        } else {
            referenceIlluminant = new double[]{0.96422, 1.0, 0.82521};  // D50
        }

        // With this class's zero light the scale below divides by zero, so only a subclass
        // reference light gives a usable result.
        double[] inputLight = getChromaReferenceLight();
        double[][] Ma = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
        double[][] MbInverse = {{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

        double[] inputLightCone;
        double[] referenceCone;

        // Both lights are taken into Ma's space, where adaptation becomes a per-channel ratio of
        // reference to input.
        inputLightCone = Matrix.multiply(Ma, inputLight);
        referenceCone = Matrix.multiply(Ma, referenceIlluminant);
        // diagonal scaling from the input light to the reference illuminant
        double[][] scale = {{referenceCone[0] / inputLightCone[0], 0, 0}, {0, referenceCone[1] / inputLightCone[1], 0}, {0, 0, referenceCone[2] / inputLightCone[2]}};

        // Applied right to left: the sample is mapped by Ma, scaled channel by channel, then
        // mapped back by MbInverse.
        return Matrix.multiply(Matrix.multiply(Matrix.multiply(MbInverse, scale), Ma), new double[]{sampleX, sampleY, sampleZ});
    }

    @SuppressWarnings("SameParameterValue")
    protected double[][] nonLinearSenseToXYZ(double[][] senseColorSeries, double[][] correctionMatrix) {
        // Both arrays are sized by getColorSetSize, so senseColorSeries needs at least that many
        // rows, and at least 19 since row 18 is read regardless.
        double[][] YValSeries = new double[getColorSetSize()][3];
        double[][] XYZSeries = new double[getColorSetSize()][3];
        // patch 18 of the series is used as the white reference
        chromasWhiteSense = new double[]{ senseColorSeries[18][0], senseColorSeries[18][1], senseColorSeries[18][2]};
        // normalize sense as CIE
        for (int i = 0; i < getColorSetSize(); i++) {
            YValSeries[i][0] = senseColorSeries[i][0] * 100 / chromasWhiteSense[0]; // R
            YValSeries[i][1] = senseColorSeries[i][1] * 100 / chromasWhiteSense[1]; // G
            YValSeries[i][2] = senseColorSeries[i][2] * 100 / chromasWhiteSense[2]; // B
        }
        // device calibrate
        for (int i = 0; i < getColorSetSize(); i++) {
            XYZSeries[i][0] = YValSeries[i][0] - (YValSeries[i][0] * 0.0015) * YValSeries[i][0] - (YValSeries[i][0] * -0.0007) * YValSeries[i][1];  // rx
            XYZSeries[i][1] = YValSeries[i][1];                                                                                                        // gy
            XYZSeries[i][2] = YValSeries[i][2] - (YValSeries[i][2] * 0.0016) * YValSeries[i][2] - (YValSeries[i][1] * -0.0012) * YValSeries[i][0];  // bz
        }
        return XYZSeries;
    }

    protected double[] getChromaReferenceLight() {
        return new double[]{0, 0, 0};
    }

    static double[][] createSense2XYZMatrix(double[][] CIEXYZFitSeries, double[][] SenseFitSeries) {
        // With both series laid out as 3 rows of n samples, this computes the least-squares fit
        // XYZ * S^T * (S * S^T)^-1, a 3 by 3 matrix mapping a sense column to an XYZ column.
        double[][] SenseFitSeriesT = Matrix.transpose(SenseFitSeries);
        double[][] temp;
        temp = Matrix.multiply(CIEXYZFitSeries, SenseFitSeriesT);
        double[][] temp1 = Matrix.multiply(SenseFitSeries, SenseFitSeriesT);
        // The return value of Matrix.invert is not used; the product below relies on its effect on
        // temp1.
        Matrix.invert(temp1);
        return Matrix.multiply(temp, temp1);
    }

    // Runs calculation for CIEXYZ to Sense calibration and updates with a custom illuminant
    @SuppressWarnings("SameParameterValue")
    double[][] sense2XYZ(double[][] SenseCalibrationSeries, double[][] chromaNewIlluminantXYZ) {
        // Callers pass one sample per row; the transposes make channels into rows, as
        // createSense2XYZMatrix expects, after the target XYZ is moved to the chroma reference
        // light.
        double[][] SenseCalibrationSeriesT = Matrix.transpose(SenseCalibrationSeries);
        double[][] chromaNewIlluminantXYZT = Matrix.transpose(updateTristimulus2ChromaLight(chromaNewIlluminantXYZ));
        return createSense2XYZMatrix(chromaNewIlluminantXYZT, SenseCalibrationSeriesT);
    }

    double[][] updateTristimulus2ChromaLight(double[][] CIEXYZSeries) {
        double[] previousIlluminant = getChromaReferenceLight();
        // Converts the D50 tristimulus series to the light from getChromaReferenceLight, passing
        // getLinearFitScanSize along.
        return XYZ.d50XYZ2CustomIlluminant(CIEXYZSeries, getLinearFitScanSize(), previousIlluminant);
    }

    @Override
    public double[] getRawColor() {
        return colorSense;
    }

    @Override
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("model", model);
        map.put("batch", batch);
        map.put("serial", serial);
        map.put("raw_color", colorSense);
        // Both adjusted Lab fields must be set before this runs; toColor and toHex likewise need
        // adjustedLabColor.
        map.put("adjusted_lab_10_degree", adjusted10DegreeLabColor.toMap());
        map.put("adjusted_lab", adjustedLabColor.toMap());
        List<Map<String, Object>> batchedLabs = new ArrayList<>();
        for (BatchedLabColor batchedLabColor : batchedLabColors) {
            Map<String, Object> batchedLab = new HashMap<>();
            batchedLab.put("batch", batchedLabColor.getBatch());
            // Each batched color is converted under its own stored illuminant.
            batchedLab.put("lab", batchedLabColor.toLab(batchedLabColor.getIlluminant()).toMap());
            batchedLabs.add(batchedLab);
        }
        map.put("batched_labs", batchedLabs);
        return map;
    }

    @Override
    public int toColor() {
        return adjustedLabColor.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLabColor.toHex();
    }

    public String getBatch() {
        return batch;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        // Every observer other than TEN_DEGREE uses adjustedLabColor.
        switch (observer) {
            case TEN_DEGREE:
                return adjusted10DegreeLabColor.toLab(illuminant);
            default:
                return adjustedLabColor.toLab(illuminant);
        }
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLabColor;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        // batched colors are only kept for the two degree observer
        if (observer == Observer.TEN_DEGREE) {
            return new ArrayList<>();
        }
        // Objects.equals keeps the match null safe; an entry is kept only when both its illuminant
        // and its observer angle equal the arguments.
        return batchedLabColors.stream()
                .filter(batchedLabColor -> Objects.equals(batchedLabColor.getIlluminant(), illuminant)
                        && Objects.equals(batchedLabColor.getObserverAngle(), observer))
                .collect(Collectors.toList());
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // No measurement mode or spectral curve is reported at this level; callers get null.
        return null;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return null;
    }
}
