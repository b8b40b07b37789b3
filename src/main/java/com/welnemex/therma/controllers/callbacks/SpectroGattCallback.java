/*
 * Extends the shared GATT callback for spectro devices. After discovery it registers three
 * notifications, turns reads of the scan-count and calibration characteristics into events, and
 * forwards spectral data, error codes and button notifications. Once the 4229bdb5 notification
 * descriptor is written successfully, it requests high connection priority and posts a
 * connection-state event with state 6. A negotiated MTU below the fixed threshold is reported
 * through a connection-state event.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;

public class SpectroGattCallback extends GenericBluetoothGattCallbacks {
    public SpectroGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String uuidString = characteristic.getUuid().toString();
        // Super has already posted the common firmware, serial and battery events. These two cases
        // add the device-specific reads and, like the base, post even when the read status is a
        // failure.
        byte[] values = characteristic.getValue();
        switch (uuidString) {
            case "baf9126c-68d0-413a-884f-d1da34bee3fc":
                EventBus.getDefault().post(new SpectroScanCountEvent(gatt.getDevice(), values));
                break;
            case "5357adb6-c11c-4c19-8bc0-a7c146003e5a":
                EventBus.getDefault().post(new CalibrationSenseValueEvent(gatt.getDevice(), values));
                break;
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Failed descriptor writes stop here after the base logging, so, unlike the ColorMuse and
        // Therma callbacks, no state event is posted for them.
        if (BluetoothGatt.GATT_SUCCESS != status) {
            return;
        }
        String uuidString = descriptor.getCharacteristic().getUuid().toString();
        switch (uuidString) {
            // A successful write to the 5357adb6 descriptor matches this case and posts nothing.
            case "5357adb6-c11c-4c19-8bc0-a7c146003e5a":
                break;
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                // Priority is requested here because onServicesDiscovered in this class replaces
                // the base version without calling super.
                this.getController(gatt.getDevice()).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), 6, status, this.getController(gatt.getDevice())));
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String uuidString = characteristic.getUuid().toString();
        byte[] values = characteristic.getValue();
        switch (uuidString) {
            case "80db9d9a-6db9-43fa-ac23-c38062ef3c9e":
                EventBus.getDefault().post(new SpectralScanEvent(values, gatt.getDevice()));
                break;
            case "8d6bfa01-c14e-4079-96f5-57a5b136fbdc":
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(gatt.getDevice(), values));
                break;
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), uuidString));
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The error-code characteristic is registered with false and the other two with true.
        // 4229bdb5 is registered last, and its descriptor write is the one that leads to the
        // connection-state event in onDescriptorWrite.
        BlueGeckoController controller = this.getController(gatt.getDevice());
        controller.registerForNotification("8d6bfa01-c14e-4079-96f5-57a5b136fbdc", false);
        controller.registerForNotification("80db9d9a-6db9-43fa-ac23-c38062ef3c9e", true);
        controller.registerForNotification("4229bdb5-8b55-4c6f-9216-d71ab06f246a", true);
    }

    /*
     * reports an error state when the negotiated mtu is below 68
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // State -1 and status -10 are passed on exactly as written. An MTU of 68 or more posts
        // nothing, and the MTU status argument is not checked.
        if (mtu < 68) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), -1, -10, this.getController(gatt.getDevice())));
        }
    }
}
