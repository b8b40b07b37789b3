/*
 * Stand-in for a Spectro Print (device type 4), part of the simulated instruments (see
 * Instruments): its identity, characteristics and connection-level values. A scan is asked for by
 * a one-byte write of the measurement mode to SPECTRAL_SCAN and answered by a notification of it
 * (Instruments.senseValues) of what its SpectralSensor reads.
 */
package com.welnemex.host.ble;

import com.google.gson.JsonObject;

import java.util.Map;

final class SpectroPrint extends Instruments.Kind {

    private SpectralSensor sensor;

    SpectroPrint() {
        super(4, "00:A0:50:00:00:40", "Spectro Print", -70, Instruments.SPECTRO_2_SERVICE);
    }

    @Override
    protected Map<String, Integer> characteristics() {
        Map<String, Integer> characteristics = Instruments.spectralCharacteristics();
        characteristics.put(Instruments.UV_SCAN, Instruments.WRITE | Instruments.NOTIFY | Instruments.INDICATE);
        return characteristics;
    }

    @Override
    protected void setUp(Instruments.Instrument instrument) {
        instrument.setValue(Instruments.FIRMWARE_VERSION, Instruments.ascii("4.10"));
        instrument.setValue(Instruments.BATTERY, Instruments.voltage(type, 3.90));
        instrument.setValue(Instruments.STATUS_CHARGING, Instruments.charging(1));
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
