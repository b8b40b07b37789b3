package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Reads one characteristic of the controller's service; the reply arrives in
 * onCharacteristicRead.
 */
public class ReadOperation extends Operation {

    private final String characteristicUUID;

    ReadOperation(BluetoothDevice device, String characteristicUUID) {
        super(device);
        this.characteristicUUID = characteristicUUID;
    }

    public UUID getCharacteristicUUID() {
        // Parsed on every call, so a malformed string throws IllegalArgumentException here rather
        // than at construction.
        return UUID.fromString(characteristicUUID);
    }
}
