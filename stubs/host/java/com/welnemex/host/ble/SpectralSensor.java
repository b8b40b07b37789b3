/*
 * Stand-in for the optics of the simulated spectral instruments (types 2, 3, 4): what the sensor of
 * one instrument reads from the sample under it, its scan counts and its stored calibration sense
 * values, from cloud/spectro/instruments.json (the file the model packages are made from). Each
 * band's light is the sample's reflectance times the instrument's own LED drift (and, on an
 * instrument with modes, the mode's illumination); the sensor passes part of it to the
 * neighbouring bands, and reads dark + gain times what it gets.
 */
package com.welnemex.host.ble;

import com.google.gson.JsonObject;
import com.welnemex.host.SpectroPackages;

final class SpectralSensor {
    /** The measurement mode of a scan request's byte (ColorInstrument.MeasurementModes order). */
    private static final String[] MODES = {"FIRST", "SECOND", "THIRD"};

    private final double[] drift;
    private final boolean modes;
    private long lifetime;
    private long lastCalibrated;
    private double[] sample;

    SpectralSensor(Instruments.Instrument instrument) {
        final JsonObject entry = SpectroPackages.data().getAsJsonObject("instruments").getAsJsonObject(instrument.serial());
        drift = SpectroPackages.values(entry.getAsJsonArray("drift"));
        modes = entry.has("modes") && entry.get("modes").getAsBoolean();
        lifetime = entry.get("lifetime").getAsLong();
        lastCalibrated = entry.get("last_calibrated").getAsLong();
        sample = spectrum("white");
        // calibrated at the factory on its white tile, in the default mode
        instrument.setValue(Instruments.CALIBRATION_SENSE_VALUES, Instruments.senseValues(read(sample, modes ? "THIRD" : null)));
    }

    /** The reflectance of a tile (white, green, blue) or a sample of the data file. */
    static double[] spectrum(String name) {
        final JsonObject data = SpectroPackages.data();
        final JsonObject source = data.getAsJsonObject("tiles").has(name) ? data.getAsJsonObject("tiles") : data.getAsJsonObject("samples");
        if (!source.has(name)) {
            throw new IllegalArgumentException("no tile or sample " + name);
        }
        return SpectroPackages.values(source.getAsJsonArray(name));
    }

    /** The sense values of a reflectance in a mode (null on an instrument without modes). */
    private float[] read(double[] reflectance, String mode) {
        final JsonObject sensor = SpectroPackages.data().getAsJsonObject("sensor");
        final double[] gain = mode == null ? null : SpectroPackages.values(SpectroPackages.data().getAsJsonObject("modes").getAsJsonArray(mode));
        final double[][] crosstalk = SpectroPackages.crosstalk();
        final double[] light = new double[reflectance.length];
        for (int i = 0; i < light.length; i++) {
            light[i] = reflectance[i] * drift[i] * (gain == null ? 1 : gain[i]);
        }
        final float[] sense = new float[light.length];
        for (int i = 0; i < sense.length; i++) {
            double received = 0;
            for (int j = 0; j < light.length; j++) {
                received += crosstalk[i][j] * light[j];
            }
            sense[i] = (float) (sensor.get("dark").getAsDouble() + sensor.get("gain").getAsDouble() * received);
        }
        return sense;
    }

    byte[] onRead(String uuid) {
        return Instruments.SPECTRO_SCAN_COUNTS.equals(uuid) ? Instruments.scanCounts(lifetime, lastCalibrated) : null;
    }

    /** A scan request is answered with the scan; new calibration sense values mark a calibration. */
    void onWrite(Instruments.Instrument instrument, String uuid, byte[] value) {
        if (Instruments.SPECTRAL_SCAN.equals(uuid)) {
            final String mode = modes ? MODES[value[0]] : null;
            lifetime++;
            instrument.notify(Instruments.SPECTRAL_SCAN, Instruments.senseValues(read(sample, mode)));
        } else if (Instruments.CALIBRATION_SENSE_VALUES.equals(uuid)) {
            lastCalibrated = lifetime;
        }
    }

    /** "sample" puts a tile or sample under the sensor; "scans" counts scans taken elsewhere. */
    void onAction(JsonObject action) {
        switch (action.get("action").getAsString()) {
            case "sample":
                sample = spectrum(action.get("sample").getAsString());
                break;
            case "scans":
                lifetime += action.get("count").getAsLong();
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }
}
