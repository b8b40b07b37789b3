/*
 * Stand-in for a spectral instrument, part of the simulated instruments (see Instruments): a
 * Spectro (device type 2), a ColorMuse Pro (type 3) or a Spectro Print (type 4), each with its
 * identity, characteristics and connection-level values. A scan is asked for by a write to
 * SPECTRAL_SCAN (on a Spectro Print, a one-byte write of the measurement mode) and answered by a
 * notification of it (Instruments.senseValues) of what its SpectralSensor reads.
 */
package com.welnemex.host.ble;

import com.google.gson.JsonObject;

import java.util.Map;

final class Spectral extends Instruments.Kind {
    private final String firmware;
    private final double volts;
    private final int charging;
    /** Whether it has the UV_SCAN characteristic (the Spectro Print). */
    private final boolean uvScan;
    private SpectralSensor sensor;

    Spectral(int type, String address, String name, int rssi, String serviceUuid, String firmware, double volts, int charging, boolean uvScan) {
        super(type, address, name, rssi, serviceUuid);
        this.firmware = firmware;
        this.volts = volts;
        this.charging = charging;
        this.uvScan = uvScan;
    }

    @Override
    protected Map<String, Integer> characteristics() {
        Map<String, Integer> characteristics = Instruments.spectralCharacteristics();
        if (uvScan) {
            characteristics.put(Instruments.UV_SCAN, Instruments.WRITE | Instruments.NOTIFY | Instruments.INDICATE);
        }
        return characteristics;
    }

    @Override
    protected void setUp(Instruments.Instrument instrument) {
        instrument.setValue(Instruments.FIRMWARE_VERSION, Instruments.ascii(firmware));
        instrument.setValue(Instruments.BATTERY, Instruments.voltage(type, volts));
        instrument.setValue(Instruments.STATUS_CHARGING, Instruments.charging(charging));
        sensor = new SpectralSensor(instrument);
    }

    @Override
    protected byte[] onRead(Instruments.Instrument instrument, String uuid) {
        return sensor.onRead(uuid);
    }

    @Override
    protected void onWrite(Instruments.Instrument instrument, String uuid, byte[] value) {
        sensor.onWrite(instrument, uuid, value);
    }

    @Override
    protected void onAction(Instruments.Instrument instrument, JsonObject action) {
        sensor.onAction(action);
    }
}
