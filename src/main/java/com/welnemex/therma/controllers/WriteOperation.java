package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Writes bytes to one characteristic of the controller's service; the reply arrives in
 * onCharacteristicWrite.
 */
public class WriteOperation extends Operation {

    private final String characteristicUUID;
    private final byte[] bytes;

    WriteOperation(BluetoothDevice device, String characteristicUUID, byte[] bytes) {
        super(device);
        this.characteristicUUID = characteristicUUID;
        // The array is kept as given, not copied, so changing it after queueing changes what gets
        // written.
        this.bytes = bytes;
    }

    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
