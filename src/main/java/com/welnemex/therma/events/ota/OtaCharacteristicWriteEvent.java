package com.welnemex.therma.events.ota;

import android.bluetooth.BluetoothDevice;

/**
 * The result of a write to an OTA control or data characteristic, posted whatever its status.
 * Nothing in the SDK reads its values.
 */
public class OtaCharacteristicWriteEvent {

    /**
     * All arguments are dropped, including status, so failed and successful writes look alike.
     */
    public OtaCharacteristicWriteEvent(String characteristicUUID, byte[] value, int status, BluetoothDevice bluetoothDevice) {
    }
}
