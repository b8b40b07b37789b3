/*
 * Stand-in for the Bluetooth LE colour instruments: one simulated peripheral per device type the
 * SDK creates (0 ColorMuse, 2 Spectro, 3 ColorMuse Pro, 4 Spectro Print), living on Robolectric's
 * Bluetooth shadows. Each advertises its service UUID with its address, name and RSSI, offers its
 * Gatt service and characteristics on connection, answers a read with the characteristic's value
 * and a write with onCharacteristicWrite, and sends the notifications a real instrument would (a
 * button press, a scan answer, a dropped link). Answers come asynchronously from a radio thread,
 * as from a real stack. What each type measures comes from its Kind (ColorMuse; Spectral for the
 * Spectro, ColorMuse Pro and Spectro Print), whose hooks answer reads, writes and actions; the byte
 * formats are those written at the top of the SDK's event classes (encoders below).
 */
package com.welnemex.host.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class Instruments {

    // Gatt services (BluetoothLeService.GattServices)
    public static final String COLOR_MUSE_SERVICE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
    public static final String COLOR_MUSE_PRO_SERVICE = "ff5b4221-2321-4edc-8946-d53d1fc684e5";
    public static final String SPECTRO_SERVICE = "89504ca4-c879-446f-a10e-f6c2da131d41";
    public static final String SPECTRO_2_SERVICE = "74b995d7-5817-422d-aa37-fd298cc13197";

    // Characteristics (BluetoothLeService.Characteristics)
    public static final String SERIAL = "06bee248-ac7e-439a-aa35-07a6a500750a";
    public static final String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
    public static final String UV_SCAN = "2857946e-162b-4e95-a332-2a3995cbc829";
    public static final String SPECTRAL_SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
    public static final String FIRMWARE_VERSION = "591eddc9-0ebe-4512-af25-b83ce44d24de";
    public static final String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
    public static final String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
    public static final String STATUS_CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
    public static final String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
    public static final String CALIBRATION_SENSE_VALUES = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
    public static final String SPECTRO_SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
    public static final String ERROR_NOTIFICATION = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";

    /** Client Characteristic Configuration descriptor. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    public static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    public static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    /** Status of a link the peripheral ended (HCI "remote user terminated connection"). */
    public static final int STATUS_REMOTE_TERMINATED = 19;
    /** Status of a link lost to a supervision timeout (out of range, adapter off). */
    public static final int STATUS_LINK_LOST = 8;

    /** Delay of each answer, as the air and the peripheral take a moment. */
    private static final long ANSWER_MILLIS = 5;

    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "simulated BLE radio");
        thread.setDaemon(true);
        return thread;
    });

    private static final Map<Integer, Instrument> INSTRUMENTS = new LinkedHashMap<>();

    private Instruments() {
    }

    /**
     * What one device type is and does: its identity and advertising, its characteristics, the
     * values it starts with, and how it answers reads, writes and actions.
     */
    public abstract static class Kind {
        public final int type;
        public final String address;
        public final String name;
        public final int rssi;
        public final String serviceUuid;

        protected Kind(int type, String address, String name, int rssi, String serviceUuid) {
            this.type = type;
            this.address = address;
            this.name = name;
            this.rssi = rssi;
            this.serviceUuid = serviceUuid;
        }

        /** The characteristics of the service: UUID to properties (READ | WRITE | NOTIFY | INDICATE). */
        protected abstract Map<String, Integer> characteristics();

        /** Sets the values the instrument starts with. */
        protected abstract void setUp(Instrument instrument);

        /** Answers a read: the value to answer with, or null to answer the characteristic's value. */
        protected abstract byte[] onRead(Instrument instrument, String uuid);

        /** Takes a write (the value is already stored on the characteristic) before it is acknowledged. */
        protected void onWrite(Instrument instrument, String uuid, byte[] value) {
        }

        /** An action of a script or test other than press_button and drop (e.g. "sample"). */
        protected abstract void onAction(Instrument instrument, JsonObject action);
    }

    /**
     * Installs the four instruments in range of this Robolectric run's Bluetooth adapter (switched
     * on): their scan results are in the LE scanner and a Gatt connection to any of them reaches
     * the instrument.
     */
    public static synchronized void install() {
        INSTRUMENTS.clear();
        setAdapterEnabled(true);
        for (Kind kind : Arrays.asList(new ColorMuse(),
                new Spectral(2, "00:A0:50:00:00:20", "Spectro", -52, SPECTRO_SERVICE, "2.03", 3.94, 0, false),
                new Spectral(3, "00:A0:50:00:00:30", "ColorMuse Pro", -45, COLOR_MUSE_PRO_SERVICE, "3.01", 4.05, 2, false),
                new Spectral(4, "00:A0:50:00:00:40", "Spectro Print", -70, SPECTRO_2_SERVICE, "4.10", 3.90, 1, true))) {
            Instrument instrument = new Instrument(kind);
            INSTRUMENTS.put(kind.type, instrument);
            shadowOf(adapter().getBluetoothLeScanner()).addScanResult(instrument.scanResult());
        }
    }

    public static synchronized Instrument get(int type) {
        Instrument instrument = INSTRUMENTS.get(type);
        if (instrument == null) {
            throw new IllegalArgumentException("no simulated instrument of type " + type + " (install first)");
        }
        return instrument;
    }

    public static synchronized List<Instrument> all() {
        return Collections.unmodifiableList(new ArrayList<>(INSTRUMENTS.values()));
    }

    public static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /** Switches the adapter on or off; switching it off loses every link. */
    public static void setAdapterEnabled(boolean enabled) {
        if (!enabled) {
            for (Instrument instrument : all()) {
                instrument.drop(STATUS_LINK_LOST);
            }
        }
        shadowOf(adapter()).setEnabled(enabled);
    }

    /**
     * Plays one device step: {"type": N, "action": "press_button" | "drop" | other}. "drop" takes
     * an optional "status" (default 19, the instrument ended the link); other actions go to the
     * type's Kind.
     */
    public static void act(JsonObject step) {
        Instrument instrument = get(step.get("type").getAsInt());
        String action = step.get("action").getAsString();
        switch (action) {
            case "press_button":
                instrument.pressButton();
                break;
            case "drop":
                instrument.drop(step.has("status") ? step.get("status").getAsInt() : STATUS_REMOTE_TERMINATED);
                break;
            default:
                instrument.kind.onAction(instrument, step);
        }
    }

    /** One simulated peripheral. */
    public static final class Instrument {
        public final Kind kind;
        private final BluetoothDevice device;
        private final BluetoothGattService service;
        private volatile BluetoothGatt gatt;
        private volatile Radio radio;
        private volatile boolean connected;

        Instrument(Kind kind) {
            this.kind = kind;
            this.device = adapter().getRemoteDevice(kind.address);
            shadowOf(device).setName(kind.name);
            this.service = new BluetoothGattService(UUID.fromString(kind.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<String, Integer> entry : kind.characteristics().entrySet()) {
                int properties = entry.getValue();
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(entry.getKey()), properties,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // A characteristic without a value is never answered by the shadow, so each
                // starts with an empty one.
                characteristic.setValue(new byte[0]);
                if ((properties & (NOTIFY | INDICATE)) != 0) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(characteristic);
            }
            setValue(SERIAL, ascii(serial()));
            kind.setUp(this);
            shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        }

        public BluetoothDevice device() {
            return device;
        }

        public String address() {
            return kind.address;
        }

        /** The serial the SDK gives this instrument (VariableUtil.getSerial of its device). */
        public String serial() {
            return kind.address.replace(":", "").toUpperCase(Locale.US);
        }

        public boolean isConnected() {
            return connected;
        }

        public BluetoothGattCharacteristic characteristic(String uuid) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic == null) {
                throw new IllegalArgumentException(kind.name + " has no characteristic " + uuid);
            }
            return characteristic;
        }

        public void setValue(String uuid, byte[] value) {
            characteristic(uuid).setValue(value);
        }

        /**
         * Sends a notification or indication of the characteristic with the value, when a
         * connected client has enabled it; returns whether it was sent.
         */
        public boolean notify(String uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = characteristic(uuid);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            final Radio current = radio;
            if (!connected || current == null || descriptor == null || descriptor.getValue() == null
                    || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                return false;
            }
            RADIO.schedule(() -> {
                if (!current.up) {
                    return;
                }
                characteristic.setValue(value);
                current.target.onCharacteristicChanged(current.gatt, characteristic, value);
            }, ANSWER_MILLIS, TimeUnit.MILLISECONDS);
            return true;
        }

        public boolean pressButton() {
            return notify(BUTTON, new byte[]{0x01});
        }

        /** Ends the link from the instrument's side with the given Gatt status. */
        public void drop(int status) {
            final Radio current = radio;
            if (!connected || current == null) {
                return;
            }
            connected = false;
            current.up = false;
            // The shadow's own report of the loss (status 0) is swallowed; the instrument's comes
            // next with its status.
            ShadowBluetoothGatt shadow = shadowOf(current.gatt);
            if (shadow.isConnected()) {
                current.swallowNextStateChange = true;
                shadow.notifyDisconnection(kind.address);
                current.swallowNextStateChange = false;
            }
            RADIO.schedule(() -> current.target.onConnectionStateChange(current.gatt, status, BluetoothProfile.STATE_DISCONNECTED),
                    ANSWER_MILLIS, TimeUnit.MILLISECONDS);
        }

        /** The instrument as a scan sees it. */
        public ScanResult scanResult() {
            return new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), kind.rssi, SystemClock.elapsedRealtimeNanos());
        }

        /** Flags, the complete list of 128-bit service UUIDs (one) and the local name. */
        private byte[] advertisingBytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(2);
            out.write(0x01);
            out.write(0x06);
            UUID uuid = UUID.fromString(kind.serviceUuid);
            ByteBuffer uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuidBytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            out.write(17);
            out.write(0x07);
            out.write(uuidBytes.array(), 0, 16);
            byte[] name = kind.name.getBytes(StandardCharsets.US_ASCII);
            out.write(name.length + 1);
            out.write(0x09);
            out.write(name, 0, name.length);
            return out.toByteArray();
        }

        private void onNewGattConnection(BluetoothGatt newGatt) {
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            shadow.setRssi(kind.rssi);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
                if (descriptor != null) {
                    shadow.allowCharacteristicNotification(characteristic);
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
            }
            Radio newRadio = new Radio(this, newGatt, shadow.getGattCallback());
            shadow.setGattCallback(newRadio);
            gatt = newGatt;
            radio = newRadio;
            // The link comes up once connectGatt has returned, as on a real stack.
            RADIO.schedule(() -> shadow.notifyConnection(kind.address), ANSWER_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sits between the shadow Gatt and the app's callback: lets the instrument answer reads and
     * take writes, and delivers every answer later on the radio thread.
     */
    private static final class Radio extends BluetoothGattCallback {
        final Instrument instrument;
        final BluetoothGatt gatt;
        final BluetoothGattCallback target;
        volatile boolean swallowNextStateChange;
        /** Whether the link is up: answers to requests made before it went down are lost. */
        volatile boolean up;

        Radio(Instrument instrument, BluetoothGatt gatt, BluetoothGattCallback target) {
            this.instrument = instrument;
            this.gatt = gatt;
            this.target = target;
        }

        private void later(Runnable answer) {
            RADIO.schedule(() -> {
                if (up) {
                    answer.run();
                }
            }, ANSWER_MILLIS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (swallowNextStateChange) {
                swallowNextStateChange = false;
                return;
            }
            up = newState == BluetoothProfile.STATE_CONNECTED;
            if (instrument.gatt == gatt) {
                instrument.connected = up;
            }
            RADIO.schedule(() -> target.onConnectionStateChange(g, status, newState), ANSWER_MILLIS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> target.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onCharacteristicRead(g, characteristic, status);
        }

        /** The shadow calls one of the two forms, by API level; either answers once. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            later(() -> {
                byte[] answer = instrument.kind.onRead(instrument, characteristic.getUuid().toString());
                if (answer != null) {
                    characteristic.setValue(answer);
                }
                target.onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] written = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            later(() -> {
                instrument.kind.onWrite(instrument, characteristic.getUuid().toString(), written);
                target.onCharacteristicWrite(g, characteristic, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> target.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            later(() -> target.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> target.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            later(() -> target.onConnectionUpdated(g, interval, latency, timeout, status));
        }
    }

    /** The characteristics every instrument has: identity, battery, handshake and button. */
    public static Map<String, Integer> connectionCharacteristics() {
        Map<String, Integer> characteristics = new LinkedHashMap<>();
        characteristics.put(SERIAL, READ);
        characteristics.put(FIRMWARE_VERSION, READ);
        characteristics.put(CONNECTION_CONFIRM, WRITE);
        characteristics.put(BATTERY, READ);
        characteristics.put(STATUS_CHARGING, READ);
        characteristics.put(BUTTON, READ | NOTIFY | INDICATE);
        return characteristics;
    }

    /** The connection characteristics plus those of a spectral instrument (types 2, 3, 4). */
    public static Map<String, Integer> spectralCharacteristics() {
        Map<String, Integer> characteristics = connectionCharacteristics();
        characteristics.put(SPECTRAL_SCAN, WRITE | NOTIFY | INDICATE);
        characteristics.put(ERROR_NOTIFICATION, NOTIFY);
        characteristics.put(SPECTRO_SCAN_COUNTS, READ);
        characteristics.put(CALIBRATION_SENSE_VALUES, READ | WRITE);
        return characteristics;
    }

    // ---- encoders: the byte formats written at the top of the SDK's event classes ----

    /** US-ASCII text (serial, firmware version). */
    public static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Battery voltage: one byte of hundredths above 2 V for types 0 and 1/16/17, else u16 millivolts. */
    public static byte[] voltage(int type, double volts) {
        if (type == 0 || type == 1 || type == 16 || type == 17) {
            return new byte[]{(byte) Math.round((volts - 2.0) * 100)};
        }
        long millivolts = Math.round(volts * 1000);
        return new byte[]{(byte) (millivolts >> 8), (byte) millivolts};
    }

    /** Charging state: 0 not charging, 1 charging, 2 charging complete. */
    public static byte[] charging(int state) {
        return new byte[]{(byte) state};
    }

    /** Tristimulus scan: X, Y, Z as big-endian floats. */
    public static byte[] xyz(double x, double y, double z) {
        return ByteBuffer.allocate(12).putFloat((float) x).putFloat((float) y).putFloat((float) z).array();
    }

    /** Sense values (spectral scans, calibration sense values): u16 big-endian of (v - 0.2) * 65535. */
    public static byte[] senseValues(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2);
        for (float value : values) {
            buffer.putChar((char) Math.round((value - 0.2d) * 65535));
        }
        return buffer.array();
    }

    /** Scan counts: lifetime, then lifetime at the last calibration, as u32 big-endian. */
    public static byte[] scanCounts(long lifetime, long lastCalibrated) {
        return ByteBuffer.allocate(8).putInt((int) lifetime).putInt((int) lastCalibrated).array();
    }
}
