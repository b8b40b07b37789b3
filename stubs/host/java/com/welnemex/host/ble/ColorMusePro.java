/*
 * Stand-in for a ColorMuse Pro (device type 3), part of the simulated instruments (see
 * Instruments): its identity, characteristics and connection-level values. A scan is asked for by
 * a write to SPECTRAL_SCAN and answered by a notification of it
 * (Instruments.senseValues) of what its SpectralSensor reads.
 */
package com.welnemex.host.ble;

import com.google.gson.JsonObject;

import java.util.Map;

final class ColorMusePro extends Instruments.Kind {

    private SpectralSensor sensor;

    ColorMusePro() {
        super(3, "00:A0:50:00:00:30", "ColorMuse Pro", -45, Instruments.COLOR_MUSE_PRO_SERVICE);
    }

    @Override
    protected Map<String, Integer> characteristics() {
        return Instruments.spectralCharacteristics();
    }

    @Override
    protected void setUp(Instruments.Instrument instrument) {
        instrument.setValue(Instruments.FIRMWARE_VERSION, Instruments.ascii("3.01"));
        instrument.setValue(Instruments.BATTERY, Instruments.voltage(type, 4.05));
        instrument.setValue(Instruments.STATUS_CHARGING, Instruments.charging(2));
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
