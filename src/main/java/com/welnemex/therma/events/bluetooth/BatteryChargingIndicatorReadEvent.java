package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

/**
 * A device's charging state (characteristic 9e60ce27-9f77-40f8-a916-2c0b5f606a68).
 *
 * Byte format: byte 0 is the state: 0x00 not charging, 0x01 charging, 0x02 on the charger with
 * charging complete. Other values and an empty value read as not charging.
 */
public class BatteryChargingIndicatorReadEvent {

    /**
     * These values match byte 0 of the characteristic value.
     */
    public static final int NOT_CHARGING = 0x00;
    public static final int CHARGING = 0x01;
    public static final int CHARGING_COMPLETE = 0x02;

    private final BluetoothDevice bluetoothDevice;
    private final int state;

    public BatteryChargingIndicatorReadEvent(@Nullable byte[] value, BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // & 0xFF keeps the state unsigned, so 0xFF reads as 255, which neither isCharging nor
        // isChargingComplete matches.
        this.state = value == null || value.length == 0 ? NOT_CHARGING : value[0] & 0xFF;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isCharging() {
        return state == CHARGING;
    }

    public boolean isChargingComplete() {
        return state == CHARGING_COMPLETE;
    }
}
