/*
 * Drives a colorimeter that returns one XYZ triple per read. requestCalibration and
 * requestColorScan each store a capture listener and read the same characteristic. The resulting
 * ScanEvent arrives through EventBus on the main thread and is turned into a reading for that
 * listener. setCalibrationScans derives a per-channel white point ratio from one calibration scan
 * and the factory white point in the module info stored for this serial. Later scans are
 * multiplied by that ratio and have the factory black point subtracted, so calibration must be set
 * before requestColorScan reads anything.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Instrument that reports one XYZ triple per scan and corrects it with a white point ratio set by
 * a single calibration scan. Public, as EventBus calls its subscriber methods by reflection.
 */
@SuppressWarnings("unused")
public class TristimulusColorInstrument extends AbstractColorInstrument {

    /**
     * Per-channel factor for X, Y and Z. It is null until setCalibrationScans accepts a scan, and
     * while null, scans pass through uncorrected and requestColorScan refuses to read.
     */
    private double[] whitePointRatio;
    /**
     * Each request overwrites this listener, and onEvent(ScanEvent) clears it after one delivery,
     * so a request gets at most one reading.
     */
    private OnColorCaptureListener mOnColorCaptureEventListener;
    private OnErrorListener mOnColorCaptureErrorListener;

    TristimulusColorInstrument(BluetoothDevice device, BluetoothLeService service) {
        super(device, service);
    }

    @Override
    public void requestCalibration(OnColorCaptureListener calibrationEventListener, OnErrorListener onErrorListener) {
        // a new calibration discards the previous white point ratio
        whitePointRatio = null;
        // Both request paths share these fields and the same characteristic read, so an arriving
        // scan is handled by whichever request came last.
        this.mOnColorCaptureEventListener = calibrationEventListener;
        this.mOnColorCaptureErrorListener = onErrorListener;
        mService.readCharacteristic(getPeripheral(), "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
    }

    @Override
    public boolean isCalibrated() {
        return whitePointRatio != null;
    }

    @Override
    public void requestColorScan(OnColorCaptureListener listener, OnErrorListener onErrorListener) {
        // Without a ratio no read is started; when onErrorListener is also null the call does
        // nothing and no callback follows.
        if (whitePointRatio == null) {
            if (onErrorListener != null) {
                Log.e("Variable-SDK", "requestColorScan must be called after calibration");
                onErrorListener.onError(new VariableException(VariableException.USER_CALIBRATION_MISSING, "Device not calibrated"));
            }
        } else {
            this.mOnColorCaptureEventListener = listener;
            this.mOnColorCaptureErrorListener = onErrorListener;
            mService.readCharacteristic(getPeripheral(), "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
        }
    }

    @Override
    public void requestColorScan(ColorInstrument.MeasurementModes mode, OnColorCaptureListener onColorCaptureEventListener, OnErrorListener onErrorListener) {
        // No read is started here; the error, if anyone listens, is posted through
        // ThreadMarshaller rather than thrown.
        if (onErrorListener != null) {
            ThreadMarshaller.dispatch(() -> onErrorListener.onError(VariableException.INCOMPATIBLE_MODE));
        }
    }

    private ChromaModuleInfo getChromaModuleInfo() {
        // The realm closes when the block ends, so the managed object is detached with
        // copyFromRealm before being returned; the result is null when nothing is stored for this
        // serial.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo moduleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            if (moduleInfo == null) {
                return null;
            }
            moduleInfo.applyCalibrationItemFix();
            return realm.copyFromRealm(moduleInfo);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        super.onEvent(event);
    }

    @Override
    protected int calculateBatteryPercent(double batteryVoltage) {
        // Example: 3.75 V gives floor(100 * 0.25 / 0.5) = 50; anything at or above 4.0 V is 100
        // and anything below 3.5 V is 0.
        if (batteryVoltage >= 4.0) {
            return 100;
        } else if (batteryVoltage >= 3.5) {
            // 3.5 -> 0
            // 4.0 -> 100%
            return (int) Math.floor(100 * ((batteryVoltage - 3.5) / 0.5)); // linear interpolation
        } else {
            return 0;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        Log.d("Variable-SDK", "Got ScanEvent");

        ChromaModuleInfo chromaModuleInfo = getChromaModuleInfo();
        double[] scanValues;

        // When calibrated, each channel becomes max(raw * ratio - black, 0); for example, X = 100
        // with ratio 0.9 and black point 2 gives 88, and anything under the black point gives 0.
        if (whitePointRatio == null) {
            // not calibrated: pass the raw values through
            scanValues = new double[]{
                    event.getX(),
                    event.getY(),
                    event.getZ()
            };
        } else {
            // scale by the white point ratio and subtract the factory black point
            scanValues = new double[]{
                    Math.max((event.getX() * whitePointRatio[0]) - chromaModuleInfo.getFactoryBlackPoint().get(0), 0.0),
                    Math.max((event.getY() * whitePointRatio[1]) - chromaModuleInfo.getFactoryBlackPoint().get(1), 0.0),
                    Math.max((event.getZ() * whitePointRatio[2]) - chromaModuleInfo.getFactoryBlackPoint().get(2), 0.0)
            };
        }

        if (mOnColorCaptureEventListener != null) {
            // Without stored module info no reading can be built: the request fails. Model "4.0"
            // makes the listener get a null reading instead of a Radius reading.
            if (chromaModuleInfo == null) {
                if (mOnColorCaptureErrorListener != null) {
                    mOnColorCaptureErrorListener.onError(new VariableException(VariableException.CALIBRATION_FAILURE, "missing locally stored data"));
                }
            } else if (chromaModuleInfo.getModel().equals("4.0")) {
                // no color reading can be built for this model over bluetooth
                System.out.print("Cannot build Color Reading from scan over bluetooth");
                mOnColorCaptureEventListener.onColorCapture(this, null);
            } else {
                mOnColorCaptureEventListener.onColorCapture(this,
                        new ChromaReading.Radius(scanValues, Observer.TWO_DEGREE, chromaModuleInfo));
            }
            // After this, later ScanEvents deliver nothing until a new request sets a listener;
            // the error listener is left in place.
            mOnColorCaptureEventListener = null;
        }
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans,
                                                          OnCalibrationResultListener listener,
                                                          OnErrorListener<VariableException> onErrorListener) {
        // Exactly one scan is accepted; any other count throws before any listener is called.
        if (scans.size() != 1) {
            throw new RuntimeException("scans mismatch for setCalibrationScans.");
        }

        ChromaModuleInfo chromaModuleInfo = getChromaModuleInfo();
        if (chromaModuleInfo == null) {
            onErrorListener.onError(new VariableException(VariableException.CALIBRATION_FAILURE, "missing locally stored data"));
            return;
        }

        double[] scanValues = scans.iterator().next().getRawColor();

        // A ratio already in place means the scan went through the correction in
        // onEvent(ScanEvent); adding the black point back and dividing by the ratio recovers the
        // raw value before a new ratio is derived.
        if (whitePointRatio != null) {
            scanValues[0] = (scanValues[0] + chromaModuleInfo.getFactoryBlackPoint().get(0)) / whitePointRatio[0];
            scanValues[1] = (scanValues[1] + chromaModuleInfo.getFactoryBlackPoint().get(1)) / whitePointRatio[1];
            scanValues[2] = (scanValues[2] + chromaModuleInfo.getFactoryBlackPoint().get(2)) / whitePointRatio[2];
        }

        RealmList<Double> chromaWhitePointValues = getChromaModuleInfo().getFactoryWhitePoint();
        double[] newWhitePointRatio = new double[scanValues.length];
        // TODO needs bounds checking since we did not check that length is not 3
        for (int i = 0; i < scanValues.length; i++) {
            // Ratio = factory white / measured. For example, a factory white of 90 over a scan of
            // 100 gives 0.9 and is kept, while a scan of 10 gives 9.0 and fails.
            newWhitePointRatio[i] = chromaWhitePointValues.get(i) / scanValues[i];

            if (newWhitePointRatio[i] < 0.1 || newWhitePointRatio[i] > 2.0) {
                // abort on errant ratio
                whitePointRatio = null;
                listener.onCalibrationResult(this, false);
                return;
            }
        }
        whitePointRatio = newWhitePointRatio;
        listener.onCalibrationResult(this, true);
    }

    @Override
    public ColorInstrument init(String serial, DeviceConnectionListener connectionListener, OnErrorListener onErrorListener) {
        // Returns this without waiting; readiness is signalled only through connectionListener
        // once module info for the serial arrives, and onErrorListener is handed to that fetch.
        ColorScanUtility.getChromaModuleInfo(serial, chromaModuleInfo -> ThreadMarshaller.dispatch(() -> {
            // The instrument reports ready once module info is fetched for this serial, on the thread
            // ThreadMarshaller dispatches to.
            connectionListener.onStateChange(5, 6, null);
            connectionListener.onDeviceReady(this);
        }), onErrorListener);

        return this;
    }
}
