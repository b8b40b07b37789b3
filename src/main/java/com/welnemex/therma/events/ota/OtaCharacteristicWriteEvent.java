package com.welnemex.therma.events.ota;

import android.bluetooth.BluetoothDevice;

/**
 * The result of a write to an OTA control or data characteristic, posted whatever its status.
 */
public class OtaCharacteristicWriteEvent {

    private final String characteristicUUID;
    private final byte[] value;
    private final int status;
    private final BluetoothDevice bluetoothDevice;

    public OtaCharacteristicWriteEvent(String characteristicUUID, byte[] value, int status, BluetoothDevice bluetoothDevice) {
        this.characteristicUUID = characteristicUUID;
        this.value = value;
        this.status = status;
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * @return the Gatt status of the write (0 is success)
     */
    public int getStatus() {
        return status;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
