/*
 * Tests the type 0 tristimulus instrument: connecting, calibrating on the white tile through
 * requestCalibrationScan and setCalibration, and scanning, with the simulated instrument set to a
 * Lab colour before each scan. Readings are checked as the sample's Lab plus BIAS, so the
 * adjustment from the serial's calibration record shows up as a fixed offset. The recompute call
 * takes a serial and raw counts, and must give the same colours a scan gave. The tile counts
 * stored in a record must read back the record's reference colours, with the records parsed from
 * the CloudServer's textproto data into protobuf messages.
 */
package com.welnemex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.TextFormat;
import com.welnemex.bluetooth.InternalChromaDeviceMessage;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;
import com.welnemex.example.Host;
import com.welnemex.host.CloudServer;
import com.welnemex.host.ble.Instruments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The tristimulus instrument (type 0, a ColorMuse) through the Colorimeter module, the recompute
 * of VariableColor, and the rules of its reading: the calibration tiles' counts read back their
 * reference colours, corrected by the batch's adjustment method.
 */
@RunWith(RobolectricTestRunner.class)
public class TristimulusTest {
    /**
     * Serial whose stored record these tests read; recompute calls pass it together with raw
     * counts from the connected instrument.
     */
    private static final String SERIAL = "00A050000010";
    /** The 2 degree outputs' biases of the adjustment network in SERIAL's record. */
    private static final double[] BIAS = {0.12, -0.08, 0.15};
    /**
     * Lab shown to the instrument for the white tile calibration; GREEN below is a sample read
     * after it.
     */
    private static final double[] WHITE = {95.8, -0.4, 1.9};
    private static final double[] GREEN = {52.3, -42.6, 31.7};

    private Host host;

    @Before
    public void setUp() {
        host = new Host(line -> { });
        Instruments.install();
        assertNotNull(host.start().get("resolve"));
    }

    /** The link layer outlives a test: a link left up is in the way of the next test's. */
    @After
    public void tearDown() {
        // Sends the disconnect only when a link is up.
        if (Instruments.get(0).isConnected()) {
            call("Colorimeter.disconnect", "[]");
        }
    }

    private JsonObject call(String method, String args) {
        // Every call waits up to 30 seconds and must get an answer.
        JsonObject answer = host.call(method, args, 30000);
        assertNotNull(method + " answers", answer);
        return answer;
    }

    private JsonObject resolved(String method, String args) {
        JsonObject answer = call(method, args);
        assertTrue(method + ": " + answer, answer.has("resolve"));
        return answer.getAsJsonObject("resolve");
    }

    private void connect() {
        assertNotNull("didPeripheralConnect", host.connect(Instruments.get(0).address()));
    }

    private static void sample(double[] lab) {
        // Sets the instrument's sample to a Lab triple, with the numbers written in Java's default
        // double format.
        Instruments.act(JsonParser.parseString("{\"type\": 0, \"action\": \"sample\", \"lab\": [" + lab[0] + "," + lab[1] + "," + lab[2] + "]}").getAsJsonObject());
    }

    /** Connects and calibrates on the white tile. */
    private void calibrate() {
        connect();
        sample(WHITE);
        JsonObject scan = resolved("Colorimeter.requestCalibrationScan", "[]");
        // A successful setCalibration resolves with JSON null.
        assertEquals(JsonParser.parseString("null"), call("Colorimeter.setCalibration", "[[" + scan + "]]").get("resolve"));
    }

    private JsonObject recompute(String serial, JsonArray raw) {
        // The model is fixed at 1.2, and raw is pasted in as raw_colors.
        return call("VariableColor.recompute", "[{\"serial\": \"" + serial + "\", \"model\": \"1.2\", \"raw_colors\": " + raw + "}]");
    }

    private static void assertLab(double[] expected, JsonObject lab, double tolerance) {
        assertEquals(lab.toString(), expected[0], lab.get("L").getAsDouble(), tolerance);
        assertEquals(lab.toString(), expected[1], lab.get("a").getAsDouble(), tolerance);
        assertEquals(lab.toString(), expected[2], lab.get("b").getAsDouble(), tolerance);
    }

    private static double[] plus(double[] lab, double[] offset) {
        // Adds component by component; for example, GREEN plus BIAS is {52.42, -42.68, 31.85}.
        return new double[]{lab[0] + offset[0], lab[1] + offset[1], lab[2] + offset[2]};
    }

    private static InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration record(String serial) throws IOException {
        InternalChromaDeviceMessage.ChromaDevice.Builder device = InternalChromaDeviceMessage.ChromaDevice.newBuilder();
        // Reads devices/<serial>.textproto as UTF-8, and TextFormat.merge fills the builder from
        // it.
        try (Reader reader = new InputStreamReader(CloudServer.data("devices/" + serial + ".textproto"), StandardCharsets.UTF_8)) {
            TextFormat.merge(reader, device);
        }
        // Only the record's first calibration is used.
        return device.getCalibrations(0);
    }

    private static JsonArray counts(JsonElement tile) {
        JsonObject o = tile.getAsJsonObject();
        JsonArray raw = new JsonArray();
        // The counts are taken in red, green, blue order, the order the raw_colors input uses.
        raw.add(o.get("redSense"));
        raw.add(o.get("greenSense"));
        raw.add(o.get("blueSense"));
        return raw;
    }

    @Test
    public void colorScanNeedsCalibrationThenReadsTheSample() {
        connect();
        assertEquals(false, call("Colorimeter.checkIsCalibrated", "[]").get("resolve").getAsBoolean());
        // Before any calibration a color scan is rejected with code 9008.
        assertEquals("9008", call("Colorimeter.requestColorScan", "[{}]").getAsJsonObject("reject").get("code").getAsString());

        sample(WHITE);
        JsonObject calibration = resolved("Colorimeter.requestCalibrationScan", "[]");
        assertTrue(call("Colorimeter.setCalibration", "[[" + calibration + "]]").has("resolve"));
        assertEquals(true, call("Colorimeter.checkIsCalibrated", "[]").get("resolve").getAsBoolean());

        sample(GREEN);
        JsonObject scan = resolved("Colorimeter.requestColorScan", "[{}]");
        // The green sample reads as GREEN plus BIAS within 0.1.
        assertLab(plus(GREEN, BIAS), scan.getAsJsonObject("adjusted_lab"), 0.1);
        // the 10 degree Lab is the network's outputs 3-5: b = -0.006 a + 0.972 b + 0.21
        assertEquals(-0.006 * GREEN[1] + 0.972 * GREEN[2] + 0.21, scan.getAsJsonObject("adjusted_lab_10_degree").get("b").getAsDouble(), 0.1);
        JsonArray batched = scan.getAsJsonArray("batched_labs");
        // There are three batched Labs, and the first equals adjusted_lab.
        assertEquals(3, batched.size());
        assertEquals(scan.getAsJsonObject("adjusted_lab"), batched.get(0).getAsJsonObject().getAsJsonObject("lab"));

        // This instrument also rejects measurement_mode FIRST, with code 9030.
        assertEquals("9030", call("Colorimeter.requestColorScan", "[{\"measurement_mode\": \"FIRST\"}]").getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void calibrationOffTheWhiteTileIsRefused() {
        connect();
        // A sample with L 8 is far darker than the white tile.
        sample(new double[]{8, 0, 0});
        JsonObject dark = resolved("Colorimeter.requestCalibrationScan", "[]");
        assertEquals("9009", call("Colorimeter.setCalibration", "[[" + dark + "]]").getAsJsonObject("reject").get("code").getAsString());
        // After the refusal the instrument stays uncalibrated.
        assertEquals(false, call("Colorimeter.checkIsCalibrated", "[]").get("resolve").getAsBoolean());
    }

    @Test
    public void recomputeGivesTheColourTheScanGave() {
        calibrate();
        sample(new double[]{62.5, 33.9, 58.4});
        JsonObject scan = resolved("Colorimeter.requestColorScan", "[{}]");
        // The scan's own raw_color is sent back with SERIAL.
        JsonObject recomputed = recompute(SERIAL, scan.getAsJsonArray("raw_color")).getAsJsonObject("resolve");
        // The colours must be equal as JSON values, with no tolerance.
        assertEquals(scan.get("adjusted_lab"), recomputed.get("adjusted_lab"));
        assertEquals(scan.get("adjusted_lab_10_degree"), recomputed.get("adjusted_lab_10_degree"));
        assertEquals(scan.get("batched_labs"), recomputed.get("batched_labs"));
    }

    @Test
    public void recomputeForAnUnknownSerialRejects() {
        JsonArray raw = JsonParser.parseString("[1000, 1000, 1000]").getAsJsonArray();
        // A serial with no record rejects with 9012; no instrument has to be connected for this.
        assertEquals("9012", recompute("00A050000099", raw).getAsJsonObject("reject").get("code").getAsString());
    }

    @Test
    public void eachFitTileReadsBackItsReference() throws IOException {
        InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration = record(SERIAL);
        // The tile counts come from the record's data JSON, and the reference colours from the
        // xyz_d50 list of its reference set.
        JsonArray tiles = JsonParser.parseString(calibration.getDataJson()).getAsJsonArray();
        JsonArray references = JsonParser.parseString(calibration.getCalColorSetReferenceDataJson()).getAsJsonObject().getAsJsonArray("xyz_d50");
        // The first 19 tiles are checked against the first 19 references.
        for (int i = 0; i < 19; i++) {
            JsonArray xyz = references.get(i).getAsJsonArray();
            // Each reference XYZ is turned into a D50, two degree Lab.
            LabColor reference = new XYZ(xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble(), Illuminants.D50, Observer.TWO_DEGREE).toLab();
            JsonObject reading = recompute(SERIAL, counts(tiles.get(i))).getAsJsonObject("resolve");
            // Each reading must equal its reference plus BIAS within 0.1.
            assertLab(plus(new double[]{reference.getL(), reference.getA(), reference.getB()}, BIAS), reading.getAsJsonObject("adjusted_lab"), 0.1);
        }
    }

    @Test
    public void lookupTableAdjustsByTheNearestTileWhateverTheUnitsCounts() throws IOException {
        // this unit's counts are all 0.93 of the first one's: normalised on its white tile, they
        // read the same colours; the table's green item then corrects the green tile
        JsonArray tiles = JsonParser.parseString(record("00A050000020").getDataJson()).getAsJsonArray();
        // Tile 3's counts of the second unit are recomputed under its own serial.
        JsonObject reading = recompute("00A050000020", counts(tiles.get(3))).getAsJsonObject("resolve");
        // Both observers' Labs are checked against fixed values within 0.1.
        assertLab(new double[]{52.8, -43.5, 31.1}, reading.getAsJsonObject("adjusted_lab"), 0.1);
        assertLab(new double[]{52.9, -44.9, 30.6}, reading.getAsJsonObject("adjusted_lab_10_degree"), 0.1);
    }
}
