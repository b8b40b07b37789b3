/*
 * Turns a raw sensor reading from this spectro instrument into a scan object and hands finished
 * scans to a listener. createColorScan looks up the stored module record for the device's serial
 * number. It widens the raw floats to doubles and gets a spectrum from computeSpectrum. It then
 * wraps both, with the record's serial, model and batch, in a ColorMuseProScan. That scan stores
 * no Lab values: each one is converted from its spectral curve on request, under a chosen
 * illuminant and observer, and D50 with the 2-degree observer serves as the default.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.RealmManager;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.util.function.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class ColorMuseProColorInstrument extends SpectroColorInstrument {

    public ColorMuseProColorInstrument(BluetoothDevice bluetoothDevice, BluetoothLeService service) {
        super(bluetoothDevice, service);
    }

    @Override
    protected void dispatch(ColorScan scan) {
        // Runs on the thread chosen by ThreadMarshaller; both listeners are cleared after the
        // callback, so each registration receives at most one capture and a later dispatch without
        // re-registering goes to no one.
        ThreadMarshaller.dispatch(() -> {
            if (mOnColorCaptureEventListener != null) {
                mOnColorCaptureEventListener.onColorCapture(this, scan);
            }
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        });
    }

    @Override
    protected ColorScan createColorScan(float[] raw, Function<float[], Void> correction, long flags) throws VariableException {
        // The module record must already be stored for this serial, for example by
        // ColorScanUtility.downloadSpectroInfo. requireNonNull turns a missing record into a
        // NullPointerException instead of a scan. The record's values are read before
        // try-with-resources closes the Realm.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo info = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            // The uncorrected readings are kept separately as the scan's raw color, beside the
            // corrected spectrum. A null raw array fails here, before any spectrum work.
            double[] senseValues = new double[Objects.requireNonNull(raw).length];
            for (int i = 0; i < senseValues.length; i++) {
                senseValues[i] = raw[i];
            }

            // The correction function and flags go only to computeSpectrum. The resulting array
            // becomes a SpectralCurve with start 400 and step 10, and every Lab value the scan
            // reports comes from that curve.
            double[] spectrum = computeSpectrum(raw, correction, flags);
            return new ColorMuseProScan(info.realmGet$serialNumber(), info.realmGet$model(), info.realmGet$batch(),
                    new SpectralCurve(spectrum, 400, 10),
                    senseValues);
        }
    }

    @Override
    protected int getCalibrationScanCount() {
        return 1;
    }

    /**
     * Holds one capture in final fields. Nothing is cached, so each Lab getter and each toMap call
     * repeats the curve-to-Lab conversion.
     */
    private static class ColorMuseProScan implements ColorScan {

        private final SpectralCurve mCurve;
        private final String serial;
        private final double[] senseValues;
        private final String batch;
        private final String model;

        private ColorMuseProScan(String serial, String model, String batch, SpectralCurve curve, double[] senseValues) {
            mCurve = curve;
            this.serial = serial;
            this.batch = batch;
            this.model = model;
            this.senseValues = senseValues;
        }

        @Override
        public double[] getRawColor() {
            return senseValues;
        }

        @Override
        public SpectralCurve getSpectralCurve() {
            return null;
        }

        @Override
        public String getModel() {
            return model;
        }

        @Override
        public LabColor getAdjustedLabColor(Illuminants illuminants, Observer observer) {
            return mCurve.toLab(illuminants, observer);
        }


        @Override
        public Map<String, Object> toMap() {
            // Builds a key-value snapshot holding the identifiers, the raw readings, D50 Lab for
            // both observers and a batched_labs list. That list has one entry per
            // illuminant-observer pair, so three illuminants and two observers would give six
            // entries, each tagged with the same batch.
            Map<String, Object> map = new HashMap<>();
            map.put("batch", batch);
            map.put("serial", serial);
            map.put("model", model);
            map.put("raw_color", senseValues);
            // adjusted_lab, toColor, toHex and getAdjustedLabColor() all use D50 with the 2-degree
            // observer, so they describe the same color.
            map.put("adjusted_lab", mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toMap());
            map.put("adjusted_lab_10_degree", getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());
            final List<Map<String, Object>> batchedLabs = new ArrayList<>();
            for (Illuminants targetIlluminant : Illuminants.values()) {
                for (Observer targetObserver : Observer.values()) {

                    final Map<String, Object> entry = new HashMap<>();
                    entry.put("batch", batch);
                    entry.put("lab", mCurve.toLab(targetIlluminant, targetObserver).toMap());
                    batchedLabs.add(entry);
                }
            }
            map.put("batched_labs", batchedLabs);

            return map;

        }

        @Override
        public ColorInstrument.MeasurementModes getMeasurementMode() {
            // The mode comes from the batch text after "$$". Only the batch argument is read by
            // extractMeasurementMode.
            return ColorScanUtility.extractMeasurementMode(model, batch);
        }

        @Override
        public int toColor() {
            return mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
        }

        @Override
        public String toHex() {
            return getAdjustedLabColor().toHex();
        }

        @Override
        public LabColor getAdjustedLabColor() {
            return mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
        }

        @Override
        public List<BatchedLabColor> getBatchedLabColors(Illuminants targetIlluminant, Observer targetObserver) {
            // Returns a one-element list: the curve's Lab under the requested conditions, labelled
            // with this scan's batch.
            return new ArrayList<BatchedLabColor>() {{
                add(new BLC(batch, mCurve.toLab(targetIlluminant, targetObserver)));
            }};
        }

    }
}
