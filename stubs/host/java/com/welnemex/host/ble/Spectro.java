/*
 * Stand-in for a Spectro (device type 2), part of the simulated instruments (see Instruments):
 * its identity, characteristics and connection-level values. A scan is asked for by a write to
 * SPECTRAL_SCAN and answered by a notification of it
 * (Instruments.senseValues) of what its SpectralSensor reads.
 */
package com.welnemex.host.ble;

import com.google.gson.JsonObject;

import java.util.Map;

final class Spectro extends Instruments.Kind {

    private SpectralSensor sensor;

    Spectro() {
        super(2, "00:A0:50:00:00:20", "Spectro", -52, Instruments.SPECTRO_SERVICE);
    }

    @Override
    protected Map<String, Integer> characteristics() {
        return Instruments.spectralCharacteristics();
    }

    @Override
    protected void setUp(Instruments.Instrument instrument) {
        instrument.setValue(Instruments.FIRMWARE_VERSION, Instruments.ascii("2.03"));
        instrument.setValue(Instruments.BATTERY, Instruments.voltage(type, 3.94));
        instrument.setValue(Instruments.STATUS_CHARGING, Instruments.charging(0));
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
