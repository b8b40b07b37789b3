/*
 * Checks the colour maths against fixed expected numbers. A flat reflectance curve is integrated
 * under every illuminant and observer pair, and DeltaE 2000 is compared with tabulated pairs in
 * both argument orders. Each difference type is tried on one lightness-only pair and one hue-only
 * pair. Chromatic adaptation is checked by round trips through every illuminant and by sRGB red
 * and white. A scan map built with Gson is parsed by ColorScan.create, read back, then serialised
 * and parsed again so the two maps can be compared.
 */
package com.welnemex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.RGB;
import com.welnemex.color.SpectralCurve;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.search.OfflineBatchedLabColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The colour rules the colour jobs rest on: spectral integration, the colour difference formulas,
 * chromatic adaptation and sRGB, and the scan map a calibration sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorScienceTest {

    /**
     * Compares the three Lab channels against one shared tolerance; the message names the channel,
     * so a failure shows which of L, a or b drifted.
     */
    private static void assertLab(double L, double a, double b, LabColor lab, double delta) {
        assertEquals("L", L, lab.getL(), delta);
        assertEquals("a", a, lab.getA(), delta);
        assertEquals("b", b, lab.getB(), delta);
    }

    @Test
    public void flatFullReflectanceIsWhiteUnderEachIlluminantAndObserver() {
        // 31 samples starting at 400 nm in 10 nm steps end at 400 + 30 × 10 = 700 nm, which is the
        // covered range the comment below relies on.
        double[] flat = new double[31];
        Arrays.fill(flat, 1.0);
        SpectralCurve curve = new SpectralCurve(flat, 400, 10);
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                LabColor lab = curve.toLab(illuminant, observer);
                // a and b are not exactly 0: the white points are those of the whole 360-830 nm
                // range, the curve covers 400-700 nm only.
                assertLab(100, 0, 0, lab, 0.25);
                // L alone is held to 1e-9 while a and b get 0.25, because a flat reflectance of 1
                // must give lightness exactly 100 even though the chromaticity drifts.
                assertEquals(100, lab.getL(), 1e-9);
                // The result must carry the illuminant and observer it was asked for, not a
                // default.
                assertEquals(illuminant, lab.getIlluminant());
                assertEquals(observer, lab.getObserverAngle());
            }
        }
        // a product's spectral colour shows as the colour of its curve
        OfflineSpectralColor spectral = new OfflineSpectralColor("product", 0, JsonParser.parseString("{\"model\":\"11.1\",\"batch\":\"s1\","
                + "\"spectrum\":{\"start\":400,\"step\":10,\"curve\":" + Arrays.toString(flat) + "},\"spectrum_labs\":[]}").getAsJsonObject());
        // With spectrum_labs empty, the hex string and the ARGB int for this record follow from
        // the curve; full reflectance must give opaque white.
        assertEquals("#FFFFFF", spectral.toHex());
        assertEquals(0xFFFFFFFF, spectral.toColor());
    }

    @Test
    public void deltaE2000MatchesPublishedTestPairsInBothOrders() {
        // Sharma, Wu and Dalal (2005), Table 1: L1 a1 b1 L2 a2 b2 dE00
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, -1.3802, -84.2814, 50, 0, -82.7485, 1.0},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, -0.001, 2.49, 50, 0.0011, -2.49, 4.7461},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {50, 2.5, 0, 56, -27, -3, 31.9030},
                {50, 2.5, 0, 50, 3.1736, 0.5854, 1.0},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {22.7233, 20.0904, -46.6940, 23.0331, 14.9730, -42.5619, 2.0373},
                {90.9257, -0.5406, -0.9208, 88.6381, -0.8985, -0.7239, 1.5381},
                {2.0776, 0.0795, -1.1350, 0.9033, -0.0636, -0.5514, 0.9082},
        };
        // Each row holds both colours and the expected difference, and the row is printed as the
        // failure message. Several rows put the two hues near opposite sides of the a axis, where
        // the mean-hue step of the formula is easy to get wrong.
        for (double[] p : pairs) {
            Lab first = new Lab(p[0], p[1], p[2], Illuminants.D50, Observer.TWO_DEGREE);
            Lab second = new Lab(p[3], p[4], p[5], Illuminants.D50, Observer.TWO_DEGREE);
            // The 1e-4 tolerance matches the four decimals of the tabulated differences; checking
            // both orders requires the formula to be symmetric.
            assertEquals(Arrays.toString(p), p[6], first.compare(ColorDelta.Types.DeltaE2000, second), 1e-4);
            assertEquals(Arrays.toString(p), p[6], second.compare(ColorDelta.Types.DeltaE2000, first), 1e-4);
        }
    }

    @Test
    public void eachDeltaTypeWeighsLightnessAndHueAsItsFormulaSays() {
        // {type, dE for a lightness-only difference (50,0,0)-(60,0,0),
        //  dE for a hue-only difference (50,20,0)-(50,0,20)}
        Object[][] expected = {
                {ColorDelta.Types.DeltaE_1976, 10.0, 28.284271},
                {ColorDelta.Types.DeltaE_1994_Textiles, 5.0, 22.097087},
                {ColorDelta.Types.Delta_1994_GraphicArts, 10.0, 21.757132},
                {ColorDelta.Types.DeltaCMC_2_1, 4.594265, 24.875172},
                {ColorDelta.Types.DeltaCMC_1_1, 9.188530, 24.875172},
        };
        // grey and red take the stored JSON path while lighter and yellow are plain Lab objects,
        // so each compare mixes the two kinds.
        OfflineBatchedLabColor grey = stored(50, 0, 0);
        OfflineBatchedLabColor red = stored(50, 20, 0);
        LabColor lighter = new Lab(60, 0, 0, Illuminants.D50, Observer.TWO_DEGREE);
        LabColor yellow = new Lab(50, 0, 20, Illuminants.D50, Observer.TWO_DEGREE);
        // Worked numbers: for DeltaE 1976 the lightness pair gives sqrt(10²) = 10, and the hue
        // pair gives sqrt(20² + 20²) = 28.284271. Textiles halves the lightness term to 5. CMC 2:1
        // gives exactly half the 1:1 lightness figure while both share the hue figure, since the
        // first factor scales only lightness.
        for (Object[] row : expected) {
            ColorDelta.Types type = (ColorDelta.Types) row[0];
            assertEquals(type.name(), (double) row[1], grey.compare(type, lighter), 1e-5);
            assertEquals(type.name(), (double) row[2], red.compare(type, yellow), 1e-5);
            // Converting the stored entry with toLabColor must not change the result, so both
            // paths give the same hue figure.
            assertEquals(type.name(), (double) row[2], red.toLabColor().compare(type, yellow), 1e-5);
        }
    }

    /**
     * Builds a stored entry at D50 and two degrees. Only the lab object varies between calls, so
     * the hex and comp fields play no part in the compared values.
     */
    private static OfflineBatchedLabColor stored(double L, double a, double b) {
        JsonObject json = JsonParser.parseString("{\"hex\":\"#777777\",\"comp\":100,\"lab\":{\"L\":" + L
                + ",\"a\":" + a + ",\"b\":" + b + ",\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"}}").getAsJsonObject();
        return new OfflineBatchedLabColor("product", 0, json);
    }

    @Test
    public void chromaticAdaptationRoundTripsAndSrgbWhiteIsLightness100() {
        // Starts at D50 with the ten-degree observer so the test can check that adaptation carries
        // the observer through unchanged.
        LabColor lab = new Lab(50, 20, -30, Illuminants.D50, Observer.TEN_DEGREE);
        for (Illuminants illuminant : Illuminants.values()) {
            LabColor adapted = lab.toLab(illuminant);
            assertEquals(illuminant, adapted.getIlluminant());
            assertEquals(Observer.TEN_DEGREE, adapted.getObserverAngle());
            // Adapting to each illuminant and back must land within 1e-9 of the start, so the
            // forward and reverse transforms have to be exact inverses.
            assertLab(50, 20, -30, adapted.toLab(Illuminants.D50), 1e-9);
        }
        // sRGB red: Lab (D65) and its Bradford adaptation to D50 as Lindbloom tabulates them
        LabColor red = new RGB(0xFFFF0000).toLAB();
        // The 1e-3 tolerance fits the four-decimal reference values.
        assertLab(53.2408, 80.0925, 67.2032, red, 1e-3);
        assertLab(54.2917, 80.8125, 69.8851, red.toLab(Illuminants.D50), 1e-3);
        // The colour adapted to F11 must still give pure red as hex, so the hex path has to take
        // the colour's illuminant into account.
        assertEquals("#FF0000", red.toLab(Illuminants.F11).toHex());

        LabColor white = new RGB(0xFFFFFFFF).toLAB();
        assertLab(100, 0, 0, white, 1e-4);
        // White stored under F2 with the ten-degree observer must still map to opaque white as an
        // ARGB int.
        assertEquals(0xFFFFFFFF, new Lab(100, 0, 0, Illuminants.F2, Observer.TEN_DEGREE).toColor());
    }

    @Test
    public void scanMapWithNestedBatchedLabsParsesBackAsTheSameScan() {
        // The batched entry nests a Lab map under lab, in the shape the scan map carries inside
        // batched_labs.
        Map<String, Object> batched = new HashMap<>();
        batched.put("batch", "B7");
        batched.put("lab", new Lab(40, -5, 12, Illuminants.F7, Observer.TWO_DEGREE).toMap());
        Map<String, Object> map = new HashMap<>();
        map.put("batch", "B7");
        map.put("serial", "12345");
        map.put("raw_color", new double[]{0.1, 0.2, 0.3});
        map.put("adjusted_lab", new Lab(41, -6, 13, Illuminants.D50, Observer.TWO_DEGREE).toMap());
        map.put("adjusted_lab_10_degree", new Lab(42, -7, 14, Illuminants.D50, Observer.TEN_DEGREE).toMap());
        map.put("batched_labs", Collections.singletonList(batched));
        Gson gson = new Gson();

        // The map is turned into JSON text first, so create is exercised on a string as it would
        // arrive.
        ColorScan scan = ColorScan.create(gson.toJson(map));
        // The batched colour was stored at F7 two-degree and is asked for at the same pair, so its
        // values must come back unconverted.
        List<BatchedLabColor> labs = scan.getBatchedLabColors(Illuminants.F7, Observer.TWO_DEGREE);
        assertEquals(1, labs.size());
        assertEquals("B7", labs.get(0).getBatch());
        assertLab(40, -5, 12, labs.get(0), 1e-9);
        // Asking for D50 ten-degree must pick adjusted_lab_10_degree (42, -7, 14), not
        // adjusted_lab (41, -6, 13).
        assertLab(42, -7, 14, scan.getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE), 1e-9);

        ColorScan again = ColorScan.create(gson.toJson(scan.toMap()));
        // Comparing Gson trees instead of JSON strings keeps the check independent of the key
        // order a HashMap produces.
        assertEquals(gson.toJsonTree(scan.toMap()), gson.toJsonTree(again.toMap()));
        assertLab(40, -5, 12, again.getBatchedLabColors(Illuminants.F7, Observer.TWO_DEGREE).get(0), 1e-9);
    }
}
