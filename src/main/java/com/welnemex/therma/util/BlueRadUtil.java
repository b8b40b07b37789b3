package com.welnemex.therma.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Gatt steps on one characteristic of one service: read, write, enabling indications or
 * notifications (with the client configuration descriptor write), the cached value, and the
 * device cache refresh. Each step returns false when the service or characteristic is missing or
 * the stack refuses the request, so no reply callback will follow.
 */
public final class BlueRadUtil {

    private static final String TAG = "com.welnemex.therma";

    /**
     * Client Characteristic Configuration descriptor (Bluetooth SIG 0x2902).
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BlueRadUtil() {
    }

    /**
     * Null for a null gatt, a service not among the discovered ones, or a characteristic the
     * service lacks. Only the last two are logged.
     */
    @Nullable
    private static BluetoothGattCharacteristic find(@Nullable BluetoothGatt gatt, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            Log.w(TAG, "service missing: " + serviceUUID);
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.w(TAG, "characteristic missing: " + characteristicUUID);
        }
        return characteristic;
    }

    /**
     * Starts a read; the value arrives in onCharacteristicRead.
     */
    @SuppressLint("MissingPermission")
    public static boolean read(@Nullable BluetoothGatt gatt, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = find(gatt, serviceUUID, characteristicUUID);
        // A non-null characteristic implies a non-null gatt, and the && keeps readCharacteristic
        // from running when find answered null.
        return characteristic != null && gatt.readCharacteristic(characteristic);
    }

    /**
     * Starts a write with response; the result arrives in onCharacteristicWrite.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    public static boolean writeData(@Nullable BluetoothGatt gatt, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull byte[] bytes) {
        BluetoothGattCharacteristic characteristic = find(gatt, serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return false;
        }
        // The write type stays on the characteristic object, so it is set on every write rather
        // than left to whatever an earlier write chose.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The bytes are stored on the characteristic before the write. A second write started
        // before onCharacteristicWrite may overwrite them.
        characteristic.setValue(bytes);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables local delivery of the characteristic's changes and writes its configuration
     * descriptor, asking the device for indications (acknowledged) or notifications; the result
     * arrives in onDescriptorWrite.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    public static boolean setCharacteristicIndication(@Nullable BluetoothGatt gatt, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, boolean indicate) {
        BluetoothGattCharacteristic characteristic = find(gatt, serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return false;
        }
        // Local delivery comes first: without it onCharacteristicChanged is not called, even when
        // the device sends.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.w(TAG, "notifications refused for " + characteristicUUID);
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // When false is returned here, local delivery has already been switched on and stays on.
        if (descriptor == null) {
            Log.w(TAG, "configuration descriptor missing for " + characteristicUUID);
            return false;
        }
        // Indications are acknowledged by this side, notifications are not. Either way the device
        // only starts sending after this descriptor write succeeds.
        descriptor.setValue(indicate
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * @return the value the gatt last cached for the characteristic (from a read or a
     * notification), or null when there is none or no such characteristic
     */
    @Nullable
    @SuppressWarnings("deprecation")
    public static byte[] getValue(@Nullable BluetoothGatt gatt, @NonNull UUID serviceUUID, @NonNull UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = find(gatt, serviceUUID, characteristicUUID);
        // The cached value can be null until a read or a notification has filled it.
        return characteristic == null ? null : characteristic.getValue();
    }

    /**
     * Clears the stack's cached services of the device, so the next discovery reads them afresh.
     * BluetoothGatt.refresh is hidden, so it is called by reflection.
     *
     * @return whether the refresh was accepted
     */
    public static boolean refreshDeviceCache(@Nullable BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            // Any failure, a platform without the method included, is logged and answered as
            // false.
            Method refresh = gatt.getClass().getMethod("refresh");
            Object result = refresh.invoke(gatt);
            // A result that is not a Boolean counts as refused.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            Log.w(TAG, "unable to refresh the device cache", e);
            return false;
        }
    }
}
