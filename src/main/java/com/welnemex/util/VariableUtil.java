package com.welnemex.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Locale;

/**
 * Static helpers for the SDK's setup and for naming an instrument from its Bluetooth device.
 */
public final class VariableUtil {

    private VariableUtil() {
    }

    /**
     * Sets up the keys the SDK's stores need. The stores (the Realm files, the filters database
     * and the preferences) are kept unencrypted in the app's private storage, so there is no key to
     * make.
     */
    public static void setupKeys(Context context) {
    }

    /**
     * @return The instrument's serial: its Bluetooth address without separators, in capitals
     * ("00:A0:50:12:34:56" gives "00A050123456")
     */
    public static String getSerial(BluetoothDevice device) {
        // Locale.US keeps the capitalising independent of the device's language setting.
        return device.getAddress().replace(":", "").toUpperCase(Locale.US);
    }
}
