/*
 * Android bound service that keeps one BlueGeckoController per discovered BluetoothDevice in
 * deviceMap and routes connect, disconnect, read and write requests to that controller. Scan
 * results come in through newBluetoothDevice, which asks the registered detectors in order for a
 * device type. It then pairs the device with the first GATT callback registered for that type;
 * putBluetoothDevice does the same for a type known in advance. onCreate fills the callback and
 * detector lists and hands the service to OperationManager, which looks up controllers through
 * requireBle, so it must run before any device is added. Clients reach the instance through
 * LocalBinder.
 */
package com.welnemex.therma.controllers;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import com.welnemex.therma.controllers.callbacks.BluetoothGattCallback;
import com.welnemex.therma.controllers.callbacks.ColorMuseGattCallback;
import com.welnemex.therma.controllers.callbacks.DeviceFactory;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;
import com.welnemex.therma.controllers.callbacks.ThermaGattCallback;
import com.welnemex.therma.controllers.detectors.InternalDetectors;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class BluetoothLeService extends Service {

    /**
     * Returns true only on API 26 (O) or later and only when the package manager reports companion
     * device setup; both checks must pass.
     */
    public static boolean useCompanionDeviceAPI(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP);
    }

    /**
     * Reports whether BLE is usable at the hardware level. The system feature, a BluetoothManager
     * and an adapter must all be present. It does not check whether Bluetooth is switched on;
     * isBluetoothEnabled does that.
     */
    public static boolean hasBluetoothHardware(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }

        return manager.getAdapter() != null;
    }

    /**
     * Returned from onBind so that a client in the same process can call getService and use this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Set in onCreate. It can be null when the device has no adapter, which is why the scan
     * methods check it before use.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private final IBinder mBinder = new BluetoothLeService.LocalBinder();
    private final DeviceFactory factory = new DeviceFactory();

    /**
     * Entries are added only by putBluetoothDevice and newBluetoothDevice and nothing here removes
     * them, so a device stays known after it disconnects. Every stored controller is non-null.
     */
    private final ArrayMap<BluetoothDevice, BlueGeckoController> deviceMap = new ArrayMap<>();
    /**
     * getCallback searches this list front to back, so for a given device type the earliest
     * registered entry wins.
     */
    private final List<BluetoothGattCallback> mGattCallbacks = new LinkedList<>();
    /**
     * newBluetoothDevice tries these in list order and the first non-null type claims the device,
     * so registration order decides the result when more than one detector would match a packet.
     */
    private final List<DeviceFactory.Detector> mDetectors = new LinkedList<>();

    /**
     * Queries the system service afresh instead of using the cached adapter. It returns false,
     * rather than throwing, when there is no manager or adapter.
     */
    public boolean isBluetoothEnabled() {
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // registration order matters: getCallback returns the first callback matching a device type
        registerGattCallbacks(
                new SpectroGattCallback(this, BlueGeckoController.Devices.SPECTRO_PRINT, GattServices.SPECTRO_2));
        registerGattCallbacks(
                new SpectroGattCallback(this, BlueGeckoController.Devices.COLOR_MUSE_PRO, GattServices.COLOR_MUSE_PRO));
        // THERMA_3 and THERMA_3_LITE share the THERMA_3 service but are separate entries, so each type
        // resolves to its own callback.
        registerGattCallbacks(
                new ThermaGattCallback(this, BlueGeckoController.Devices.THERMA_3, GattServices.THERMA_3));
        registerGattCallbacks(
                new ThermaGattCallback(this, BlueGeckoController.Devices.THERMA_3_LITE, GattServices.THERMA_3));
        registerGattCallbacks(
                new SpectroGattCallback(this, BlueGeckoController.Devices.SPECTRO, GattServices.SPECTRO));
        registerGattCallbacks(
                new ThermaGattCallback(this, BlueGeckoController.Devices.THERMA_2, GattServices.THERMA));
        registerGattCallbacks(
                new ColorMuseGattCallback(this, BlueGeckoController.Devices.COLOR_MUSE, GattServices.COLOR_MUSE));

        registerDetector(new InternalDetectors.ColorMuse());
        registerDetector(new InternalDetectors.Therma2());
        registerDetector(new InternalDetectors.General());

        // OperationManager resolves each queued operation's controller through this service, so
        // this must be set before any operation is requested.
        OperationManager.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Counts the entries whose controller reports connected. Every key has a controller, so
     * requireBle cannot fail inside this loop.
     */
    public int getConnectedCount() {
        int connected = 0;
        for (BluetoothDevice device : deviceMap.keySet()) {
            if (requireBle(device).isConnected()) {
                connected += 1;
            }
        }

        return connected;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        // Copies all keys and then drops the disconnected ones, so the caller gets a new list in
        // ArrayMap key order and can change it without touching deviceMap.
        List<BluetoothDevice> devices = new ArrayList<>(deviceMap.keySet());

        for (BluetoothDevice device : deviceMap.keySet()) {
            if (!requireBle(device).isConnected()) {
                devices.remove(device);
            }
        }

        return devices;
    }

    /**
     * An unknown device counts as not connected instead of raising the requireBle error.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        if (deviceMap.containsKey(device)) {
            return requireBle(device).isConnected();
        }

        return false;
    }

    /**
     * A device not yet added by a scan or by putBluetoothDevice is silently ignored. The
     * controller receives this service as its context.
     */
    public void connectDevice(BluetoothDevice device) {
        if (deviceMap.containsKey(device)) {
            requireBle(device).connect(this, device);
        }
    }

    public void disconnectDevice(BluetoothDevice device) {
        if (deviceMap.containsKey(device)) {
            requireBle(device).disconnect(device);
        }
    }

    /**
     * Sorts in place, strongest RSSI first. For example, with readings of -40 and -70, compare(c2,
     * c1) puts the -40 device ahead. Every listed device must be in deviceMap, or the comparator
     * throws IllegalArgumentException.
     */
    public void sortBySignalStrength(List<BluetoothDevice> deviceList) {
        Collections.sort(deviceList, (d1, d2) -> {
            BlueGeckoController c1 = getBleDevice(d1), c2 = getBleDevice(d2);
            if (c1 == null || c2 == null) {
                throw new IllegalArgumentException("unknown bluetooth device...");
            }
            return Integer.compare(c2.getRssiStrength(), c1.getRssiStrength());
        });

    }

    /**
     * Add a bluetooth device.
     *
     * @param device Bluetooth Device
     * @param type   device type
     */
    public void putBluetoothDevice(BluetoothDevice device, int type) {
        // A device that is already known keeps its controller and type, so a second call with a
        // different type changes nothing. getCallback throws if no callback is registered for the
        // type.
        if (!deviceMap.containsKey(device)) {
            deviceMap.put(device, new BlueGeckoController(getCallback(type)));
        }
    }

    /**
     * Add a bluetooth device that was found during a scan.
     *
     * @param scanPacket Result from the Bluetooth LE scan
     */
    public boolean newBluetoothDevice(ScanResult scanPacket) {
        // A result with no scan record throws NullPointerException rather than returning false.
        final ScanRecord scanRecord = Objects.requireNonNull(scanPacket.getScanRecord(), "ScanResult has no scan record");

        // Advertisements that carry no service UUIDs are rejected before any detector runs.
        if (scanRecord.getServiceUuids() == null) {
            return false;
        }

        BluetoothDevice dev = scanPacket.getDevice();
        Log.d("com.welnemex.therma", "bluetooth_device: " + dev.getName() + " address: " + dev.getAddress());

        // A known device only gets its RSSI refreshed; it is not classified again, and the method
        // still reports success.
        if (deviceMap.containsKey(dev)) {
            BlueGeckoController controller = deviceMap.get(dev);
            if (controller != null) {
                // refresh signal strength
                controller.setRssiStrength(scanPacket.getRssi());
            }
            return true;
        }

        // The detector's type picks the callback, and the detector's advertising packet plus the
        // scan's RSSI seed the new controller. getCallback throws if a detector returns a type
        // that has no registered callback.
        for (DeviceFactory.Detector detector : mDetectors) {
            Integer deviceType = detector.getDeviceType(scanRecord);
            if (deviceType != null) {
                deviceMap.put(dev,
                        new BlueGeckoController(getCallback(deviceType), detector.getAdvertisingPacket(scanRecord), scanPacket.getRssi()));
                return true;
            }
        }

        Log.d("com.welnemex.therma", "unrecognized device from scan record");
        // False tells the caller that the device was neither already known nor recognised by any
        // detector.
        return false;
    }

    /**
     * Request a Bluetooth LE scan.
     *
     * @param filters  Scan filters
     * @param settings Scan settings
     * @param callback Scan callback
     */
    public void startLeScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        // Returns quietly, with no error reported to the callback, when Bluetooth is off or
        // absent.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, callback);
    }

    public void startLeScan(List<ScanFilter> filters, ScanCallback callback) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        // Uses balanced mode by default. On API 23 and later it also reports a device after a few
        // advertisements and matches aggressively, settings that exist only from that level.
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder = settingsBuilder
                    .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }

        ScanSettings settings = settingsBuilder.build();

        startLeScan(filters, settings, callback);
    }

    public void stopLeScan(ScanCallback callback) {
        // The scanner is null while Bluetooth is off, so stopping a scan then, or without an
        // adapter, is a no-op.
        if (mBluetoothAdapter == null || mBluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }

        mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
    }

    /**
     * Returns null for an unknown device; requireBle is the variant that throws.
     */
    public BlueGeckoController getBleDevice(BluetoothDevice device) {
        return deviceMap.get(device);
    }

    public BlueGeckoController requireBle(BluetoothDevice device) {
        return Objects.requireNonNull(deviceMap.get(device), "Bluetooth device missing from map");
    }

    /**
     * Does nothing for an unknown device.
     */
    public void requestSignalStrength(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller == null) return;

        controller.requestRSSI();
    }

    /**
     * Reads only the characteristics the controller reports having, and only while connected. The
     * serial is not read here: a SerialReadEvent is posted on the default EventBus for a
     * subscriber to handle. The connection confirm and RSSI request go to every connected device,
     * and scan counts are read last.
     */
    public void refreshDevice(BluetoothDevice device) {
        BlueGeckoController controller = deviceMap.get(device);
        if (controller == null) return;
        if (!isDeviceConnected(device)) return;

        if (hasCharacteristic(device, Characteristics.BATTERY)) {
            controller.read(Characteristics.BATTERY);
        }
        if (hasCharacteristic(device, Characteristics.STATUS_CHARGING)) {
            controller.read(Characteristics.STATUS_CHARGING);
        }
        if (hasCharacteristic(device, Characteristics.FIRMWARE_VERSION)) {
            controller.read(Characteristics.FIRMWARE_VERSION);
        }
        if (hasCharacteristic(device, Characteristics.SERIAL)) {
            EventBus.getDefault().post(new SerialReadEvent(device));
        }

        controller.sendConnectionConfirm();
        controller.requestRSSI();

        if (hasCharacteristic(device, Characteristics.SPECTRO_SCAN_COUNTS)) {
            controller.read(Characteristics.SPECTRO_SCAN_COUNTS);
        }
    }

    /**
     * Returns false for an unknown device instead of throwing.
     */
    public boolean hasCharacteristic(BluetoothDevice device, String uuid) {
        BlueGeckoController controller = deviceMap.get(device);
        return controller != null && controller.has(uuid);
    }

    public void readCharacteristic(BluetoothDevice device, String uuid) {
        if (deviceMap.containsKey(device)) {
            deviceMap.get(device).read(uuid);
        }
    }

    public void writeCharacteristic(BluetoothDevice device, String uuid, String value) {
        if (deviceMap.containsKey(device)) {
            // Encodes the string as US-ASCII, so a character outside that set becomes the
            // charset's replacement byte. The whole array is written from offset 0.
            byte[] rawBytes = value.getBytes(StandardCharsets.US_ASCII);
            requireBle(device).write(uuid, rawBytes, 0, rawBytes.length);
        }
    }

    /**
     * Sends the array unchanged and whole, from offset 0.
     */
    public void writeCharacteristic(BluetoothDevice device, String uuid, byte[] rawBytes) {
        if (deviceMap.containsKey(device)) {
            requireBle(device).write(uuid, rawBytes, 0, rawBytes.length);
        }
    }

    /**
     * Later getCallback lookups no longer find the removed callback.
     */
    public void unregisterGattCallbacks(BluetoothGattCallback callback) {
        mGattCallbacks.remove(callback);
    }

    public void registerGattCallbacks(BluetoothGattCallback callback) {
        mGattCallbacks.add(callback);
    }

    public void unregister(DeviceFactory.Detector detector) {
        mDetectors.remove(detector);
    }

    public void registerDetector(DeviceFactory.Detector detector) {
        mDetectors.add(detector);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the detection order.
     */
    public List<DeviceFactory.Detector> getDetectors() {
        return mDetectors;
    }

    public List<BluetoothGattCallback> getCallbacks() {
        return mGattCallbacks;
    }

    /**
     * Linear search that compares the boxed type by value. For example, a COLOR_MUSE type walks
     * past the six entries registered before it to reach the last one. Throws RuntimeException
     * when no callback has the type, and a null deviceType throws NullPointerException on
     * unboxing.
     */
    private BluetoothGattCallback getCallback(Integer deviceType) {
        for (BluetoothGattCallback gattCallback : mGattCallbacks) {
            if (gattCallback.getDeviceType() == deviceType.intValue()) {
                return gattCallback;
            }
        }
        throw new RuntimeException(
                "Device not supported (missing creator). Did you forget to register the device type in the DeviceFactory.");
    }

    /**
     * Service UUID strings that onCreate hands to the GATT callbacks.
     */
    public interface GattServices {
        String THERMA = "0b2785a6-b86f-4ccd-8385-accb93fc6988";
        String THERMA_3 = "e931c127-df73-48c0-acc6-e598fc4450d3";
        String COLOR_MUSE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
        String COLOR_MUSE_PRO = "ff5b4221-2321-4edc-8946-d53d1fc684e5";
        String SPECTRO = "89504ca4-c879-446f-a10e-f6c2da131d41";
        String SPECTRO_2 = "74b995d7-5817-422d-aa37-fd298cc13197";
    }

    /**
     * Characteristic UUID strings used with hasCharacteristic, read and write; the OTA entries are
     * marked deprecated.
     */
    public interface Characteristics {
        String SERIAL = "06bee248-ac7e-439a-aa35-07a6a500750a";

        String PREVIOUS_READING = "7f8fbd65-f026-404f-a786-895b630edfb1";
        String EMISSIVE_SPECTRAL_SCAN = "ec4ca502-982a-4fc2-82ec-033e37ab4fe9";
        String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
        String UV_SCAN = "2857946e-162b-4e95-a332-2a3995cbc829";
        String SPECTRAL_SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";

        String FIRMWARE_VERSION = "591eddc9-0ebe-4512-af25-b83ce44d24de";

        String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";

        String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
        String STATUS_CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";

        String TEMPERATURE = "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7";
        String TEMPERATURE_PROBE = "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6";

        String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
        String BUTTON_THERMA = "48b34b0a-081f-46e7-b973-979908e0f681";

        String CALIBRATION_CORRECTION_FACTOR = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
        String TEMPERATURE_SCALE = "9e744af0-747a-4539-b65f-e6b9aae53394";

        String STREAM_REQUEST = "d11e1160-6b54-4e92-ae41-d5686dff1514";
        String OLED_CONTROL = "d48193b1-911e-4b27-90d4-395b28244fdf";

        @Deprecated
        String OTA1 = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
        @Deprecated
        String OTA2 = "a8a52e81-5c93-4f8f-b18f-96bba3387bab";
        @Deprecated
        String OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
        @Deprecated
        String OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";

        String SPECTRO_SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";

        String ERROR_NOTIFICATION = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
    }

}
