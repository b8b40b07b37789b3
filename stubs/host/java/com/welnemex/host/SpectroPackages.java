/*
 * Stand-in for the spectral model package service of the SDK's cloud (assets-cdn.example,
 * spectro_one/model_packages/zips/android/<serial>.zip, GET and HEAD with Last-Modified). At start
 * it makes one package per instrument of cloud/spectro/instruments.json: info.json and the .pb
 * models, frozen TensorFlow graphs built with TensorFlow Java that invert the instruments' nominal
 * sensor (dark level and gain, crosstalk between neighbouring bands, the illumination of each
 * measurement mode). The simulated instruments (host.ble.SpectralSensor) read the same file.
 */
package com.welnemex.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SpectroPackages {
    public static final int BANDS = 32;
    /** Measurement mode names (ColorInstrument.MeasurementModes) to their model ids. */
    private static final String[][] MODE_MODELS = {{"FIRST", "mode_m0"}, {"SECOND", "mode_m1"}, {"THIRD", "mode_m2"}};
    private static final String PREFIX = "/spectro_one/model_packages/zips/android/";

    private static JsonObject data;
    private final Map<String, byte[]> packages = new HashMap<>();
    private final String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

    private SpectroPackages() throws IOException {
        for (Map.Entry<String, JsonElement> instrument : data().getAsJsonObject("instruments").entrySet()) {
            packages.put(instrument.getKey(), zip(instrument.getValue().getAsJsonObject()));
        }
    }

    public static void register(CloudServer server) {
        final SpectroPackages spectro;
        try {
            spectro = new SpectroPackages();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.route("assets-cdn.example", PREFIX, spectro::modelPackage);
    }

    /** GET or HEAD <serial>.zip: the instrument's package; 404 for a serial without one. */
    private void modelPackage(HttpExchange exchange) throws IOException {
        final String file = exchange.getRequestURI().getPath().substring(PREFIX.length());
        final byte[] zip = file.endsWith(".zip") ? packages.get(file.substring(0, file.length() - 4)) : null;
        if (zip == null) {
            CloudServer.send(exchange, 404, "application/json", CloudServer.json("message", "no model package " + file));
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        CloudServer.send(exchange, 200, "application/zip", zip);
    }

    /** cloud/spectro/instruments.json: the sensor, tiles, samples, modes and instruments. */
    public static synchronized JsonObject data() {
        if (data == null) {
            try (Reader reader = new InputStreamReader(CloudServer.data("spectro/instruments.json"), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }

    public static double[] values(JsonArray array) {
        final double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    /** The crosstalk matrix: each band keeps 1 - 2c of its light (1 - c at the ends) and passes c to each neighbour. */
    public static double[][] crosstalk() {
        final double c = data().getAsJsonObject("sensor").get("crosstalk").getAsDouble();
        final double[][] m = new double[BANDS][BANDS];
        for (int i = 0; i < BANDS; i++) {
            m[i][i] = 1 - c * ((i > 0 ? 1 : 0) + (i < BANDS - 1 ? 1 : 0));
            if (i > 0) m[i][i - 1] = c;
            if (i < BANDS - 1) m[i][i + 1] = c;
        }
        return m;
    }

    private static byte[] zip(JsonObject instrument) throws IOException {
        final JsonObject sensor = data().getAsJsonObject("sensor");
        final JsonObject info = new JsonObject();
        info.addProperty("batch", instrument.get("batch").getAsString());
        info.addProperty("model", instrument.get("model").getAsString());
        final JsonObject structure = new JsonObject();
        final Map<String, byte[]> models = new HashMap<>();

        // sense values -> signal: the dark level taken off and the gain divided out
        models.put("dark", graph("sense_values", "signal", false, structure, "dark", (tf, x) -> tf.math.mul(
                tf.math.sub(x, tf.constant((float) sensor.get("dark").getAsDouble())),
                tf.constant((float) (1 / sensor.get("gain").getAsDouble())))));
        // signal -> spectrum: the crosstalk undone (C is symmetric, so x · C^-1 is C^-1 applied to x)
        final float[][] unmix = toFloats(invert(crosstalk()));
        final boolean modes = instrument.has("modes") && instrument.get("modes").getAsBoolean();
        models.put("unmix", graph("signal", "spectrum", !modes, structure, "unmix", (tf, x) -> tf.linalg.matMul(x, tf.constant(unmix))));
        final JsonArray order = new JsonArray();
        order.add("dark");
        order.add("unmix");
        if (modes) {
            // spectrum -> reflectance under the LEDs: the mode's illumination divided out
            final JsonObject alternates = new JsonObject();
            for (String[] mode : MODE_MODELS) {
                final double[] gain = values(data().getAsJsonObject("modes").getAsJsonArray(mode[0]));
                final float[] inverse = new float[BANDS];
                for (int i = 0; i < BANDS; i++) inverse[i] = (float) (1 / gain[i]);
                models.put(mode[1], graph("spectrum", "mode_spectrum", true, structure, mode[1], (tf, x) -> tf.math.mul(x, tf.constant(inverse))));
                final JsonArray alternate = order.deepCopy();
                alternate.add(mode[1]);
                alternates.add(mode[0], alternate);
            }
            info.add("alternate_ann_orders", alternates);
            // the default order is the default mode's, the one the calibration sense values are read in
            info.add("ann_order", alternates.get("THIRD"));
        } else {
            info.add("ann_order", order);
        }
        info.add("ann_structure", structure);
        final JsonObject tiles = new JsonObject();
        for (Map.Entry<String, JsonElement> tile : data().getAsJsonObject("tiles").entrySet()) {
            tiles.add(tile.getKey() + "_spectrum", tile.getValue());
        }
        info.add("verification_tile_data", tiles);
        for (Map.Entry<String, JsonElement> tolerance : data().getAsJsonObject("tolerances").entrySet()) {
            info.add(tolerance.getKey(), tolerance.getValue());
        }

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("info.json"));
            out.write(info.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> model : models.entrySet()) {
                out.putNextEntry(new ZipEntry(model.getKey() + ".pb"));
                out.write(model.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private interface Layer {
        Operand<TFloat32> apply(Ops tf, Operand<TFloat32> input);
    }

    /** A frozen graph from a [1, 32] input to a 32-value output, described under id in structure. */
    private static byte[] graph(String input, String output, boolean ledAdjustmentAfter, JsonObject structure, String id, Layer layer) {
        final JsonObject node = new JsonObject();
        node.addProperty("input_node_name", input);
        node.addProperty("output_node_name", output);
        final JsonArray shape = new JsonArray();
        shape.add(1);
        shape.add(BANDS);
        node.add("input_node_shape", shape);
        node.addProperty("output_node_shape", BANDS);
        if (ledAdjustmentAfter) node.addProperty("led_adjustment_after", true);
        structure.add(id, node);
        try (Graph graph = new Graph()) {
            final Ops tf = Ops.create(graph);
            final Operand<TFloat32> x = tf.withName(input).placeholder(TFloat32.class, Placeholder.shape(Shape.of(1, BANDS)));
            tf.withName(output).identity(layer.apply(tf, x));
            return graph.toGraphDef().toByteArray();
        }
    }

    /** Gauss-Jordan inverse of a square matrix. */
    private static double[][] invert(double[][] m) {
        final int n = m.length;
        final double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            final double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            final double p = a[col][col];
            for (int k = 0; k < 2 * n; k++) a[col][k] /= p;
            for (int r = 0; r < n; r++) {
                if (r == col || a[r][col] == 0) continue;
                final double f = a[r][col];
                for (int k = 0; k < 2 * n; k++) a[r][k] -= f * a[col][k];
            }
        }
        final double[][] inverse = new double[n][n];
        for (int i = 0; i < n; i++) System.arraycopy(a[i], n, inverse[i], 0, n);
        return inverse;
    }

    private static float[][] toFloats(double[][] m) {
        final float[][] f = new float[m.length][m[0].length];
        for (int i = 0; i < m.length; i++) for (int j = 0; j < m[i].length; j++) f[i][j] = (float) m[i][j];
        return f;
    }
}
