package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * A device's battery voltage (characteristic 4aecb80d-0f0a-45d4-a2da-4796f114b8d3). The format
 * depends on the device type:
 *
 * - ColorMuse (0) and Therma (1, 16, 17): 1 unsigned byte b, hundredths of a volt above 2 V:
 *   volts = 2.00 + b / 100 (0x00 is 2.00 V, 0xAF is 3.75 V, 0xFF is 4.55 V).
 * - Spectro (2), ColorMuse Pro (3) and Spectro Print (4): an unsigned 16-bit big-endian number of
 *   millivolts: volts = mV / 1000 (0x0F3C is 3.900 V).
 *
 * A value too short for its format reads as 0 V.
 */
public class BatteryVoltageReadEvent {

    private final BluetoothDevice device;
    private final double voltage;

    public BatteryVoltageReadEvent(@Nullable byte[] value, BluetoothDevice device, int deviceType) {
        this.device = device;
        this.voltage = decode(value, deviceType);
    }

    private static double decode(@Nullable byte[] value, int deviceType) {
        switch (deviceType) {
            case BlueGeckoController.Devices.COLOR_MUSE:
            case BlueGeckoController.Devices.THERMA_2:
            case BlueGeckoController.Devices.THERMA_3:
            // THERMA_3_LITE also uses the one-byte format.
            case BlueGeckoController.Devices.THERMA_3_LITE:
                if (value == null || value.length < 1) {
                    return 0;
                }
                // & 0xFF makes 0xAF read as 175, giving 2.00 + 1.75 = 3.75 V rather than a value
                // below 2 V.
                return 2.0d + (value[0] & 0xFF) / 100d;
            // Every other type, including any unknown one, uses the two-byte millivolt format.
            default:
                if (value == null || value.length < 2) {
                    return 0;
                }
                // 0x0F 0x3C gives 15 << 8 | 60 = 3900 mV, or 3.900 V; bytes past the second are
                // ignored.
                return (((value[0] & 0xFF) << 8) | (value[1] & 0xFF)) / 1000d;
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * @return the battery voltage in volts
     */
    public double getVoltage() {
        return voltage;
    }
}
