/*
 * Drives a Bluetooth LE spectrophotometer. `init` runs asynchronously: it downloads the device's
 * info record, reads scan counts and, when needed, calibration sense values from GATT
 * characteristics, then reports ready or an error through `ThreadMarshaller`. A scan request
 * stores a capture listener and an error listener, then writes a trigger characteristic. The
 * resulting `SpectralScanEvent` arrives on a background thread, is turned into a spectrum from the
 * serial's Realm record, and goes once to the stored listener; errors and connection events also
 * clear both listeners. Calibration checks a white tile, then optional green and blue tiles,
 * against expected spectra before writing the white values to the device and the store.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectralColorScanIMPL;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.Matrix;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.util.function.Function;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.BiFunction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpectroColorInstrument extends AbstractColorInstrument {

    /**
     * Because this is constant true, every `log` call writes a debug line under the SDK tag.
     */
    private static final boolean VERBOSE = true;

    private static void log(String message) {
        if (VERBOSE) {
            Log.d("Variable-SDK", message);
        }
    }

    /**
     * The three flags are distinct single bits (4, 8 and 16), so they can be ORed together. For
     * example, calibration passes 8 | 4 = 12 for its green and blue tiles.
     */
    public static int FLAG_LED_CORRECTION = 0b000000000000000000000100;
    public static int FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION = 0b000000000000000000001000;
    public static int FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION = 0b000000000000000000010000;

    protected OnErrorListener mOnColorCaptureErrorListener;
    protected OnColorCaptureListener mOnColorCaptureEventListener;
    /**
     * Stays null until `init` reads counts from firmware that has the scan-count characteristic.
     * While null, `isCalibrated` is false and scans carry a lifetime count of -1.
     */
    private ScanCount scanCounts;

    SpectroColorInstrument(BluetoothDevice bluetoothDevice, BluetoothLeService service) {
        super(bluetoothDevice, service);
    }

    /**
     * Returns `this` at once. Progress, readiness and errors all arrive later on the marshaller
     * thread, with progress reported as state 5.
     */
    @Override
    ColorInstrument init(String serial, DeviceConnectionListener connectionListener, OnErrorListener errorCallback) {
        ColorScanUtility.downloadSpectroInfoAsync(
                Objects.requireNonNull(Objects.requireNonNull(Variable.instance())
                        .getConfiguration()
                        .getApplicationContext())
                        , serial, progress -> {
                    ThreadMarshaller.dispatch(() -> {
                        connectionListener.onStateChange(5, 5, progress);
                    });
                }).handle(new BiFunction<ChromaModuleInfo, Throwable, ChromaModuleInfo>() {
            @Override
            public ChromaModuleInfo apply(ChromaModuleInfo chromaModuleInfo, Throwable throwable) {
                // Rethrows the deepest of the first two causes, so the final handler receives it
                // wrapped in the stage's completion exception.
                if (throwable != null)
                    throw new RuntimeException(throwable.getCause().getCause() != null ? throwable.getCause().getCause() : throwable.getCause());

                log("-> fetching info.json from file");
                JsonObject spectroInfo = SpectroInfo.parseSpectroInfo(chromaModuleInfo);
                SpectralCurve verifications = SpectroInfo.parseVerification(spectroInfo, "white_spectrum");
                // Without a white verification spectrum the device is treated as legacy: the stage
                // returns early and `scanCounts` stays null.
                if (verifications == null){
                    Log.w("Variable-SDK", "legacy spectro. remote content");
                    return chromaModuleInfo;
                }
                log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
                BlueGeckoController bgController = mService.requireBle(getPeripheral());
                // Firmware that lacks the scan-count characteristic is treated the same way and
                // also leaves `scanCounts` null.
                if (!bgController.has("baf9126c-68d0-413a-884f-d1da34bee3fc")) {
                    Log.w("Variable-SDK", "legacy spectro. firmware");
                    return chromaModuleInfo;
                }
                log("---> fetching SPECTRO_SCAN_COUNTS");
                long startTime = System.currentTimeMillis();
                byte[] data = null;
                int attempts = 0;
                // ask until the device answers, three times at most
                do {
                    // Each read waits up to 5000 ms, and a 1 s sleep follows every null answer,
                    // including the last one. If every read runs to its timeout, the stage gives
                    // up after about 3 × 5 s + 3 × 1 s = 18 s.
                    data = bgController.get("baf9126c-68d0-413a-884f-d1da34bee3fc", 5000);
                    if (data != null) break;
                    SystemClock.sleep(1000);
                } while (++attempts < 3);
                if (data == null)
                    throw new RuntimeException(new VariableException(VariableException.INITIALIZATION_FAILED, "device did not answer its scan counts"));
                SpectroScanCountEvent spectroScanCountEvent = new SpectroScanCountEvent(getPeripheral(), data);
                log("result: " + (System.currentTimeMillis() - startTime) + " data: " + data);
                // The cache is filled before storing, so later scans carry the device's lifetime
                // count even if the store step fails.
                scanCounts = new ScanCount(spectroScanCountEvent.getLifetimeScanCount(), spectroScanCountEvent.getLastCalibratedScanCount());
                // The boolean returned here alone decides whether the sense values are read back
                // from the device.
                boolean requireCalibrationSenseValuesFetch = SpectroInfo.storeSpectroScanCounts(chromaModuleInfo, spectroScanCountEvent, data);
                log("----> requires CalibrationSenseValuesFetch: " + requireCalibrationSenseValuesFetch);
                if (requireCalibrationSenseValuesFetch) {
                    log("-----> fetching calibration sense values from device");
                    // Unlike the scan-count read, this read is attempted once, with an 8000 ms
                    // timeout.
                    byte[] calibrationSenseValuesBytes = bgController.get("5357adb6-c11c-4c19-8bc0-a7c146003e5a", 8000);
                    CalibrationSenseValueEvent calibrationSenseValueEvent = new CalibrationSenseValueEvent(getPeripheral(), calibrationSenseValuesBytes);
                    log("------> storing calibration sense values");
                    SpectroInfo.storeSpectroCalibrationSense(chromaModuleInfo, spectroInfo, calibrationSenseValueEvent.getSenseValues());
                }
                log("-------> COMPLETE");
                return chromaModuleInfo;
            }
        }).handle((chromaModuleInfo, throwable) -> {
            ThreadMarshaller.dispatch(() -> {
                if (throwable != null) {
                    Log.e("Variable-SDK", "error in initialization of device", throwable);
                    errorCallback.onError(failure(throwable, VariableException.INITIALIZATION_FAILED));
                } else {
                    log("--------> FINISHED CONNECTION SUCCESS");
                    // State 6 and `onDeviceReady` are reported only after every read above has
                    // finished.
                    connectionListener.onStateChange(5, 6, null);
                    connectionListener.onDeviceReady(this);
                }
            });
            return null;
        });
        return this;
    }

    @Override
    public void requestCalibration(OnColorCaptureListener colorScanCallback, OnErrorListener errorCallback) {
        requestColorScan(colorScanCallback, errorCallback);
    }

    @Override
    public boolean isCalibrated() {
        // A null `scanCounts` means the counts were never read. For example, lifetime 5300 and
        // last calibration 4400 give 900, which is at most 1000, so the device counts as
        // calibrated; 5401 against 4400 gives 1001, so it does not.
        if (scanCounts == null) return false;
        return (scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount()) <= 1000L;
    }

    @Override
    public ScanCount getScanCounts() {
        return scanCounts;
    }

    /**
     * Scans with measurement modes are not supported. The error listener, if given, gets
     * `INCOMPATIBLE_MODE` and no scan is started.
     */
    @Override
    public void requestColorScan(MeasurementModes modes, OnColorCaptureListener colorScanCallback, OnErrorListener errorCallback) {
        if (errorCallback != null) {
            ThreadMarshaller.dispatch(() -> errorCallback.onError(VariableException.INCOMPATIBLE_MODE));
        }
    }

    @Override
    public void requestColorScan(OnColorCaptureListener colorScanCallback, OnErrorListener errorCallback) {
        // Overwrites any listeners still pending from an earlier request, so that request never
        // gets a callback. The write below starts the scan, and its result comes back through the
        // `SpectralScanEvent` handler.
        mOnColorCaptureEventListener = colorScanCallback;
        mOnColorCaptureErrorListener = errorCallback;
        mService.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", " ");
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener resultCallback, OnErrorListener<VariableException> errorCallback) {
        // Fewer than three scans throw synchronously on the caller's thread. Extra scans are
        // accepted, but only the first three are read.
        if (scans.size() < getCalibrationScanCount()) {
            throw new RuntimeException(String.format("Invalid Calibration Scan Size. Must be %d, but got %d", getCalibrationScanCount(), scans.size()));
        }
        CompletableFuture.supplyAsync(() -> {
            try {
                // The checked exception is wrapped so it can leave the supplier; `failure` later
                // unwraps it from the completion exception.
                return validateAndCalibrate(scans);
            } catch (VariableException e) {
                throw new RuntimeException(e);
            }
        }).handle(new BiFunction<Boolean, Throwable, Void>() {
            @Override
            public Void apply(Boolean calibComplete, Throwable throwable) {
                ThreadMarshaller.dispatch(() -> {
                    if (throwable != null) {
                        errorCallback.onError(failure(throwable, VariableException.CALIBRATION_FAILURE));
                    } else {
                        resultCallback.onCalibrationResult(SpectroColorInstrument.this, calibComplete);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Order matters: the iterator's first scan is the white tile, the second green, the third
     * blue. This method either returns true or throws; it never returns false.
     */
    private <T extends ColorScan> boolean validateAndCalibrate(Collection<T> scans) throws VariableException {
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo moduleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            JsonObject spectroInfo = SpectroInfo.parseSpectroInfo(moduleInfo);
            Illuminants illuminants = Illuminants.D65;
            Observer observer = Observer.TEN_DEGREE;

            Iterator<T> colorScanIterator = scans.iterator();
            float[] whiteRaw = Matrix.copyF(colorScanIterator.next().getRawColor());
            // The white tile is computed with the before-correction flag and compared by
            // DeltaE2000 under D65 with the 10° observer. 6 is passed as the tolerance fallback.
            LabColor whiteCustomColor = createColorScan(whiteRaw, null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION).getAdjustedLabColor(illuminants, observer);
            SpectralCurve whiteTileValue = SpectroInfo.parseVerification(spectroInfo, "white_spectrum");
            LabColor expectedWhiteColor = whiteTileValue.toLab(illuminants, observer);
            double whiteTileTolerance = SpectroInfo.getTolerance(spectroInfo, "white_tile_tolerance", 6);
            if (expectedWhiteColor.compare(ColorDelta.Types.DeltaE2000, whiteCustomColor) > whiteTileTolerance) {
                throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white tile tolerance");
            }

            // Per-band correction is the expected value over the computed value. For example,
            // expected 0.88 over computed 0.80 gives a factor of 1.1. The loop runs over the
            // verification curve's length.
            double[] rawSpectrum = computeSpectrum(whiteRaw, null, FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION);
            double[] verificationRaw = whiteTileValue.getRawData();
            float[] correctionFactor = new float[verificationRaw.length];
            for (int i = 0; i < correctionFactor.length; i++) {
                correctionFactor[i] = (float) (verificationRaw[i] / rawSpectrum[i]);
            }
            if (colorScanIterator.hasNext()) {
                float[] greenRaw = Matrix.copyF(colorScanIterator.next().getRawColor());
                // Green and blue use the factor just derived from the white tile rather than the
                // stored one, with flags 8 | 4. Their tolerance fallback is 1.0.
                LabColor greenCustomColor = createColorScan(greenRaw, getCorrectionFactorFunc(correctionFactor), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION).getAdjustedLabColor(illuminants, observer);
                SpectralCurve greenTileValue = SpectroInfo.parseVerification(spectroInfo, "green_spectrum");
                LabColor expectedGreenColor = greenTileValue.toLab(illuminants, observer);
                double greenTileTolerance = SpectroInfo.getTolerance(spectroInfo, "green_tile_tolerance", 1.0);
                if (expectedGreenColor.compare(ColorDelta.Types.DeltaE2000, greenCustomColor) > greenTileTolerance) {
                    throw VariableException.GREEN_VERIFICATION_ERROR;
                }
            }

            if (colorScanIterator.hasNext()) {
                float[] blueRaw = Matrix.copyF(colorScanIterator.next().getRawColor());
                LabColor blueCustomColor = createColorScan(blueRaw, getCorrectionFactorFunc(correctionFactor), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION).getAdjustedLabColor(illuminants, observer);
                SpectralCurve blueTileValue = SpectroInfo.parseVerification(spectroInfo, "blue_spectrum");
                LabColor expectedBlueColor = blueTileValue.toLab(illuminants, observer);
                double blueTileTolerance = SpectroInfo.getTolerance(spectroInfo, "blue_tile_tolerance", 1.0);
                if (expectedBlueColor.compare(ColorDelta.Types.DeltaE2000, blueCustomColor) > blueTileTolerance) {
                    throw VariableException.BLUE_VERIFICATION_ERROR;
                }
            }


            BlueGeckoController bgController = mService.requireBle(getPeripheral());
            // Nothing is written to the device or the store until every tile present has passed,
            // so a failed tile leaves both unchanged.
            writeCalibrationSenseValues(whiteRaw);
            // firmware without scan counts (init left scanCounts null) has none to get
            if (scanCounts != null) {
                // Reads the counts again after the write, so the cached counts and the stored
                // record match what the device now reports.
                byte[] data = bgController.get("baf9126c-68d0-413a-884f-d1da34bee3fc");
                SpectroScanCountEvent spectroScanCountEvent = new SpectroScanCountEvent(getPeripheral(), data);
                scanCounts.setScanCounts(spectroScanCountEvent.getLifetimeScanCount(), spectroScanCountEvent.getLastCalibratedScanCount());

                SpectroInfo.storeSpectroScanCounts(moduleInfo, spectroScanCountEvent, data);
            }
            // Stores the white raw values as the new sense values, which later calls to
            // `createColorScan` read back.
            SpectroInfo.storeSpectroCalibrationSense(moduleInfo, spectroInfo, whiteRaw);


            return true;
        }

    }

    private void writeCalibrationSenseValues(float[] whiteValues) {
        // Each value takes two bytes in `ByteBuffer`'s default big-endian order.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[whiteValues.length * 2]);
        // each value is sent as an unsigned 16-bit number, offset by 0.2
        for (float whiteValue : whiteValues) {
            // For example, 0.7 gives (0.5 × 65535) = 32767.5, which rounds to 32768 (0x8000). The
            // char cast keeps only the low 16 bits, so values below 0.2 or above about 1.2 wrap
            // around.
            char byteValue = (char) (int) Math.round(((whiteValue - 0.2) * 65535));
            buffer.putChar(byteValue);
        }
        mService.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", buffer.array());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothErrorCodeEvent event) {
        // A scan error fails the pending request once, then clears both listeners so no later
        // result reaches them.
        if (event.isScanError()) {
            if (mOnColorCaptureErrorListener != null) {
                mOnColorCaptureErrorListener.onError(new VariableException(VariableException.BLUETOOTH_SCAN_FAILED, "failed to scan"));
            }
            mOnColorCaptureEventListener = null;
            mOnColorCaptureErrorListener = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(ConnectionStateChangedEvent event) {
        super.onEvent(event);
        // Any connection-state event, whatever state it carries, fails a pending scan with
        // `DEVICE_NOT_CONNECTED` and clears both listeners.
        if (mOnColorCaptureErrorListener != null) {
            mOnColorCaptureErrorListener.onError(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
        }
        mOnColorCaptureEventListener = null;
        mOnColorCaptureErrorListener = null;
    }

    @Override
    protected int calculateBatteryPercent(double volts) {
        if (volts >= 4.0d) {
            return 100;
        }
        if (volts < 3.85d) {
            return 0;
        }
        // Linear between 3.85 V and 4.0 V. For example, 3.925 V gives 0.075 / 0.15 = 0.5, so 50%.
        return (int) Math.floor(((volts - 3.85d) / 0.15d) * 100.0d);
    }

    public static Function<float[], Void> getCorrectionFactorFunc(float[] correctionFactor) {
        // The returned function multiplies the array in place, band by band. It always returns
        // null, and a null factor makes it a no-op.
        return (rawData) -> {
            if (correctionFactor == null) return null;
            for (int i = 0; i < rawData.length; i++) {
                rawData[i] *= correctionFactor[i];
            }
            return null;
        };
    }

    protected ColorScan createColorScan(float[] sensor, Function<float[], Void> correctionFactor, long flags) throws VariableException {
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            // Throws if the serial has no stored record, for example before `init`'s download has
            // been saved.
            ChromaModuleInfo chromaModuleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            JsonObject spectroInfo = SpectroInfo.parseSpectroInfo(chromaModuleInfo);
            // The lifetime count is -1 when `scanCounts` was never read.
            return new SpectralColorScanIMPL(
                    chromaModuleInfo.realmGet$serialNumber(),
                    chromaModuleInfo.realmGet$model(),
                    chromaModuleInfo.realmGet$batch(),
                    -1.0F,
                    sensor,
                    SpectroInfo.parseCalibrationSenseValues(chromaModuleInfo),
                    SpectroInfo.parseVerificationF(spectroInfo, "white_spectrum"),
                    computeSpectrum(sensor, correctionFactor, flags),
                    400,
                    710,
                    10,
                    scanCounts != null ? scanCounts.getLifetimeScanCount() : -1
            );
        }
    }

    protected double[] computeSpectrum(float[] sensor, Function<float[], Void> correction, long flags) throws VariableException {
        double[] output = null;
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo chromaModuleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            JsonObject spectroInfo = SpectroInfo.parseSpectroInfo(chromaModuleInfo);
            // A null correction falls back to the stored correction factor. If that factor is also
            // null, the function does nothing.
            if (correction == null) {
                float[] correctionFactor = SpectroInfo.parseCorrectionFactor(spectroInfo, chromaModuleInfo);
                correction = getCorrectionFactorFunc(correctionFactor);
            }
            float[] rawSpectrum = VTensorFlow.runInference(
                    Variable.instance().getConfiguration().getApplicationContext(),
                    chromaModuleInfo.realmGet$serialNumber(),
                    SpectroInfo.toTensorFlowModels(spectroInfo, SpectroInfo.USE_LEGACY_ANN_ORDER),
                    sensor,
                    correction,
                    flags
            );
            // Widens the inference output from float to double, element by element.
            output = new double[rawSpectrum.length];
            for (int i = 0; i < rawSpectrum.length; i++) {
                output[i] = rawSpectrum[i];
            }
        }
        return output;
    }

    /**
     * The VariableException two causes down in a failed stage's throwable, or, for a failure of any
     * other type, one with the given code.
     */
    static VariableException failure(Throwable throwable, int code) {
        // With a stage failure wrapped in a completion exception, the first cause is the
        // `RuntimeException` thrown in the stage, and the second is the `VariableException` it
        // carries.
        Throwable cause = throwable.getCause().getCause();
        return cause instanceof VariableException ? (VariableException) cause
                : new VariableException(code, String.valueOf(throwable.getCause()));
    }

    protected void dispatch(ColorScan spectra) {
        ThreadMarshaller.dispatch(() -> {
            // a scan nobody asked for (a button press, or after an error) goes to no one
            if (mOnColorCaptureEventListener != null) {
                mOnColorCaptureEventListener.onSpectrumCapture(SpectroColorInstrument.this, spectra);
            }
            // Both listeners are cleared even after a successful delivery, so each request gets at
            // most one callback.
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SpectralScanEvent spectralScanEvent) {
        if (scanCounts != null) {
            // The count is bumped for every scan event, including unrequested ones and those whose
            // spectrum then fails to build.
            scanCounts.incrementLifetimeScanCount();
        }
        try {
            // Passes a null correction, so the stored correction factor is applied, together with
            // the LED flag only.
            dispatch(createColorScan(spectralScanEvent.getSenseValues(), null, FLAG_LED_CORRECTION));
        } catch (VariableException e) {
            // Errors are marshalled to the listener's thread and end the request just as a
            // successful scan does.
            ThreadMarshaller.dispatch(() -> {
                if (mOnColorCaptureErrorListener != null) {
                    mOnColorCaptureErrorListener.onError(e);
                }
                mOnColorCaptureErrorListener = null;
                mOnColorCaptureEventListener = null;
            });
        }
    }

    protected int getCalibrationScanCount() {
        // One scan each for the white, green and blue tiles; `setCalibrationScans` rejects
        // collections with fewer than this.
        return 3;
    }
}
