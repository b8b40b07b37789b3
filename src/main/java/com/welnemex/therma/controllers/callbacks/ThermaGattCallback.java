/*
 * Extends the shared GATT callback for thermometer devices, turning reads, notifications and
 * successful writes of temperature, probe, scale and display characteristics into EventBus events.
 * After discovery it registers three notifications. A descriptor write on c5164e64, the last one
 * registered, posts a connection-state event with state 6. Notifications on 48b34b0a carry a
 * message code in byte 4, which is mapped to button-press events for the probe or temperature
 * characteristic, in some cases followed by a reading flagged true.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.OledStatusEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureScaleReadingEvent;

import org.greenrobot.eventbus.EventBus;

public class ThermaGattCallback extends GenericBluetoothGattCallbacks {
    public ThermaGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        String uuidString = descriptor.getCharacteristic().getUuid().toString();
        // Posted whatever the descriptor-write status is; the status travels in the event for
        // listeners to check.
        if ("c5164e64-d7e3-4caf-96ff-2cdfdedba6b6".equals(uuidString)) {
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), 6, status, this.getController(gatt.getDevice())));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String uuidString = characteristic.getUuid().toString();
        switch (uuidString) {
            case "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7":
                EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            case "9e744af0-747a-4539-b65f-e6b9aae53394":
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(gatt.getDevice(), characteristic.getValue()));
                break;
            case "d48193b1-911e-4b27-90d4-395b28244fdf":
                // Only byte 0 is examined: exactly 0x01 counts as on and any other value as off.
                // An empty value throws ArrayIndexOutOfBoundsException.
                boolean isPowerOn = characteristic.getValue()[0] == (byte) 0x01;
                EventBus.getDefault().post(new OledStatusEvent(gatt.getDevice(), isPowerOn));
                break;
            case "7f8fbd65-f026-404f-a786-895b630edfb1":
                // The value must hold at least five bytes. Byte 4 chooses the event: 80 posts a
                // probe reading and 73 a temperature reading, both flagged false; any other byte
                // posts nothing.
                byte readingType = characteristic.getValue()[4];
                switch (readingType) {
                    case 80:
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                    case 73:
                        EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                }
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String uuidString = characteristic.getUuid().toString();
        byte[] values = characteristic.getValue();
        switch (uuidString) {
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(values, gatt.getDevice(), false));
                break;
            case "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7":
                EventBus.getDefault().post(new TemperatureReadingEvent(values, gatt.getDevice(), false));
                break;
            case "48b34b0a-081f-46e7-b973-979908e0f681":
                // Needs at least five bytes. Codes 0 and 2 post only a button event, naming
                // dffa1ad2 or c5164e64 respectively. Codes 1 and 3 post that same button event and
                // then a reading built from this notification's bytes, flagged true. For example,
                // byte 4 equal to 3 yields a ButtonPressedEvent for c5164e64 followed by a
                // TemperatureProbeReadingEvent. Other codes are ignored.
                byte message = values[4];
                switch (message) {
                    case 2:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"));
                        break;
                    case 3:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"));
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(values, gatt.getDevice(), true));
                        break;
                    case 0:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"));
                        break;
                    case 1:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"));
                        EventBus.getDefault().post(new TemperatureReadingEvent(values, gatt.getDevice(), true));
                        break;
                }
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Failed writes stop after the base logging and OTA handling. On success, the written
        // value is posted back as the same event a read of that characteristic would produce.
        if (BluetoothGatt.GATT_SUCCESS != status) {
            return;
        }
        String uuidString = characteristic.getUuid().toString();
        switch (uuidString) {
            case "9e744af0-747a-4539-b65f-e6b9aae53394":
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(gatt.getDevice(), characteristic.getValue()));
                break;
            case "d48193b1-911e-4b27-90d4-395b28244fdf":
                // Same rule as the read path: byte 0 equal to 0x01 means on.
                EventBus.getDefault().post(new OledStatusEvent(gatt.getDevice(), characteristic.getValue()[0] == (byte) 0x01));
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BlueGeckoController controller = this.getController(gatt.getDevice());
        // All three are registered with true, and c5164e64 goes last; its descriptor write
        // triggers the state event in onDescriptorWrite. Super is not called, so the base
        // high-priority request is skipped.
        controller.registerForNotification("48b34b0a-081f-46e7-b973-979908e0f681", true);
        controller.registerForNotification("dffa1ad2-4c57-4bb7-b015-c3a388d98cc7", true);
        controller.registerForNotification("c5164e64-d7e3-4caf-96ff-2cdfdedba6b6", true);
    }
}
