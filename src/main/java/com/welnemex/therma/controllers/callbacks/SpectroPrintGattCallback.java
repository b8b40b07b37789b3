/*
 * Specializes the spectro callback for a variant in which a spectral scan arrives in two parts. A
 * notification on 80db9d9a is answered by writing one byte to 2857946e. A notification on 2857946e
 * is then posted as one SpectralScanEvent together with the value last stored on 80db9d9a. Read,
 * descriptor-write and MTU handling are inherited unchanged from the parent.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class SpectroPrintGattCallback extends SpectroGattCallback {
    /**
     * The constructor is package-private, so only code in this package can create this callback.
     */
    SpectroPrintGattCallback(BluetoothLeService service, Integer deviceType, String serviceUUID) {
        super(service, deviceType, serviceUUID);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Does not call super, so neither the base log line nor the parent's one-part
        // SpectralScanEvent for 80db9d9a is produced.
        String uuidString = characteristic.getUuid().toString();
        byte[] values = characteristic.getValue();
        switch (uuidString) {
            case "2857946e-162b-4e95-a332-2a3995cbc829":
                UUID serviceUuid = UUID.fromString(this.mServiceUUID);
                // Requires the service UUID given at construction to exist on the device and to
                // contain 80db9d9a; otherwise getService or getCharacteristic returns null.
                BluetoothGattService spectroService = gatt.getService(serviceUuid);
                UUID dataUuid = UUID.fromString("80db9d9a-6db9-43fa-ac23-c38062ef3c9e");
                BluetoothGattCharacteristic dataCharacteristic = spectroService.getCharacteristic(dataUuid);

                // getValue returns the value stored locally from the latest 80db9d9a notification;
                // the device is not read again here.
                byte[] dataValues = dataCharacteristic.getValue();
                SpectralScanEvent spectralScanEvent = new SpectralScanEvent(values, dataValues, gatt.getDevice());
                EventBus.getDefault().post(spectralScanEvent);
                break;
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), uuidString));
                break;
            case "80db9d9a-6db9-43fa-ac23-c38062ef3c9e":
                // Reply with a single zero byte
                this.getController(gatt.getDevice()).write("2857946e-162b-4e95-a332-2a3995cbc829", new byte[]{0}, 0, 1);
                break;
            case "8d6bfa01-c14e-4079-96f5-57a5b136fbdc":
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(gatt.getDevice(), values));
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Replaces the parent's registration without calling super and registers 2857946e first;
        // the other three follow in the parent's order with the same flags.
        BlueGeckoController controller = this.getController(gatt.getDevice());
        controller.registerForNotification("2857946e-162b-4e95-a332-2a3995cbc829", true);
        controller.registerForNotification("8d6bfa01-c14e-4079-96f5-57a5b136fbdc", false);
        controller.registerForNotification("80db9d9a-6db9-43fa-ac23-c38062ef3c9e", true);
        controller.registerForNotification("4229bdb5-8b55-4c6f-9216-d71ab06f246a", true);
    }
}
