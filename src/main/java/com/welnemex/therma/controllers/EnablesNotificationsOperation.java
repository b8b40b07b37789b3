/*
 * Operation that names the characteristic whose notifications or indications should be enabled on
 * a device. The UUID is stored as a string and parsed each time getCharacteristicUUID is called.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class EnablesNotificationsOperation extends Operation {

    private final String characteristicUUID;
    private final boolean isIndicate;

    EnablesNotificationsOperation(BluetoothDevice device, String characteristicUUID, boolean isIndicate) {
        super(device);

        this.characteristicUUID = characteristicUUID;
        this.isIndicate = isIndicate;
    }

    /**
     * The two-argument form defaults to indication rather than notification.
     */
    EnablesNotificationsOperation(BluetoothDevice device, String characteristicUUID) {
        super(device);

        this.characteristicUUID = characteristicUUID;
        this.isIndicate = true;
    }

    /**
     * Parses on every call, so a malformed string throws IllegalArgumentException here rather than
     * at construction.
     */
    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }

    public boolean isIndicate() {
        return isIndicate;
    }

}
