/*
 * Drives a Bluetooth spectrophotometer. On init it downloads the device's stored info, reads scan
 * counters and, when needed, calibration sense values from GATT characteristics, then reports
 * readiness. A scan request writes the measurement mode to the device and keeps the caller's
 * listeners. The SpectralScanEvent that follows is turned into a spectral color scan by running
 * inference on the raw sense values, and the result goes to the stored listener; a scan error or
 * connection change clears that listener instead. Calibration checks a white tile and optional
 * green and blue tiles against reference spectra using a per-band correction factor, then writes
 * the white sense values back to the device.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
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

import static com.welnemex.bluetooth.SpectroInfo.getTolerance;
import static com.welnemex.bluetooth.SpectroInfo.parseCalibrationSenseValues;
import static com.welnemex.bluetooth.SpectroInfo.parseCorrectionFactor;
import static com.welnemex.bluetooth.SpectroInfo.parseSpectroInfo;
import static com.welnemex.bluetooth.SpectroInfo.parseVerification;
import static com.welnemex.bluetooth.SpectroInfo.parseVerificationF;
import static com.welnemex.bluetooth.SpectroInfo.storeSpectroCalibrationSense;
import static com.welnemex.bluetooth.SpectroInfo.storeSpectroScanCounts;
import static com.welnemex.bluetooth.SpectroInfo.toTensorFlowModels;
import static com.welnemex.util.Matrix.copyF;

/**
 * Holds at most one pending capture: the listener fields and mode are overwritten by each request
 * and cleared once a result or error is delivered.
 */
public class SpectroPrintColorInstrument extends AbstractColorInstrument {

    /**
     * Gates the step-by-step debug logging in init.
     */
    private static final boolean VERBOSE = true;

    /**
     * The tensor flow flags are distinct bits, so they combine with |; calibration passes
     * FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION, which is 8 | 4 = 12.
     */
    public static int FLAG_LED_CORRECTION = 4;
    public static int FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION = 8;
    public static int FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION = 16;

    /**
     * Null until init reads the scan count characteristic, and it stays null for legacy info or
     * firmware; isCalibrated, scan counting and calibration all check for null before using it.
     */
    private ScanCount scanCounts;

    // spectral client properties
    protected OnColorCaptureListener mOnColorCaptureEventListener;
    /**
     * Both listeners belong to the single pending scan request; they are set together in
     * requestColorScan and nulled together after delivery or failure.
     */
    protected OnErrorListener mOnColorCaptureErrorListener;

    /**
     * Mode of the pending request, read and nulled by the scan event handler, which passes it to
     * createColorScan.
     */
    private ColorInstrument.MeasurementModes mCaptureMode;

    /**
     * Package-private, so instances are built only inside this package; init must run before scans
     * can use the stored device info.
     */
    SpectroPrintColorInstrument(BluetoothDevice device, BluetoothLeService service) {
        super(device, service);
    }

    @Override
    ColorInstrument init(String serial, DeviceConnectionListener onStateChangeListener, OnErrorListener onErrorListener) {
        // Throws NullPointerException on the calling thread if the SDK instance, its configuration
        // or its context is missing, before any download starts.
        final Context context = Objects.requireNonNull(Objects.requireNonNull(Variable.instance())
                .getConfiguration()
                .getApplicationContext());

        // Download progress goes to the state listener through ThreadMarshaller, with the fixed
        // arguments 5 and 5 ahead of the percentage.
        ColorScanUtility.downloadSpectroInfoAsync(context, serial, percent -> {
            ThreadMarshaller.dispatch(() -> onStateChangeListener.onStateChange(5, 5, percent));
        })
                .handle((chromaModuleInfo, throwable) -> {
                    if (throwable != null) {
                        // Unwraps two cause levels so the second handler can forward the same
                        // underlying exception; a cause that wraps nothing is passed on itself.
                        throw new RuntimeException(throwable.getCause().getCause() != null ? throwable.getCause().getCause() : throwable.getCause());
                    }

                    if (VERBOSE) {
                        log("-> fetching info.json from file");
                    }
                    // Parsed once here and reused for the verification check and for storing sense
                    // values.
                    final JsonObject spectroInfo = parseSpectroInfo(chromaModuleInfo);

                    // Info without a white reference spectrum counts as legacy: init completes
                    // successfully without reading counts, so scanCounts stays null.
                    if (parseVerification(spectroInfo, "white_spectrum") == null) {
                        Log.w("Variable-SDK", "legacy spectro. remote content");
                        return chromaModuleInfo;
                    }

                    if (VERBOSE) {
                        log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
                    }
                    // Gets the device's BlueGeckoController from the service; the reads below go
                    // through it synchronously on this completion thread.
                    final BlueGeckoController controller = mService.requireBle(this.getPeripheral());

                    final var hasScanCounts = controller.has("baf9126c-68d0-413a-884f-d1da34bee3fc");

                    // Firmware without the scan-count characteristic also completes successfully
                    // with scanCounts left null.
                    if (!hasScanCounts) {
                        Log.w("Variable-SDK", "legacy spectro. firmware");
                        return chromaModuleInfo;
                    }

                    if (VERBOSE) {
                        log("---> fetching SPECTRO_SCAN_COUNTS");
                    }

                    // Start time, used only for the duration in the verbose log below.
                    long stamp = System.currentTimeMillis();

                    byte[] scanCountByteArray;
                    int attempts = 0;
                    // Three reads at most, waiting one second between them; a device that never
                    // answers fails the initialization.
                    while (true) {
                        // Each read passes 5000 as its timeout; a null result counts as a failed
                        // attempt.
                        scanCountByteArray = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc", 5000);
                        if (scanCountByteArray == null) {
                            if (++attempts == 3) {
                                throw new RuntimeException(new VariableException(VariableException.INITIALIZATION_FAILED, "device did not answer its scan counts"));
                            }
                            // retry until the scan counts can be read
                            SystemClock.sleep(1000);
                        } else {
                            break;
                        }
                    }
                    final var spectroScanCount = new SpectroScanCountEvent(this.getPeripheral(), scanCountByteArray);
                    if (VERBOSE) {
                        log("result: " + (System.currentTimeMillis() - stamp) + " data: " + scanCountByteArray);
                    }

                    // From here the instance owns these counts: each scan event increments the
                    // lifetime count locally, and calibration refreshes both values from the
                    // device.
                    scanCounts = new ScanCount(spectroScanCount.getLifetimeScanCount(), spectroScanCount.getLastCalibratedScanCount());

                    // if required, write results into spectro info
                    //
                    final var requiresCalibrationSenseValuesFetch = storeSpectroScanCounts(chromaModuleInfo, spectroScanCount, scanCountByteArray);
                    if (VERBOSE) {
                        log("----> requires CalibrationSenseValuesFetch: " + requiresCalibrationSenseValuesFetch);
                    }
                    // storeSpectroScanCounts reports whether the stored sense values need
                    // refreshing; if so they are read from the device and written into the stored
                    // info.
                    if (requiresCalibrationSenseValuesFetch) {
                        if (VERBOSE) {
                            log("-----> fetching calibration sense values from device");
                        }
                        final byte[] senseValues = controller.get("5357adb6-c11c-4c19-8bc0-a7c146003e5a", 8000);
                        final CalibrationSenseValueEvent senseValueEvent = new CalibrationSenseValueEvent(getPeripheral(), senseValues);
                        if (VERBOSE) {
                            log("------> storing calibration sense values");
                        }
                        storeSpectroCalibrationSense(chromaModuleInfo, spectroInfo, senseValueEvent.getSenseValues());
                    }
                    if (VERBOSE) {
                        log("-------> COMPLETE");
                    }
                    // Returning the info, on either the legacy or the full path, passes success to
                    // the next stage.
                    return chromaModuleInfo;
                })
                .handle((chromaModuleInfo, throwable) -> {
                    // Both outcomes reach the caller through ThreadMarshaller: a failure goes to
                    // onErrorListener, and success moves the state to (5, 6) and then reports the
                    // instrument as ready.
                    ThreadMarshaller.dispatch(() -> {
                        if (throwable != null) {
                            // A cause two levels down of another type than VariableException is
                            // reported as a failed initialization.
                            onErrorListener.onError(SpectroColorInstrument.failure(throwable, VariableException.INITIALIZATION_FAILED));
                        } else {
                            if (VERBOSE) {
                                log("--------> FINISHED CONNECTION SUCCESS");
                            }
                            onStateChangeListener.onStateChange(5, 6, null);
                            onStateChangeListener.onDeviceReady(this);
                        }
                    });
                    return null;
                });
        // Returns before the download finishes; readiness or failure arrives only through the
        // listeners.
        return this;
    }

    @Override
    public void requestCalibration(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        // A calibration capture is an ordinary color scan in the default mode; the caller gathers
        // the tile scans and passes them to setCalibrationScans.
        requestColorScan(onColorCaptureListener, onErrorListener);
    }

    @Override
    public boolean isCalibrated() {
        // Without scan counts the device is always reported as uncalibrated.
        if (scanCounts == null) {
            return false;
        }
        // Calibrated while at most 1000 scans have passed since the last calibration; for example
        // lifetime 5400 and last calibration 4500 give 900, which is true, while a gap of 1001 is
        // false.
        return (scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount()) <= 1000L;
    }

    @Override
    public ScanCount getScanCounts() {
        return scanCounts;
    }

    @Override
    public void requestColorScan(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        // THIRD (the m2 condition) is the default mode for scans without an explicit mode.
        requestColorScan(MeasurementModes.THIRD, onColorCaptureListener, onErrorListener);
    }

    @Override
    public void requestColorScan(ColorInstrument.MeasurementModes measurementMode, OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        // A new request replaces any pending listeners without notifying them.
        this.mOnColorCaptureEventListener = onColorCaptureListener;
        this.mOnColorCaptureErrorListener = onErrorListener;
        this.mCaptureMode = measurementMode;
        // Sends the mode's ordinal as a single byte, so an ordinal of 2 writes {0x02}; the result
        // arrives later as a SpectralScanEvent, not from this call.
        mService.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", new byte[]{
                (byte) mCaptureMode.ordinal()
        });
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> colorScans, OnCalibrationResultListener listener, OnErrorListener<VariableException> errorCallback) {

        // Checked on the caller's thread, so too few scans throw directly instead of reaching
        // errorCallback; extra scans are accepted, but only the first three are read.
        if (colorScans.size() < getCalibrationScanCount()) {
            throw new RuntimeException(String.format("Invalid Calibration Scan Size. Must be %d, but got %d", getCalibrationScanCount(), colorScans.size()));
        }

        // Validation runs off the caller's thread because it opens Realm, runs inference and
        // performs blocking device reads.
        CompletableFuture.supplyAsync(() -> {
            try {
                return validateAndCalibrate(colorScans);
            } catch (VariableException e) {
                // Wrapped so it can pass through the lambda; the handler unwraps two cause levels
                // to recover it (any other failure is reported as a failed calibration).
                throw new RuntimeException(e);
            }
        }).handle(new BiFunction<Boolean, Throwable, Void>() {
            @Override
            public Void apply(Boolean calibrated, Throwable throwable) {
                ThreadMarshaller.dispatch(() -> {
                    if (throwable != null) {
                        // Any throwable is mapped by SpectroColorInstrument.failure, with
                        // CALIBRATION_FAILURE as the fallback code.
                        errorCallback.onError(SpectroColorInstrument.failure(throwable, VariableException.CALIBRATION_FAILURE));
                    } else {
                        // A false result, meaning no controller was available, reaches the
                        // listener as a result and not as an error.
                        listener.onCalibrationResult(SpectroPrintColorInstrument.this, calibrated);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Treats the scans in iteration order as the white, green and blue tiles. Throws on the first
     * tile outside tolerance, returns false when no controller is available, and otherwise writes
     * the white values to the device and to the stored info and returns true.
     */
    private <T extends ColorScan> boolean validateAndCalibrate(Collection<T> colorScans) throws VariableException {

        // open a new database configuration
        //
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {

            // extract spectro info from realm
            //
            final ChromaModuleInfo info = realm.where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst();
            // Reads the same per-serial info that init stored; the white, green and blue reference
            // spectra and tolerances come from it.
            final JsonObject spectroInfo = parseSpectroInfo(info);

            // verification uses the 10 degree observer
            //
            final Observer observer = Observer.TEN_DEGREE;

            final Iterator<T> iterator = colorScans.iterator();

            float[] colorValues;

            // STEP 1 -------------------------------------------------------
            // create a color scan from the white tile
            // then compare the results to the white tile spectrum
            // if they do not match within the defined tolerance,
            // throw to warn the user
            //
            final T tile = iterator.next();
            // Works on a copy of the white tile's raw values; this copy is also what is written to
            // the device and stored at the end.
            colorValues = copyF(tile.getRawColor());
            // Exits inference before correction, so the white tolerance check compares the
            // uncorrected result.
            final ColorScan whiteColorScan = createColorScan(colorValues, Objects.requireNonNull(tile.getMeasurementMode()), null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);
            LabColor labFromWhiteScan = whiteColorScan.getAdjustedLabColor(Illuminants.D65, observer);
            final SpectralCurve whiteSpectrum = parseVerification(spectroInfo, "white_spectrum");
            LabColor refLab = whiteSpectrum.toLab(Illuminants.D65, observer);
            double refWhiteTolerance = getTolerance(spectroInfo, "white_tile_tolerance", 6.0);
            // Fails when the DeltaE 2000 between the reference white and the measured white
            // exceeds the tolerance from the info, or 6.0 if none is given; for example, a deltaE
            // of 6.5 throws.
            double deltaE = refLab.compare(ColorDelta.Types.DeltaE2000, labFromWhiteScan);
            if (deltaE > refWhiteTolerance) {
                throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white tile tolerance");
            }
            // Runs the same white values again, this time exiting after correction and with the
            // stored correction factor (correction is null), to get the spectrum the new factor is
            // derived from.
            final double[] dWhiteSpectrum = computeSpectrum(colorValues, Objects.requireNonNull(tile.getMeasurementMode()), null, FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION);

            // STEP 2 -------------------------------------------------------
            // Take the computed spectrum, then compute a correction factor
            // from it. Use the correction factor to compare the
            // results of adjusted lab colors to the remote lab values
            //
            final double[] numers = whiteSpectrum.getRawData();

            // Per band this is reference divided by measured; for example, a reference of 0.90 and
            // a measurement of 0.75 give a factor of 1.2, which scales later readings up toward
            // the reference.
            final float[] correctionFactor = new float[numers.length];
            for (int i = 0; i < correctionFactor.length; i++) {
                correctionFactor[i] = (float) (numers[i] / dWhiteSpectrum[i]);
            }
            // check for provided colors
            //
            if (iterator.hasNext()) {
                final T greenScan = iterator.next();
                final ColorScan colorScan = createColorScan(copyF(greenScan.getRawColor()), Objects.requireNonNull(greenScan.getMeasurementMode()), SpectroColorInstrument.getCorrectionFactorFunc(correctionFactor), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                final LabColor labFromGreenScan = colorScan.getAdjustedLabColor(Illuminants.D65, observer);
                refLab = parseVerification(spectroInfo, "green_spectrum")
                        .toLab(Illuminants.D65, observer);
                final double refTolerance = getTolerance(spectroInfo, "green_tile_tolerance", 1.0);
                deltaE = refLab.compare(ColorDelta.Types.DeltaE2000, labFromGreenScan);
                if (deltaE > refTolerance) {
                    throw VariableException.GREEN_VERIFICATION_ERROR;
                }
            }
            if (iterator.hasNext()) {
                final T blueScan = iterator.next();
                final ColorScan colorScan = createColorScan(copyF(blueScan.getRawColor()), Objects.requireNonNull(blueScan.getMeasurementMode()), getCorrectionFactorFunc(correctionFactor), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                final LabColor labFromBlueScan = colorScan.getAdjustedLabColor(Illuminants.D65, observer);
                refLab = parseVerification(spectroInfo, "blue_spectrum").toLab(Illuminants.D65, observer);
                final double refTolerance = getTolerance(spectroInfo, "blue_tile_tolerance", 1.0);
                deltaE = refLab.compare(ColorDelta.Types.DeltaE2000, labFromBlueScan);
                if (deltaE > refTolerance) {
                    throw VariableException.BLUE_VERIFICATION_ERROR;
                }
            }
            // ------------------------------------------------------------
            // last thing, update the device info
            //
            BlueGeckoController controller = mService.getBleDevice(getPeripheral());
            // Without a controller nothing is written back to the device or stored, even though
            // every tile check passed.
            if (controller == null) {
                Log.wtf("Variable-SDK", "controller is null");
                return false;
            }

            // 1. update the calibration sense values
            //
            writeCalibrationSenseValues(colorValues);

            // 2. get the up to date spectro scan counts; firmware without them (init left
            // scanCounts null) has none to get
            //
            if (scanCounts != null) {
                // Re-reads the counts, which the device may have changed after the sense value
                // write; this read passes no timeout argument.
                byte[] scanCountByteArray = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc");
                final var spectroScanCounts = new SpectroScanCountEvent(getPeripheral(), scanCountByteArray);

                // Updates the shared ScanCount object in place, so holders of getScanCounts see
                // the new values.
                scanCounts.setScanCounts(spectroScanCounts.getLifetimeScanCount(), spectroScanCounts.getLastCalibratedScanCount());

                storeSpectroScanCounts(info, spectroScanCounts, scanCountByteArray);
            }

            // Stores the same white values that were written to the device, so later scans read
            // them through parseCalibrationSenseValues.
            storeSpectroCalibrationSense(info, spectroInfo, colorValues);
        }
        // Reached only when every supplied tile passed its tolerance and the write-back ran.
        return true;
    }

    /**
     * Encodes each value as an unsigned 16-bit big-endian integer, two bytes per value, and writes
     * them all to the same characteristic that init reads sense values from.
     */
    private void writeCalibrationSenseValues(float[] senseValues) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[2 * senseValues.length]);
        for (float sv : senseValues) {
            // Offsets by 0.2 and scales to the 16-bit range, so 0.7 gives round(0.5 * 65535) =
            // 32768 (0x8000); the char cast keeps only the low 16 bits of the rounded value.
            final char v = (char) (Math.round(((sv - 0.2d)) * 65535));
            byteBuffer.putChar(v);
        }
        mService.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", byteBuffer.array());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothErrorCodeEvent evt) {

        // Only scan errors fail the pending capture; other error codes leave it waiting.
        if (evt.isScanError()) {
            if (mOnColorCaptureErrorListener != null) {
                mOnColorCaptureErrorListener.onError(new VariableException(VariableException.BLUETOOTH_SCAN_FAILED, "failed to scan"));
            }
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        }
    }

    /**
     * Any connection state change fails a pending color capture
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent evt) {
        // The base class handles the state change first; the pending capture then fails whatever
        // the new state is.
        super.onEvent(evt);
        if (mOnColorCaptureErrorListener != null) {
            mOnColorCaptureErrorListener.onError(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
        }
        mOnColorCaptureErrorListener = null;
        mOnColorCaptureEventListener = null;
    }

    @Override
    protected int calculateBatteryPercent(double voltage) {
        // Linear between 3.85 V (0%) and 4.0 V (100%), clamped outside that range; for example,
        // 3.925 V gives (0.075 / 0.15) * 100 = 50.
        if (voltage >= 4.0d) {
            return 100;
        }
        if (voltage < 3.85) {
            return 0;
        }
        return (int) Math.floor(((voltage - 3.85) / 0.15) * 100d);
    }

    /**
     * Builds an in-place corrector that multiplies each raw value by the factor at the same index;
     * a null factor leaves the data unchanged, and the factor must have at least as many entries
     * as the raw data.
     */
    protected static Function<float[], Void> getCorrectionFactorFunc(final float[] factor) {
        return rawData -> {
            if (factor == null) {
                return null;
            }
            for (int i = 0; i < rawData.length; i++) {
                rawData[i] *= factor[i];
            }
            return null;
        };
    }

    /**
     * Creates a spectral color scan using data from tensor flow
     *
     * @param rawdata           from sensor
     * @param measurementMode   measurement mode of the scan
     * @param correction        if not provided, correction factor is used from the
     *                          device info
     * @param tensorFlowFlags   flags passed to the inference
     * @return a valid spectral color scan
     */
    protected ColorScan createColorScan(
            float[] rawdata,
            ColorInstrument.MeasurementModes measurementMode,
            Function<float[], Void> correction,
            long tensorFlowFlags
    ) throws VariableException {

        // open a new database configuration
        //
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {

            // extract spectro info from realm
            //
            final ChromaModuleInfo chromaModuleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst());

            // A missing record for this serial has already thrown NullPointerException above,
            // which escapes the declared VariableException.
            final JsonObject spectroInfo = parseSpectroInfo(chromaModuleInfo);
            // Models are keyed by batch and mode, e.g. batch "B7" in mode THIRD gives "B7$$THIRD".
            String batchKey = String.format("%s$$%s", chromaModuleInfo.realmGet$batch(), measurementMode.toString());
            // The scan carries the raw values, the stored sense values and white reference, the
            // computed spectrum, and the lifetime scan count, or -1 when counts are unknown.
            return new SpectralColorScanIMPL(
                    chromaModuleInfo.realmGet$serialNumber(),
                    chromaModuleInfo.realmGet$model(),
                    batchKey,
                    -1,
                    rawdata,
                    parseCalibrationSenseValues(chromaModuleInfo),
                    parseVerificationF(spectroInfo, "white_spectrum"),
                    computeSpectrum(rawdata, measurementMode, correction, tensorFlowFlags),
                    400,
                    710,
                    10,
                    scanCounts != null ? scanCounts.getLifetimeScanCount() : -1L
            );
        }
    }

    protected double[] computeSpectrum(
            float[] rawdata,
            ColorInstrument.MeasurementModes measurementMode,
            Function<float[], Void> correction,
            long tensorFlowFlags
    ) {

        // open a new database configuration
        //
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {

            // extract spectro info from realm
            //
            final ChromaModuleInfo chromaModuleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", getSerial())
                    .findFirst());
            final JsonObject spectroInfo = parseSpectroInfo(chromaModuleInfo);

            // With no correction given, the factor stored in the device info is used; calibration
            // passes its own freshly computed factor instead.
            if (correction == null) {
                final float[] correctionFactor = parseCorrectionFactor(spectroInfo, chromaModuleInfo);
                correction = getCorrectionFactorFunc(correctionFactor);
            }

            final Context context = Variable.instance()
                    .getConfiguration()
                    .getApplicationContext();

            // The models are chosen from the info by the mode's name, and the correction and flags
            // are passed on to the inference unchanged.
            final float[] spectrum = VTensorFlow.runInference(
                    context,
                    chromaModuleInfo.realmGet$serialNumber(),
                    toTensorFlowModels(spectroInfo, measurementMode.name()),
                    rawdata,
                    correction,
                    tensorFlowFlags
            );
            // Widens the float spectrum to doubles element by element for the SpectralCurve and
            // scan APIs.
            double[] output = new double[spectrum.length];
            for (int i = 0; i < spectrum.length; i++) {
                output[i] = spectrum[i];
            }
            return output;
        }
    }

    /**
     * One scan each for the white, green and blue tiles that validateAndCalibrate reads in that
     * order.
     */
    protected int getCalibrationScanCount() {
        return 3;
    }

    /**
     * Delivers at most once: both listeners are cleared after the first dispatch, so a second scan
     * event goes to no one until a new request.
     */
    protected void dispatch(final ColorScan colorScan) {
        ThreadMarshaller.dispatch(() -> {
            // Goes to no one if the listener was already cleared, for example by an error or
            // disconnect before the scan completed.
            if (mOnColorCaptureEventListener != null) {
                mOnColorCaptureEventListener.onSpectrumCapture(this, colorScan);
            }
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        });
    }

    /**
     * Runs on a background thread because creating the scan opens Realm and runs inference; the
     * results are handed back through ThreadMarshaller.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SpectralScanEvent evt) {
        // Every scan event counts toward the lifetime total, so isCalibrated drifts toward false
        // between device reads.
        if (scanCounts != null) {
            scanCounts.incrementLifetimeScanCount();
        }
        try {
            // Takes the mode and clears it at once, so a later event cannot reuse the mode of an
            // earlier request.
            MeasurementModes mode = mCaptureMode;
            mCaptureMode = null;
            // A normal scan uses the stored correction factor plus LED correction and runs the
            // full inference.
            ColorScan scan = createColorScan(evt.getSenseValues(), mode, null, FLAG_LED_CORRECTION);
            dispatch(scan);
        } catch (VariableException e) {
            // Failures are reported on the marshalled thread and clear both listeners, like a
            // successful dispatch.
            ThreadMarshaller.dispatch(() -> {
                if (mOnColorCaptureErrorListener != null) {
                    mOnColorCaptureErrorListener.onError(e);
                }
                mOnColorCaptureErrorListener = null;
                mOnColorCaptureEventListener = null;
            });
        }
    }

    /**
     * Every debug message goes out under the one "Variable-SDK" tag.
     */
    private static void log(String msg) {
        Log.d("Variable-SDK", msg);
    }

}
