/*
 * Shared base for the per-device GATT callbacks. It stores the owning BluetoothLeService, a device
 * type and a service UUID, looks up a device's BlueGeckoController through the service, and turns
 * reads and writes of characteristics common to all devices into EventBus events. Subclasses
 * override the callbacks, mostly calling super first so the logging and common events still
 * happen, then add their own UUID cases. Characteristics are matched on the lowercase text that
 * UUID.toString() produces, so every case label must be written in that form.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.Log;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.ota.OtaCharacteristicWriteEvent;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public abstract class GenericBluetoothGattCallbacks implements BluetoothGattCallback {
    protected final BluetoothLeService service;
    protected final String mServiceUUID;
    protected final Integer mDeviceType;

    public GenericBluetoothGattCallbacks(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        this.service = service;
        this.mDeviceType = deviceType;
        this.mServiceUUID = serviceUUID;
    }

    @Override
    public String getServiceUUID() {
        return this.mServiceUUID;
    }

    @Override
    public int getDeviceType() {
        // The field is an Integer and is unboxed here, so a null device type passed to the
        // constructor makes this throw NullPointerException.
        return this.mDeviceType;
    }

    /**
     * Subclass handlers that need a controller come through here. If the service has no controller
     * for the device, requireNonNull throws NullPointerException with the given message rather
     * than returning null.
     */
    public BlueGeckoController getController(BluetoothDevice device) {
        return Objects.requireNonNull(this.service.getBleDevice(device), "controller missing for BluetoothDevice");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The high-priority request is made only on API 26 (O) and newer; below that, this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.getController(gatt.getDevice()).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String uuidString = descriptor.getCharacteristic().getUuid().toString();
        Log.d("com.welnemex.therma", "onDescriptorWrite uuid: " + uuidString);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String uuidString = characteristic.getUuid().toString();
        Log.d("com.welnemex.therma", String.format("onCharacteristicRead uuid: %s status: %d", uuidString, status));

        // The read status is only logged, never checked, so each event below is posted even after
        // a failed read, carrying whatever value the characteristic holds.
        switch (uuidString) {
            case "591eddc9-0ebe-4512-af25-b83ce44d24de":
                EventBus.getDefault().post(new FirmwareReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
            case "06bee248-ac7e-439a-aa35-07a6a500750a":
                EventBus.getDefault().post(new SerialReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
            case "4aecb80d-0f0a-45d4-a2da-4796f114b8d3":
                EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(), gatt.getDevice(), this.getDeviceType()));
                break;
            case "9e60ce27-9f77-40f8-a916-2c0b5f606a68":
                EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final String uuidString = characteristic.getUuid().toString();

        Log.d("com.welnemex.therma", "onCharacteristicWrite status: " + status + " device: " + gatt.getDevice().getName());

        // Both OTA write events are posted before the status check, so their listeners also see
        // failed writes and must inspect the status they carry.
        if ("984227f3-34fc-4045-a5d0-2c581f81a153".equals(uuidString) || "f7bf3564-fb6d-4e53-88a4-5e37e0326063".equals(uuidString)) {
            EventBus.getDefault().post(new OtaCharacteristicWriteEvent(uuidString, characteristic.getValue(), status, gatt.getDevice()));
        }

        if (BluetoothGatt.GATT_SUCCESS != status) {
            return;
        }
        // Connection confirmation is sent only for a successful write to 3a796671, and it carries
        // the device type.
        if ("3a796671-b41b-4b54-a929-00f880c8833b".equals(uuidString)) {
            EventBus.getDefault().post(new ConnectionConfirmEvent(gatt.getDevice(), this.getDeviceType()));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d("com.welnemex.therma", "onCharacteristicChanged uuid: " + characteristic.getUuid().toString() + " device: " + gatt.getDevice().getAddress());
    }
}
