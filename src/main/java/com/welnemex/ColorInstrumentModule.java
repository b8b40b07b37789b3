/*
 * Exposes a Bluetooth LE color instrument to React Native JavaScript as the "Colorimeter" module.
 * It asks the user to turn on location and Bluetooth, scans for and connects to peripherals, and
 * then runs color scans, calibration and info queries on the connected instrument. Results go back
 * by resolving a Promise or by emitting events: didDiscoverPeripheral, connectionDidChangeState,
 * didPeripheralConnect, didPressButton and didPeripheralDisconnect. Two fields hold shared state:
 * discoveryCallback is the one active scan callback, and lowPowerSearchTask is the one background
 * search. discoverPeripherals and connectTo check and replace both of them. Scanning and
 * connecting need the SDK object in VariableColorModule.variable to be set first.
 */
package com.welnemex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WindowFocusChangeListener;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.welnemex.bluetooth.BatchableInstrument;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.bluetooth.OnButtonPressListener;
import com.welnemex.bluetooth.OnColorCaptureListener;
import com.welnemex.bluetooth.OnDisconnectListener;
import com.welnemex.bluetooth.ScanCount;
import com.welnemex.color.ColorScan;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ColorInstrumentModule extends ReactContextBaseJavaModule implements OnButtonPressListener, OnDisconnectListener {

    /**
     * Both the location settings screen and the Bluetooth enable dialog use this request code. The
     * Bluetooth listener uses it to pick out its own result.
     */
    private static final int ENABLE_REQUEST = 1000;
    /**
     * At most one low-power search runs at a time. A request for a different address cancels it,
     * and onDeviceReady clears it once a device is ready.
     */
    private LowPowerSearchAndConnect lowPowerSearchTask;
    static final String SDK_TAG = "Variable-SDK";
    /**
     * This field is non-null while a scan started by discoverPeripherals or connectTo is
     * registered. It doubles as the "discovery in progress" flag, and stopDiscovery resets it to
     * null.
     */
    private ScanCallback discoveryCallback;


    /**
     * Returns null when the system has no Bluetooth service. Callers treat that as
     * BLUETOOTH_ADAPTER_MISSING.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) return bluetoothManager.getAdapter();
        return null;
    }


    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public ColorInstrumentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    /**
     * Returns null both when nothing is connected and when the SDK is uninitialized, because the
     * NullPointerException is caught here. Every caller treats null as "not connected".
     */
    private ColorInstrument getConnectedColorimeter() {
        try {
            return Variable.instance().getConnectionManager().getConnectedPeripheral();
        } catch (NullPointerException e) {
            Log.wtf(SDK_TAG, "do not ignore this error. caught null pointer. sdk is not initialized");
            return null;
        }
    }

    @ReactMethod
    public void requestLocationON(Promise locationServicesPromise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            locationServicesPromise.resolve(true);
            return;

        }
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_REQUEST);
        getReactApplicationContext().addWindowFocusChangeListener(new WindowFocusChangeListener() {
            // This stays null until the first focus event, which is the focus loss when the
            // settings screen opens. So the check runs only on a later regain of focus. For
            // example, the events false then true store false first and resolve on true.
            private Boolean previousFocusState = null;
            @Override
            public void onWindowFocusChange(boolean hasFocus) {
                ReactApplicationContext context = getReactApplicationContext();
                Log.d(SDK_TAG, " window changed focus "+hasFocus);
                if (previousFocusState != null && hasFocus) {
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean success = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    locationServicesPromise.resolve(success);
                    // The listener removes itself so the promise is resolved only once.
                    context.removeWindowFocusChangeListener(this);
                }
                previousFocusState = hasFocus;
            }
        });
    }

    @ReactMethod
    public void enableBluetooth(Promise promise) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            Log.d(SDK_TAG,"No bluetooth support");
            rejectPromise(promise, VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (adapter.isEnabled()) {
            promise.resolve("enabled");
            return;
        } else {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("8000", "Current activity not available");
                return;
            } else {
                ReactApplicationContext reactApplicationContext = getReactApplicationContext();
                ActivityEventListener activityEventListener = new ActivityEventListener() {
                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                        if (requestCode == ENABLE_REQUEST) {
                            if (resultCode == Activity.RESULT_OK) {
                                promise.resolve("enabled");
                            } else {
                                promise.reject("8001", "User refused to enable");
                            }
                            // The listener is removed only for results carrying ENABLE_REQUEST.
                            // Results of other activities leave it registered.
                            getReactApplicationContext().removeActivityEventListener(this);
                        }
                    }

                    @Override
                    public void onNewIntent(Intent intent) {
                    }
                };

                // The listener is registered before the dialog starts, so it is in place when the
                // result arrives.
                reactApplicationContext.addActivityEventListener(activityEventListener);
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_REQUEST);
            }
        }


    }

    @ReactMethod
    public void discoverPeripherals(ReadableMap options) {
        if (options.hasKey("low_power_scan")) {
            if (VariableColorModule.variable == null) {
                Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
                return;
            }
            ReadableMap lowPowerScan = Objects.requireNonNull(options.getMap("low_power_scan"));
            String address = lowPowerScan.getString("peripheral_id");
            // A repeat request for the address already being searched is ignored. A request for a
            // different address cancels the old task before starting the new one.
            if (lowPowerSearchTask != null) {
                if (lowPowerSearchTask.getBluetoothAddress().equals(address)) {
                    Log.d(SDK_TAG, "ignoring new lower power search requests as it is for a device already being searched for");
                    return;
                } else {
                    lowPowerSearchTask.cancel();
                }
            }
            lowPowerSearchTask = LowPowerSearchAndConnect.start(this, Objects.requireNonNull(address));
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (!adapter.isEnabled()) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
            return;
        }


        // Only one scan callback may be active. A second call reports 8996 until stopDiscovery
        // clears the field.
        if (discoveryCallback != null) {
            Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(8996, "discovery-already-in-progress"));
            return;
        }

        ReadableArray allowedDevices = options.getArray("devices");
        // Without a "devices" array the method returns silently, with no event.
        if (allowedDevices == null) {
            return;
        }
        boolean overrideCompanionDeviceAPI = options.hasKey("override_companion_device_api") && options.getBoolean("override_companion_device_api");

        // Both the caller's flag and BluetoothLeService.useCompanionDeviceAPI must be true. This
        // path never sets discoveryCallback, so stopDiscovery does not touch it.
        if (overrideCompanionDeviceAPI && BluetoothLeService.useCompanionDeviceAPI(getReactApplicationContext())) {
            if (getCurrentActivity() == null) {
                return;
            }
            VariableColorModule.variable.getConnectionManager().useCompanionDeviceAPI(getCurrentActivity(), Utility.buildScanFilters(allowedDevices, false), new DeviceConnectionListener() {
                @Override
                public void onStateChange(int previousStateCode, int currentStateCode, Object extra) {
                    ColorInstrumentModule.this.onStateChange(previousStateCode, currentStateCode, extra);
                }

                @Override
                public void onDeviceReady(ColorInstrument instrument) {
                    ColorInstrumentModule.this.onDeviceReady(instrument, null);
                }
            }, error -> Utility.sendErrorEvent(getReactApplicationContext(), error));
            return;
        }

        // These are the expected device types. JSONUtility.convert uses them to decide which
        // devices are reported.
        Set expectingDeviceTypes = Utility.getDeviceTypes(allowedDevices);
        discoveryCallback = new ScanCallback() {

            // Holds every device this callback has reported, for the life of the callback. Each
            // new discovery builds a new callback, so the list starts empty.
            List<BluetoothDevice> devices = new ArrayList<>();

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Variable sdk = VariableColorModule.variable;
                if (sdk == null) {
                    Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                    return;
                }
                ConnectionManager connectionManager = sdk.getConnectionManager();
                // only report when a previously unseen device shows up
                if (!connectionManager.getBluetoothLEService().newBluetoothDevice(result) || devices.contains(result.getDevice())) {
                    return;
                }
                devices.add(result.getDevice());
                // The whole list is re-sorted and re-sent on every new device. For example, with A
                // and B already known, the arrival of C emits one event listing all three in
                // signal order, minus any that convert rejects.
                connectionManager.getBluetoothLEService().sortBySignalStrength(devices);
                WritableArray writableArray = Arguments.createArray();
                for (BluetoothDevice device : devices) {
                    WritableMap bluetoothResultMap = JSONUtility.convert(connectionManager, device, expectingDeviceTypes);
                    // Devices that convert rejects are left out of the event but stay in the list,
                    // so they are not re-checked later.
                    if (bluetoothResultMap == null) {
                        Log.d(SDK_TAG, "discovery ignored" + result.getDevice().getAddress());
                        continue;
                    }
                    writableArray.pushMap(bluetoothResultMap);
                }
                WritableMap data = Arguments.createMap();
                data.putArray("devices", writableArray);
                Utility.sendEvent(getReactApplicationContext(), "didDiscoverPeripheral", data);


            }

            @Override
            public void onScanFailed(int e) {
                super.onScanFailed(e);
                Utility.sendErrorEvent(getReactApplicationContext(), new BluetoothDiscoveryException(e));
            }
        };
        // setNumOfMatches and setMatchMode exist only from API 23 (M), hence the version check.
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = builder
                    .setNumOfMatches(2)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        ScanSettings scanSettings = builder.build();
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();

        // No scan filters are passed, so every advertising device reaches onScanResult. Filtering
        // happens there, through newBluetoothDevice and convert.
        leScanner.startScan(null, scanSettings, discoveryCallback);
    }

    @ReactMethod
    public void stopDiscovery() {
        if (VariableColorModule.variable == null) {
            return;
        }
        if (discoveryCallback == null) {
            return;
        }
        VariableColorModule.variable.getConnectionManager().getBluetoothLEService().stopLeScan(discoveryCallback);
        discoveryCallback = null;
    }

    @ReactMethod
    public void connectTo(String peripheralID, final boolean keepPreviousDiscoveryActive) {
        if (lowPowerSearchTask != null) {
            if (peripheralID.equals(lowPowerSearchTask.getBluetoothAddress())) {
                Log.d(SDK_TAG, "ignoring direct connect request. [reason: bluetooth address provided is already being connected to from low_power_search_and_connect call]");
                return;

            }
            lowPowerSearchTask.cancel();
            lowPowerSearchTask = null;
        }
        if (VariableColorModule.variable == null) {
            Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
            return;
        }
        final BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (!adapter.isEnabled()) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
            return;
        }
        // Any earlier scan is stopped first, because its callback is about to be replaced in the
        // shared field.
        if (discoveryCallback != null) {
            stopDiscovery();
        }
        discoveryCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                if (VariableColorModule.variable == null) {
                    Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                    return;
                }

                // The address must equal peripheralID exactly, including letter case. Every other
                // advertiser is logged and dropped.
                if (!result.getDevice().getAddress().equals(peripheralID)) {
                    Log.d(SDK_TAG, "com.welnemex.therma [ColorInstrumentModule.onScanResult] found peripheral, but did not match expected address" + result.getDevice().getAddress() + " but expected" + peripheralID);
                    return;
                }
                Log.d(SDK_TAG, "onScanResult now connecting to device " + peripheralID);
                // The scan is stopped on the first match, so only one connect is started from it.
                adapter.getBluetoothLeScanner().stopScan(this);
                ConnectionManager connectionManager = Variable.instance().getConnectionManager();
                // the Bluetooth service only connects devices it has seen in a scan
                connectionManager.getBluetoothLEService().newBluetoothDevice(result);
                // A null promise is passed on to onDeviceReady, so the device info is emitted as a
                // didPeripheralConnect event.
                connectionManager.connect(result.getDevice(), new DeviceConnectionListener() {
                    @Override
                    public void onStateChange(int previousStateCode, int currentStateCode, Object extra) {
                        ColorInstrumentModule.this.onStateChange(previousStateCode, currentStateCode, extra);
                    }

                    @Override
                    public void onDeviceReady(ColorInstrument instrument) {
                        ColorInstrumentModule.this.onDeviceReady(instrument, null);
                    }
                }, error -> Utility.sendErrorEvent(getReactApplicationContext(), error));

            }

            @Override
            public void onScanFailed(int e) {
                super.onScanFailed(e);
                Utility.sendErrorEvent(getReactApplicationContext(), new BluetoothDiscoveryException(e));

            }
        };
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder = builder
                    .setNumOfMatches(2)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }

        ScanSettings scanSettings = builder.build();
        Log.d(SDK_TAG, "com.welnemex.therma [startScan] ");
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        leScanner.startScan(null, scanSettings, discoveryCallback);
    }

    @ReactMethod
    public void haltConnect() {
        stopDiscovery();
        if (VariableColorModule.variable != null) {
            VariableColorModule.variable.getConnectionManager().multiConnectStop();
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        ColorInstrument inst = getConnectedColorimeter();
        if (inst == null) {
            promise.reject("9900", "not connected");
            return;
        }
        inst.setDisconnectListener(new OnDisconnectListener() {
            @Override
            public void onDisconnect(BluetoothDevice device) {
                // Both listeners are cleared so no later event reaches the module for this
                // instrument.
                inst.setDisconnectListener(null);
                inst.setButtonPressListener(null);
                promise.resolve(null);
            }
        });
        inst.disconnect();

    }

    @ReactMethod
    public void isConnected(Callback callback) {
        callback.invoke(getConnectedColorimeter() != null);
    }

    @ReactMethod
    public void getDeviceInfo(Promise promise) {
        ColorInstrument inst = getConnectedColorimeter();
        if (inst == null) {
            promise.reject("9900", "not connected");
            return;
        }
        getDeviceInfo(promise, inst);
    }


    /**
     * Fills in the identity fields synchronously, then chains two async requests: battery first,
     * then charging state. The result is delivered only when both have answered. A null promise
     * means the map is emitted as didPeripheralConnect. The replace strips every "v", not only a
     * leading one: "v1.2.3" becomes "1.2.3".
     */
    private void getDeviceInfo(final Promise promise, final ColorInstrument inst) {
        final WritableMap data = Arguments.createMap();
        data.putString("serial", inst.getSerial());
        data.putString("peripheral_id", inst.getPeripheral().getAddress());
        data.putString("firmware_version", inst.getFirmwareText(getReactApplicationContext()).replace("v", ""));
        data.putString("model", inst.getModel());
        if (inst instanceof BatchableInstrument) {
            data.putString("batch", ((BatchableInstrument) inst).getBatch());
        }

        // The scan_count and last_cal_scan_count keys are left out entirely when the instrument
        // has no scan counts.
        if (inst.getScanCounts() != null) {
            ScanCount scanCounts = inst.getScanCounts();
            data.putDouble("scan_count", scanCounts.getLifetimeScanCount());
            data.putDouble("last_cal_scan_count", scanCounts.getLastCalibrationScanCount());
        }
        inst.requestBattery((instrument, level, voltage) -> {
            data.putInt("battery_level", level);
            data.putDouble("battery_voltage", voltage);

            inst.requestChargingIndication((instrument1, charged, charging) -> {
                data.putBoolean("is_charged", charged);
                data.putBoolean("is_charging", charging);

                if (promise != null) {
                    promise.resolve(data);
                } else {
                    Utility.sendEvent(getReactApplicationContext(), "didPeripheralConnect", data);
                }
            });
        });

    }

    @ReactMethod
    public void setKeepAlive(boolean isAlive) {
        if (getConnectedColorimeter() != null) {
            getConnectedColorimeter().setKeepAlive(isAlive);
        }
    }


    @ReactMethod
    public void setCalibration(ReadableArray array, Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        List<ColorScan> scans = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < array.size(); i++) {
            // Every element must be a map.
            Map<String, Object> data = JSONUtility.recursivelyDeconstructReadableMap(array.getMap(i));
            String json = gson.toJson(data);
            ColorScan scan = ColorScan.create(json);
            scans.add(scan);
        }
        getConnectedColorimeter().setCalibrationScans(scans, (instrument, success) -> {
            if (success) {
                promise.resolve(null);
            } else {
                rejectPromise(promise, new VariableException(VariableException.CALIBRATION_FAILURE, "failed calibration"));
            }
        }, error -> rejectPromise(promise, error));

    }


    @ReactMethod
    public void requestColorScan(ReadableMap params, final Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }

        OnColorCaptureListener listener = new OnColorCaptureListener() {

            @Override
            public void onColorCapture(ColorInstrument instrument, ColorScan scan) {
                WritableMap map = JSONUtility.convert(scan.toMap());
                promise.resolve(map);
            }

            @Override
            public void onSpectrumCapture(ColorInstrument instrument, ColorScan scan) {
                promise.resolve(JSONUtility.convert(scan.toMap()));
            }
        };
        if (!params.hasKey("measurement_mode")) {
            getConnectedColorimeter().requestColorScan(listener, error -> rejectPromise(promise, error));
        } else {
            String measurementMode = params.getString("measurement_mode");
            getConnectedColorimeter().requestColorScan(ColorInstrument.MeasurementModes.valueOf(measurementMode), listener, error -> rejectPromise(promise, error));
        }
    }


    @ReactMethod
    public void requestCalibrationScan(final Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        OnColorCaptureListener listener = new OnColorCaptureListener() {

            @Override
            public void onColorCapture(ColorInstrument instrument, ColorScan scan) {
                WritableMap map = JSONUtility.convert(scan.toMap());
                promise.resolve(map);
            }

            @Override
            public void onSpectrumCapture(ColorInstrument instrument, ColorScan scan) {
                promise.resolve(JSONUtility.convert(scan.toMap()));
            }
        };
        getConnectedColorimeter().requestCalibration(listener, error -> promise.reject(String.valueOf(error.getCode()), error.getMessage()));
    }


    @ReactMethod
    public void checkIsCalibrated(Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        Log.d(SDK_TAG, "isCalibrated " + getConnectedColorimeter().isCalibrated());
        promise.resolve(getConnectedColorimeter().isCalibrated());
    }

    /**
     * The search task is cleared because the connection has completed. The module then becomes the
     * button and disconnect listener. With a null promise, the info arrives as a
     * didPeripheralConnect event.
     */
    void onDeviceReady(final ColorInstrument inst, final Promise promise) {
        lowPowerSearchTask = null;
        inst.setButtonPressListener(this);
        inst.setDisconnectListener(this);
        getDeviceInfo(promise, inst);
    }


    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return "Colorimeter";
    }



    /**
     * Sends every state change as a connectionDidChangeState event with both codes. The extra
     * value is added only for a repeated state 2 (discoveredCount) or a repeated state 5
     * (calibrationFetchProgress).
     */
    void onStateChange(int previousStateCode, int currentStateCode, Object extra) {
        // state 5 repeated with itself carries calibration fetch progress; only every 10% is forwarded
        if (previousStateCode == currentStateCode && currentStateCode == 5) {
            int progress = (Integer) extra;
            // For example, progress 37 is skipped and 40 is forwarded. extra must be an Integer
            // here.
            if (progress % 10 != 0) {
                Log.d(SDK_TAG,"skipping " + progress + "% ");

                return;
            }
        }

        WritableMap data = Arguments.createMap();
        data.putInt("previous_state", previousStateCode);
        data.putInt("current_state", currentStateCode);

        switch (previousStateCode) {
            case 2:
                if (currentStateCode == 2) {
                    // When state 2 repeats, extra is read as the discovered count.
                    data.putInt("discoveredCount", (Integer) extra);
                }
                break;
            default:
                break;
        }

        switch (currentStateCode){
            case 5:
                if (previousStateCode == currentStateCode){
                    data.putInt("calibrationFetchProgress", (int) extra);
                }
        }

        Utility.sendEvent(getReactApplicationContext(), "connectionDidChangeState", data);
    }


    @Override
    public void onButtonPress(ColorInstrument instrument) {
        Log.d(SDK_TAG,"onButtonPress inside java");

        WritableMap data = Arguments.createMap();

        data.putString("serial", instrument.getSerial());
        data.putString("firmware_version", instrument.getFirmwareText(getReactApplicationContext()));


        Utility.sendEvent(getReactApplicationContext(), "didPressButton", data);
    }

    @Override
    public void onDisconnect(BluetoothDevice device) {
        WritableMap data = Arguments.createMap();
        data.putString("peripheral_id", device.getAddress());
        String serial = VariableUtil.getSerial(device);
        data.putString("serial", serial);
        Utility.sendEvent(getReactApplicationContext(), "didPeripheralDisconnect", data);
    }



    /**
     * The numeric code becomes the string reject code, and a null message is replaced with "no
     * error message".
     */
    private static void rejectPromise(Promise promise, VariableException ve) {
        String message = ve.getMessage() == null?"no error message":ve.getMessage();
            promise.reject(String.valueOf(ve.getCode()), message);
    }
}
