/*
 * Adds one device family's handling to the shared GATT callback. Each override runs the base
 * behaviour first, then matches the characteristic UUID string and posts an EventBus event. After
 * service discovery it registers for notifications on the 4229bdb5 characteristic. When that
 * descriptor write completes, it posts a connection-state event with state 6, and later
 * notifications on the same characteristic become button-press events.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;

import org.greenrobot.eventbus.EventBus;

public class ColorMuseGattCallback extends GenericBluetoothGattCallbacks {
    public ColorMuseGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The base call logs the UUID first. The state event below is posted whatever the status,
        // which is passed into the event unchanged for listeners to check.
        super.onDescriptorWrite(gatt, descriptor, status);
        String uuidString = descriptor.getCharacteristic().getUuid().toString();
        if ("4229bdb5-8b55-4c6f-9216-d71ab06f246a".equals(uuidString)) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), 6, status, this.getController(gatt.getDevice())));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Super already posts the shared firmware, serial and battery read events, so this method
        // only adds the 1a0ad4bf scan case; like the base, it does not check the read status.
        super.onCharacteristicRead(gatt, characteristic, status);
        String uuidString = characteristic.getUuid().toString();
        if ("1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2".equals(uuidString)) {
            EventBus.getDefault().post(new ScanEvent(characteristic.getValue(), gatt.getDevice()));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String uuidString = characteristic.getUuid().toString();
        switch (uuidString) {
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), uuidString));
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Replaces the base method without calling it, so no high connection priority is requested
        // here. getController throws NullPointerException if the service holds no controller for
        // this device.
        BlueGeckoController controller = this.getController(gatt.getDevice());
        controller.registerForNotification("4229bdb5-8b55-4c6f-9216-d71ab06f246a", true);
    }

}
