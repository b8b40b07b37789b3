/*
 * Runs the simulated spectral instruments through the Colorimeter host calls. Each test installs
 * the simulated instruments, starts the SDK through the Host and connects an instrument by its
 * address. It then changes what the instrument sees with Instruments.act before asking for scans
 * or calibration. A scan passes when its D50 Lab lies within a DeltaE2000 of 0.3 of the Lab
 * computed from the sample's own reflectance in the package data. Two tests go below the host
 * calls: one serves a model package zip through Retrofit, with an OkHttp interceptor in place of
 * the network, and one writes two TensorFlow graphs and chains them with VTensorFlow.runInference.
 */
package com.welnemex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.example.Host;
import com.welnemex.host.SpectroPackages;
import com.welnemex.host.ble.Instruments;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileException;
import com.welnemex.util.zip.ZipFileNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The spectral instruments (types 2, 3, 4) through the Colorimeter module: connection with the
 * model package and scan counts, scans turned into spectra by the models, calibration on the
 * white, green and blue tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class SpectralTest {
    private Host host;

    @Before
    public void setUp() {
        // The host's lines are printed, which shows the whole exchange when a test fails.
        host = new Host(System.out::println);
        // The simulated instruments are installed before the start call, and the start must
        // resolve before any test goes on.
        Instruments.install();
        assertNotNull(host.start().get("resolve"));
    }

    @After
    public void tearDown() {
        // a connected instrument listens to the process-wide EventBus until it disconnects
        host.call("Colorimeter.disconnect", new JsonArray(), 10000);
    }

    private JsonObject connect(int type) {
        // Connects by the simulated instrument's address, and fails when no didPeripheralConnect
        // line arrives.
        JsonObject connected = host.connect(Instruments.get(type).address());
        assertNotNull("didPeripheralConnect", connected);
        // The event's data holds the instrument's details, such as its scan counts.
        return connected.getAsJsonObject("data");
    }

    private JsonObject call(String method, String args) {
        // Every Colorimeter call waits up to 30 seconds.
        JsonObject answer = host.call("Colorimeter." + method, args, 30000);
        assertNotNull(method + " answers", answer);
        return answer;
    }

    /** Puts a tile or sample under the instrument and scans it (in a mode, when given). */
    private JsonObject scan(int type, String sample, String mode) {
        // The simulated instrument is told what it is looking at before the scan is requested.
        act(type, "sample", "\"sample\": \"" + sample + "\"");
        // With no mode the argument is an empty options object; with a mode, the mode is passed as
        // measurement_mode.
        JsonObject answer = call("requestColorScan", mode == null ? "[{}]" : "[{\"measurement_mode\": \"" + mode + "\"}]");
        assertNotNull(sample + " scan resolves: " + answer, answer.get("resolve"));
        return answer.getAsJsonObject("resolve");
    }

    private JsonObject calibrationScan(int type, String tile) {
        act(type, "sample", "\"sample\": \"" + tile + "\"");
        // requestCalibrationScan takes no arguments; the tile set just before it decides what the
        // scan sees.
        JsonObject answer = call("requestCalibrationScan", "[]");
        assertNotNull(tile + " calibration scan resolves: " + answer, answer.get("resolve"));
        return answer.getAsJsonObject("resolve");
    }

    private static void act(int type, String action, String fields) {
        // The fields text is pasted into the JSON as it stands, so it must already be valid JSON
        // members; nothing in the sample names is escaped.
        Instruments.act(JsonParser.parseString("{\"type\": " + type + ", \"action\": \"" + action + "\", " + fields + "}").getAsJsonObject());
    }

    /**
     * Sends all scans as one list inside the argument array, which gives the form [[scan, scan,
     * ...]].
     */
    private JsonObject setCalibration(JsonObject... scans) {
        JsonArray list = new JsonArray();
        for (JsonObject scan : scans) list.add(scan);
        JsonArray args = new JsonArray();
        args.add(list);
        JsonObject answer = host.call("Colorimeter.setCalibration", args, 30000);
        assertNotNull(answer);
        return answer;
    }

    /** The scan's D50 2 degree Lab is the sample's own, from its reflectance. */
    private static void assertMatches(String sample, JsonObject scan) {
        assertMatches(sample, scan, Observer.TWO_DEGREE);
    }

    /** The scan's D50 Lab for the observer (adjusted_lab or adjusted_lab_10_degree) is the sample's own. */
    private static void assertMatches(String sample, JsonObject scan, Observer observer) {
        // A name found among the tiles is read from there; any other name is looked up among the
        // samples.
        String source = SpectroPackages.data().getAsJsonObject("tiles").has(sample) ? "tiles" : "samples";
        // The expected colour comes from the reflectance values in the package data, converted to
        // Lab under D50 for the same observer as the scan.
        LabColor expected = new SpectralCurve(SpectroPackages.values(SpectroPackages.data().getAsJsonObject(source).getAsJsonArray(sample)), 400, 10)
                .toLab(Illuminants.D50, observer);
        // The ten degree Lab is read from adjusted_lab_10_degree and the two degree one from
        // adjusted_lab.
        JsonObject lab = scan.getAsJsonObject(observer == Observer.TEN_DEGREE ? "adjusted_lab_10_degree" : "adjusted_lab");
        LabColor measured = new Lab(lab.get("L").getAsDouble(), lab.get("a").getAsDouble(), lab.get("b").getAsDouble(), Illuminants.D50, observer);
        double deltaE = expected.compare(ColorDelta.Types.DeltaE2000, measured);
        // The scan passes when its DeltaE2000 to the expected colour is under 0.3; on failure the
        // message prints the actual distance.
        assertTrue(sample + " scan is off by " + deltaE, deltaE < 0.3);
    }

    private static String code(JsonObject answer) {
        assertNotNull("rejects: " + answer, answer.get("reject"));
        return answer.getAsJsonObject("reject").get("code").getAsString();
    }

    /** A zip whose entries each hold their own name; a name ending in / is a folder. */
    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ZipOutputStream stores entries deflated by default, which the damaged-entry test depends
        // on.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries get no data, and a file entry's content is its own name, so an
                // extracted file can be checked by reading it back.
                if (!name.endsWith("/")) out.write(name.getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    interface ModelPackage {
        @GET("package.zip")
        Call<ResponseBody> get();
    }

    /** A model package download answered with the zip, without the network. */
    private ZipFileDownloadTask download(File dir, byte[] zip) {
        // Every request gets a 200 answer whose body is the zip, so Retrofit never opens a
        // connection.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new okhttp3.Response.Builder().request(chain.request())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(MediaType.get("application/zip"), zip)).build()).build();
        Call<ResponseBody> call = new Retrofit.Builder().baseUrl("https://assets-cdn.example/").client(client).build().create(ModelPackage.class).get();
        // ZipFileNode.all(dir) gives the folder that the entries end up in, as the read of
        // dir/nets/a.pb below shows.
        return new ZipFileDownloadTask(host.application, call, ZipFileNode.all(dir), null);
    }

    @Test
    public void aModelPackageExtractsEntriesInFoldersAndFailsOnADamagedEntry() throws IOException {
        File dir = new File(host.application.getFilesDir(), "models");
        // mkdirs must create the folder here, so a folder that already exists fails the test.
        assertTrue(dir.mkdirs());
        // The folder entry comes first, then the file inside it.
        download(dir, zip("nets/", "nets/a.pb")).download();
        assertEquals("nets/a.pb", new String(Files.readAllBytes(new File(dir, "nets/a.pb").toPath()), UTF_8));

        byte[] damaged = zip("info.json");
        // the entry's deflated data begins with a block of the reserved type
        damaged[30 + (damaged[26] & 0xff) + (damaged[28] & 0xff)] = (byte) 0xFF;
        try {
            download(dir, damaged).download();
            fail("a damaged entry is left out and the download succeeds");
        } catch (IOException e) {
            // The download throws the shared DECOMPRESSION_ERROR instance itself, and assertEquals
            // compares it by equals.
            assertEquals(ZipFileException.DECOMPRESSION_ERROR, e);
        }
    }

    @Test
    public void spectroConnectsScansAndCalibratesOnThreeTiles() {
        JsonObject info = connect(2);
        // The simulated type 2 reports 5400 scans in all and 4500 at its last calibration.
        assertEquals(5400, info.get("scan_count").getAsInt());
        assertEquals(4500, info.get("last_cal_scan_count").getAsInt());
        assertMatches("brick", scan(2, "brick", null));
        // Unlike the modeless scan above, a scan asking for measurement_mode FIRST is rejected on
        // this instrument with code 9030.
        assertEquals("9030", code(call("requestColorScan", "[{\"measurement_mode\": \"FIRST\"}]")));

        // a scan nobody asked for (the button, or after an error) goes to no one
        assertTrue(Instruments.get(2).notify(Instruments.SPECTRAL_SCAN, Instruments.get(2).characteristic(Instruments.CALIBRATION_SENSE_VALUES).getValue()));
        // Gives the stray scan time to be handled, so the calibration scans below show that it
        // answered none of them.
        host.idle(1000);

        JsonObject white = calibrationScan(2, "white");
        JsonObject green = calibrationScan(2, "green");
        JsonObject blue = calibrationScan(2, "blue");
        // White, green and blue in that order resolve.
        assertNotNull(setCalibration(white, green, blue).get("resolve"));
        // Each wrong list fails on one slot: green in the white slot rejects with 9009, blue in
        // the green slot with 9021, and green in the blue slot with 9022.
        assertEquals("9009", code(setCalibration(green, green, blue)));
        assertEquals("9021", code(setCalibration(white, blue, blue)));
        assertEquals("9022", code(setCalibration(white, green, green)));
    }

    @Test
    public void aModelChainWhoseLaterModelGivesMoreValuesReturnsThemAll() throws IOException {
        // [x] -> [x], then [x] -> [x, 2x]
        JsonObject structure = JsonParser.parseString("{\"first\": {\"input_node_name\": \"in\", \"output_node_name\": \"out\", \"output_node_shape\": 2, \"input_node_shape\": [1, 2]},"
                + " \"second\": {\"input_node_name\": \"in\", \"output_node_name\": \"out\", \"output_node_shape\": 4, \"input_node_shape\": [1, 2]}}").getAsJsonObject();
        // The graphs are written where VTensorFlow keeps the models for the chain name, which
        // runInference is given below.
        File dir = VTensorFlow.getModelsDir(host.application, "chain");
        // A folder already left in place is accepted as well.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        for (String name : new String[]{"first", "second"}) {
            try (Graph graph = new Graph(); OutputStream out = new FileOutputStream(new File(dir, name))) {
                Ops tf = Ops.create(graph);
                // The placeholder is named in and shaped [1, 2], matching input_node_name and
                // input_node_shape.
                Operand<TFloat32> x = tf.withName("in").placeholder(TFloat32.class, Placeholder.shape(Shape.of(1, 2)));
                // The first graph passes x through unchanged; the second joins x and 2x along axis
                // 1, giving a [1, 4] output named out.
                tf.withName("out").identity(name.equals("first") ? x : tf.concat(Arrays.asList(x, tf.math.mul(x, tf.constant(2f))), tf.constant(1)));
                out.write(graph.toGraphDef().toByteArray());
            }
        }
        // The input {1, 3} leaves the first model as [1, 3], the second turns it into [1, 3, 2,
        // 6], and all four values are returned.
        float[] output = VTensorFlow.runInference(host.application, "chain", Arrays.asList(
                new VTensorFlow.ModelInfo("first", structure.getAsJsonObject("first")),
                new VTensorFlow.ModelInfo("second", structure.getAsJsonObject("second"))), new float[]{1, 3}, null, 0);
        assertArrayEquals(new float[]{1, 3, 2, 6}, output, 1e-6f);
    }

    @Test
    public void colorMuseProCalibratesOnTheWhiteTileAlone() {
        connect(3);
        JsonObject brick = scan(3, "brick", null);
        assertMatches("brick", brick);
        // This instrument's scan must match the brick for both observers.
        assertMatches("brick", brick, Observer.TEN_DEGREE);
        // A list holding only the white tile's scan is enough for setCalibration to resolve.
        assertNotNull(setCalibration(calibrationScan(3, "white")).get("resolve"));
    }

    @Test
    public void spectroPrintScansInEachModeAndFollowsItsScanCounts() {
        // scans taken with another phone leave it more than 1000 scans past its calibration
        act(4, "scans", "\"count\": 1200");
        // The scan count is set before connecting, so the instrument already carries it when it
        // connects.
        connect(4);
        // With that many scans since its calibration the instrument reports itself uncalibrated.
        assertEquals(false, call("checkIsCalibrated", "[]").get("resolve").getAsBoolean());
        for (String mode : new String[]{"FIRST", "SECOND", "THIRD"}) {
            // Each of the three measurement modes must read the brick within tolerance.
            assertMatches("brick", scan(4, "brick", mode));
        }
        JsonObject white = calibrationScan(4, "white");
        JsonObject green = calibrationScan(4, "green");
        JsonObject blue = calibrationScan(4, "blue");
        // a white scan that names no measurement mode fails the calibration
        JsonObject modeless = white.deepCopy();
        // The regex removes everything from the first $$ to the end of batch.
        modeless.addProperty("batch", white.get("batch").getAsString().replaceFirst("\\$\\$.*", ""));
        assertEquals("9009", code(setCalibration(modeless, green, blue)));
        assertNotNull(setCalibration(white, green, blue).get("resolve"));
        // After the accepted calibration checkIsCalibrated turns true.
        assertEquals(true, call("checkIsCalibrated", "[]").get("resolve").getAsBoolean());
    }
}
