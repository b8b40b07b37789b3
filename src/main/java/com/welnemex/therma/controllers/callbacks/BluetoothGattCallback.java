package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The per-device-type half of a Gatt link. BluetoothLeService registers one per device type, and
 * the device's BlueGeckoController hands every Gatt reply on to it after running the operation
 * queue.
 */
public interface BluetoothGattCallback {

    /**
     * @return the device type this callback handles (see BlueGeckoController.Devices)
     */
    int getDeviceType();

    /**
     * @return the Gatt service UUID (one of BluetoothLeService.GattServices) every characteristic
     * of this device type lives in
     */
    String getServiceUUID();

    /**
     * status is a Gatt status; only BluetoothGatt.GATT_SUCCESS (0) means the services can be
     * looked up.
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * mtu is the negotiated size in bytes and holds only when status is success.
     */
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Notifications carry no status, only the characteristic's new value.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
