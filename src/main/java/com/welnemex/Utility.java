/*
 * Bridges native code to React Native JavaScript by emitting named events, and turns user-supplied
 * device name strings into numeric device type codes or Bluetooth LE scan filters. The two
 * name-mapping methods accept the same set of spellings for each device. Each spelling maps to the
 * same device in both methods, and any name they do not recognise is skipped without an error.
 */
package com.welnemex;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.welnemex.error.VariableException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Utility {

    /**
     * Delivers the event through the RCTDeviceEventEmitter JS module, so JavaScript listeners
     * subscribed to eventName receive params as the payload.
     */
    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Errors are always emitted under the fixed name "didError", with the exception turned into a
     * map by JSONUtility.convert.
     */
    public static void sendErrorEvent(ReactContext reactContext, VariableException e) {
        Utility.sendEvent(reactContext, "didError", JSONUtility.convert(e));
    }

    /**
     * Duplicates collapse because the result is a Set; for example ["muse", "color muse",
     * "spectro"] gives {0, 2}. Empty input, or input where no name is recognised, gives an empty
     * set.
     */
    public static Set<Integer> getDeviceTypes(ReadableArray deviceNames) {
        final Set<Integer> deviceTypes = new HashSet<>();
        for (int i = 0; i < deviceNames.size(); i++) {
            final String name = deviceNames.getString(i);
            // Matching is exact and case-sensitive, and a null entry would throw a
            // NullPointerException from the string switch.
            switch (name) {
                case "spectro":
                    deviceTypes.add(2);
                    break;
                case "muse":
                case "color_muse":
                case "color muse":
                    deviceTypes.add(0);
                    break;
                case "spectro print":
                case "spectro-print":
                case "spectro_print":
                    deviceTypes.add(4);
                    break;
                case "color_muse_pro":
                case "color-muse-pro":
                case "color muse pro":
                    deviceTypes.add(3);
                    break;
            }
        }

        return deviceTypes;
    }


    /**
     * Unlike getDeviceTypes, this returns a List, so ["muse", "color_muse"] yields two identical
     * filters. If no name is recognised, the list is empty.
     */
    public static List<ScanFilter> buildScanFilters(ReadableArray deviceNames, boolean majorOnly) {
        final List<ScanFilter> filters = new ArrayList<>();

        for (int i = 0; i < deviceNames.size(); i++) {
            final String name = deviceNames.getString(i);

            switch (name) {
                case "spectro":
                    filters.add(build("89504ca4-c879-446f-a10e-f6c2da131d41").build());
                    break;
                case "muse":
                case "color_muse":
                case "color muse":
                    filters.add(build("26db67ab-fc40-420a-b080-2ce709bfb7d0").build());
                    break;
                case "spectro print":
                case "spectro-print":
                case "spectro_print":
                    filters.add(build("74b995d7-5817-422d-aa37-fd298cc13197").build());
                    break;
                case "color_muse_pro":
                case "color-muse-pro":
                case "color muse pro":
                    filters.add(build("ff5b4221-2321-4edc-8946-d53d1fc684e5").build());
                    break;
            }
        }

        return filters;
    }

    /**
     * Returns the builder rather than a built filter so that callers finish it with build().
     * ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID string.
     */
    private static final ScanFilter.Builder build(String serviceUUID) {
        return new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUUID));
    }

    /**
     * Event names passed to sendEvent, which JavaScript listeners must match exactly.
     */
    public static abstract class EventNames {

        public static final String PRODUCT_DOWNLOAD_PROGRESS = "productDownloadDidUpdate";

        public static final String BUTTON_PRESS = "didPressButton";

        public static final String REMOTE_DISCONNECTION = "didPeripheralDisconnect";

        public static final String CONNECTION_COMPLETE = "didPeripheralConnect";
        public static final String CONNECTION_STATE_CHANGE = "connectionDidChangeState";
    }
}
