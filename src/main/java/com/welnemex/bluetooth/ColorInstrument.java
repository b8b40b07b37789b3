/*
 * Defines the operations of a Bluetooth color instrument: connecting and disconnecting, color
 * scans, calibration, battery and charging queries, and listeners for events. The static helpers
 * sort an instrument into a family from its model string, using numeric ranges or exact text
 * matches.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;

import java.util.Collection;

public interface ColorInstrument {

    static boolean isColorMuse(ColorInstrument instrument) {
        return isColorMuse(instrument.getModel());
    }

    /**
     * The model is parsed as a float, so text that is not a number throws NumberFormatException;
     * any value below 10, such as 1.3, falls in this family.
     */
    static boolean isColorMuse(String model) {
        return (Float.parseFloat(model) < 10f);
    }

    static boolean isSpectro(ColorInstrument instrument) {
        return isSpectro(instrument.getModel());
    }

    /**
     * Half-open range: 11.0 and 11.9 match, 12.0 does not. A model such as 10.5 matches none of
     * these range checks.
     */
    static boolean isSpectro(String model) {
        double f = Float.parseFloat(model);
        return (f >= 11 && f < 12);

    }

    static boolean isColorMusePro(ColorInstrument instrument) {
        return isColorMusePro(instrument.getModel());
    }

    static boolean isColorMusePro(String model) {
        double f = Float.parseFloat(model);
        return (f >= 12 && f < 13);

    }

    static boolean isColorMuseProSCI(ColorInstrument instrument) {
        return isColorMuseProSCI(instrument.getModel());
    }

    /**
     * Exact text match, so 12.1 matches here and in isColorMusePro, while 12.10 matches only
     * isColorMusePro, because as a float it equals 12.1.
     */
    static boolean isColorMuseProSCI(String model) {
        return model.equals("12.1");
    }

    static boolean isSpectroSCI(ColorInstrument instrument) {
        return isSpectroSCI(instrument.getModel());
    }

    static boolean isSpectroSCI(String model) {
        return model.equals("11.1");
    }

    static boolean isSpectro2(String model) {
        double f = Float.parseFloat(model);
        return (f >= 13 && f < 14);

    }

    /**
     * Selects a scan mode for the requestColorScan overload that takes a mode.
     */
    enum MeasurementModes {FIRST, SECOND, THIRD}

    String getSerial();

    String getFirmwareText(Context context);

    BluetoothDevice getPeripheral();

    ScanCount getScanCounts();

    boolean isCalibrated();

    void disconnect();

    void setKeepAlive(boolean keepAlive);

    /**
     * Results arrive through the listeners rather than as a return value.
     */
    void requestColorScan(OnColorCaptureListener listener, OnErrorListener errorListener);

    void requestColorScan(MeasurementModes mode, OnColorCaptureListener listener, OnErrorListener errorListener);

    void requestCalibration(OnColorCaptureListener listener, OnErrorListener errorListener);

    void requestChargingIndication(OnChargingIndicationListener listener);

    void requestBattery(OnBatteryLevelCaptureListener listener);

    void setButtonPressListener(OnButtonPressListener buttonPressListener);

    /**
     * Method should be used to perform Calibration, when calibration scans are available.
     *
     * @param scans List of Calibration scans
     * @param <T>   {@link ColorScan} interface
     */
    <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener resultListener, OnErrorListener<VariableException> errorListener);

    boolean isConnected();

    void setDisconnectListener(OnDisconnectListener disconnectListener);

    String getModel();
}
