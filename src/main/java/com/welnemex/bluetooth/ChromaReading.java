package com.welnemex.bluetooth;

import com.welnemex.RealmManager;
import com.welnemex.color.BLC;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Map;

/**
 * Reading of a Chroma (tristimulus) module: the module's calibration tiles fit its sense values to
 * XYZ under the module's light, the scan's XYZ is adapted to D50 and corrected by the batch's
 * adjustment method, and the batch's alignment gives the Lab of the other batches.
 */
public abstract class ChromaReading extends VTRGBCReading {

    /**
     * @param colorSense  sense values of the scan
     * @param observer    observer of the calibration tiles' reference XYZ, and so of the fit
     * @param moduleInfo  device record holding the calibration, adjustment method and batch
     */
    ChromaReading(double[] colorSense, Observer observer, ChromaModuleInfo moduleInfo) {
        super(colorSense, moduleInfo);

        // normalise the tiles against the white tile and correct their non-linearity
        double[][] tileSense = nonLinearSenseToXYZ(moduleInfo.parseCalibrationItems(getColorSetSize()), null);
        // least squares fit of the tiles' sense to their reference XYZ moved to the module's light
        double[][] senseToXYZ = sense2XYZ(Arrays.copyOf(tileSense, getLinearFitScanSize()), moduleInfo.parseReferenceItems());
        // XYZ under the module's own light, from the scan's sense and the fit.
        double[] chromaXYZ = sense2ChromaXYZ(colorSense, senseToXYZ);
        // Moved from the module's light to D50.
        double[] d50XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], false);
        // The observer is the one of the tiles' reference XYZ, since the fit was made against
        // those.
        LabColor measured = new XYZ(d50XYZ[0], d50XYZ[1], d50XYZ[2], Illuminants.D50, observer).toLab();
        double[] measuredLab = {measured.getL(), measured.getA(), measured.getB()};

        ColorAdjuster adjuster = moduleInfo.parseAdjustmentMethod();
        // The same measured Lab is adjusted separately for each observer.
        double[] lab = adjuster.adjust(measuredLab, Observer.TWO_DEGREE);
        double[] lab10 = adjuster.adjust(measuredLab, Observer.TEN_DEGREE);
        adjustedLabColor = new Lab(lab[0], lab[1], lab[2], Illuminants.D50, Observer.TWO_DEGREE);
        adjusted10DegreeLabColor = new Lab(lab10[0], lab10[1], lab10[2], Illuminants.D50, Observer.TEN_DEGREE);

        // The device store is opened per reading and closed by the try.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            Alignment alignment = realm.where(Alignment.class).equalTo("batch", batch).findFirst();
            // With no alignment for the batch, no aligned Lab is added.
            if (alignment != null) {
                // Alignment starts from the 2 degree adjusted Lab, not the measured one.
                for (Map.Entry<String, double[]> aligned : alignment.align(lab).entrySet()) {
                    double[] batchLab = aligned.getValue();
                    batchedLabColors.add(new BLC(aligned.getKey(),
                            new Lab(batchLab[0], batchLab[1], batchLab[2], Illuminants.D50, Observer.TWO_DEGREE)));
                }
            }
        }
    }

    /**
     * The Radius module: 18 colour tiles, then the white tile and the black tile; the fit uses the
     * colour tiles and the white one. Its light is a cool white LED.
     */
    public static class Radius extends ChromaReading {
        public Radius(double[] colorSense, Observer observer, ChromaModuleInfo moduleInfo) {
            super(colorSense, observer, moduleInfo);
        }

        @Override
        protected int getColorSetSize() {
            // 18 colour tiles plus white plus black: 18 + 1 + 1 = 20.
            return 20;
        }

        @Override
        protected int getLinearFitScanSize() {
            // The first 19 tiles; Arrays.copyOf drops the last, the black tile.
            return 19;
        }

        @Override
        protected double[] getChromaReferenceLight() {
            // XYZ of the module's light, scaled so Y is 1.
            return new double[]{0.9620, 1.0, 0.9646};
        }
    }
}
