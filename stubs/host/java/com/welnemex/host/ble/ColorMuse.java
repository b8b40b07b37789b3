/*
 * Stand-in for a ColorMuse (device type 0), part of the simulated instruments (see Instruments):
 * its identity, characteristics and connection-level values. A scan is asked for by reading
 * COLOR_SCAN; its answer is a tristimulus scan (Instruments.xyz): the three sense counts its sensor
 * gives for the sample under it. The sensor: the sample (Lab, D50 2 degree) lit by the module's LED
 * gives XYZ, which RESPONSE takes to linear channel values (the white tile gives 92, 100, 96); the
 * channels bend as the SDK's non-linearity correction undoes, are scaled so the white tile reads
 * WHITE_SENSE at the factory, and the sensor has drifted since by DRIFT. Its device record
 * (cloud/devices/00A050000010.textproto) holds the counts of its calibration tiles at the factory.
 */
package com.welnemex.host.ble;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

final class ColorMuse extends Instruments.Kind {
    /** The white calibration tile, under the sensor until a "sample" action puts another. */
    static final double[] WHITE_TILE = {95.8, -0.4, 1.9};
    /** The LED's white (Y = 1). */
    static final double[] LIGHT = {0.9620, 1.0, 0.9646};
    /** Channel response to XYZ under the LED, before its scaling to the white tile. */
    private static final double[][] RESPONSE = {{0.92, 0.31, -0.14}, {-0.28, 1.18, 0.09}, {0.04, -0.12, 1.06}};
    static final double[] WHITE_SENSE = {27480, 26810, 24130};
    static final double DRIFT = 1.07;
    private static final double[] D50 = {96.422, 100, 82.521};
    private static final double[][] BRADFORD = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
    private static final double[][] BRADFORD_INVERSE = {{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

    private volatile double[] sample = WHITE_TILE;

    ColorMuse() {
        super(0, "00:A0:50:00:00:10", "ColorMuse", -60, Instruments.COLOR_MUSE_SERVICE);
    }

    @Override
    protected Map<String, Integer> characteristics() {
        Map<String, Integer> characteristics = Instruments.connectionCharacteristics();
        characteristics.put(Instruments.COLOR_SCAN, Instruments.READ);
        return characteristics;
    }

    @Override
    protected void setUp(Instruments.Instrument instrument) {
        instrument.setValue(Instruments.FIRMWARE_VERSION, Instruments.ascii("1.07"));
        instrument.setValue(Instruments.BATTERY, Instruments.voltage(type, 3.75));
        instrument.setValue(Instruments.STATUS_CHARGING, Instruments.charging(1));
    }

    @Override
    protected byte[] onRead(Instruments.Instrument instrument, String uuid) {
        if (!Instruments.COLOR_SCAN.equals(uuid)) {
            return null;
        }
        double[] sense = factorySense(sample);
        return Instruments.xyz(sense[0] * DRIFT, sense[1] * DRIFT, sense[2] * DRIFT);
    }

    /** "sample" puts the colour {"lab": [L, a, b]} (D50, 2 degree) under the sensor. */
    @Override
    protected void onAction(Instruments.Instrument instrument, JsonObject action) {
        if (!"sample".equals(action.get("action").getAsString())) {
            throw new IllegalArgumentException("unknown action " + action);
        }
        JsonArray lab = action.getAsJsonArray("lab");
        sample = new double[]{lab.get(0).getAsDouble(), lab.get(1).getAsDouble(), lab.get(2).getAsDouble()};
    }

    /** The counts the sensor gave at the factory for a colour (Lab, D50 2 degree). */
    static double[] factorySense(double[] lab) {
        double[] linear = multiply(RESPONSE, underLight(lab));
        double[] white = multiply(RESPONSE, underLight(WHITE_TILE));
        double[] c = {linear[0] * 92 / white[0], linear[1] * 100 / white[1], linear[2] * 96 / white[2]};
        // the channels' bend: c0 = y0 - 0.0015 y0^2 + 0.0007 y0 y1, c2 = y2 - 0.0016 y2^2 + 0.0012 y1 y0
        double y1 = c[1];
        double y0 = solve(-0.0015, 1 + 0.0007 * y1, -c[0]);
        double y2 = solve(-0.0016, 1, 0.0012 * y1 * y0 - c[2]);
        return new double[]{y0 * WHITE_SENSE[0] / 100, y1 * WHITE_SENSE[1] / 100, y2 * WHITE_SENSE[2] / 100};
    }

    /** The XYZ of a Lab (D50, 2 degree) lit by the LED (Bradford adaptation). */
    private static double[] underLight(double[] lab) {
        double fy = (lab[0] + 16) / 116;
        double[] f = {fy + lab[1] / 500, fy, fy - lab[2] / 200};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            double t = f[i] * f[i] * f[i] > 216.0 / 24389 ? f[i] * f[i] * f[i] : (116 * f[i] - 16) * 27 / 24389;
            xyz[i] = t * D50[i];
        }
        double[] from = multiply(BRADFORD, new double[]{D50[0] / 100, 1, D50[2] / 100});
        double[] to = multiply(BRADFORD, LIGHT);
        double[] cone = multiply(BRADFORD, xyz);
        for (int i = 0; i < 3; i++) {
            cone[i] *= to[i] / from[i];
        }
        return multiply(BRADFORD_INVERSE, cone);
    }

    /** The root of a x^2 + b x + c nearest zero (the one of the sensor's range). */
    private static double solve(double a, double b, double c) {
        return (-b + Math.sqrt(b * b - 4 * a * c)) / (2 * a);
    }

    private static double[] multiply(double[][] m, double[] v) {
        double[] out = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < v.length; j++) {
                out[i] += m[i][j] * v[j];
            }
        }
        return out;
    }
}
