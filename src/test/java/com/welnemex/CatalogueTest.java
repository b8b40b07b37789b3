/*
 * Robolectric tests that run VariableColor's catalogue calls through a Host against a fixed
 * catalogue. They cover whether a download is needed, the download with its progress events and
 * cancel, the offline and online filter sets, and selecting and deselecting filter values. They
 * also cover text and colour searches, plus direct use of the filters database and of Product
 * serialization. setUp starts the host, and most tests then download the catalogue first. Filter
 * tests pass back sets built by the helpers at the end, which add allFilters,
 * isInspirationsFilterSet and online_mode to each answer. Progress is read from the
 * productDownloadDidUpdate event lines that the host collects.
 */
package com.welnemex;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.example.Host;
import com.welnemex.json.ProductSerializer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductColor;
import com.welnemex.search.ProductManager;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.sql.FiltersDatabaseHelper;
import com.welnemex.util.CancelableTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The catalogue jobs of VariableColor against the cloud stand-in's catalogue (cloud/catalogue.json):
 * the download, the filter sets offline (the downloaded catalogue) and online (the search
 * service), and text and colour searches.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * These kind fields are merged into an offline products set by params before it is passed
     * back.
     */
    private static final String OFFLINE_SET = "{\"isInspirationsFilterSet\":false,\"online_mode\":\"offline\"}";
    private Host host;

    @Before
    public void setUp() {
        host = new Host(line -> { });
        // Every test depends on a started SDK, so the start must resolve.
        assertNotNull(host.start().get("resolve"));
    }

    @Test
    public void downloadIsRequiredUntilDoneAndReportsRisingProgress() {
        // Clearing the preferences drops the stored time of the last download, so a download is
        // required again.
        prefs().edit().clear().commit();
        assertEquals(json("{\"should_update\":true}"), call("VariableColor.isDownloadRequired", "[]").get("resolve"));
        download();
        final List<Double> progress = progress();
        // There must be at least three progress events, ending at 99 or above. Equality with its
        // sorted copy then shows that progress never fell.
        assertTrue(progress.toString(), progress.size() > 2 && progress.get(progress.size() - 1) >= 99);
        final List<Double> sorted = new ArrayList<>(progress);
        Collections.sort(sorted);
        assertEquals(sorted, progress);
        assertEquals(json("{\"should_update\":false}"), call("VariableColor.isDownloadRequired", "[]").get("resolve"));
    }

    @Test
    public void aCatalogueOlderThanTheServersIsDownloadedAgain() {
        download();
        // The time of the last download is stored under a key made from the package id. Moving it
        // 1000 back makes the local catalogue older, so a download is required again.
        final String key = Variable.instance().getConfiguration().getPackageId() + "last_product_download";
        prefs().edit().putLong(key, prefs().getLong(key, 0) - 1000).commit();
        assertEquals(json("{\"should_update\":true}"), call("VariableColor.isDownloadRequired", "[]").get("resolve"));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() {
        prefs().edit().clear().commit();
        // With a 300 ms wait, the call returns null, meaning the download is still running when
        // the cancel is sent.
        assertNull(host.call("VariableColor.download", new JsonArray(), 300));
        call("VariableColor.cancelDownload", "[]");
        // a stop with no decompression, reported as a failed download
        final JsonObject answer = host.await(line -> line.has("call") && line.get("call").getAsString().equals("VariableColor.download"), 10000);
        assertEquals("com.welnemex.error.NetworkException: failed downloading products", answer.getAsJsonObject("reject").get("message").getAsString());
        // No progress above 33 was reported before the cancel took effect.
        assertTrue(progress().toString(), progress().stream().allMatch(p -> p <= 33));
        // A cancelled download leaves a download still required.
        assertEquals(json("{\"should_update\":true}"), call("VariableColor.isDownloadRequired", "[]").get("resolve"));
    }

    @Test
    public void theDownloadListenerHearsAllOnTheMainThreadAndACancelAtOnceAsNoSuccess() {
        prefs().edit().clear().commit();
        // When cancelled at once, the listener hears an error and a failed completion, with no
        // progress. Neither carries the off-main marker.
        assertEquals("[error com.welnemex.error.NetworkException: failed downloading products, complete false]", listen(true).toString());
        assertEquals(json("{\"should_update\":true}"), call("VariableColor.isDownloadRequired", "[]").get("resolve"));
        // Without a cancel, the listener hears only progress and a successful completion, all on
        // the main thread. The LinkedHashSet drops repeats but keeps first-heard order.
        final List<String> heard = listen(false);
        assertEquals("[progress, complete true]", new LinkedHashSet<>(heard).toString());
        assertEquals("complete true", heard.get(heard.size() - 1));
    }

    @Test
    public void offlineProductsFilterSetLeavesOutKeysWithOneValue() {
        download();
        // Offline, a key with a single value across the catalogue, such as brand, is left out of
        // the available filters.
        final JsonObject set = call("VariableColor.fetchProductsFilterSet", "[{\"online_mode\":\"offline\"}]").getAsJsonObject("resolve");
        assertEquals("{category=[Inspirations, Paint], finish=[Gloss, Matte, Satin], room=[Bedroom, Kitchen, Living Room]}",
                values(set, "availableFilters").toString());
    }

    @Test
    public void onlineProductsFilterSetComesFromTheSearchService() {
        // No download is made here, so the answer comes from the search service alone.
        final JsonObject set = call("VariableColor.fetchProductsFilterSet", "[{\"online_mode\":\"online\"}]").getAsJsonObject("resolve");
        assertEquals("{finish=[Gloss, Matte, Satin]}", values(set, "availableFilters").toString());
    }

    @Test
    public void inspirationsFilterSetHoldsTheInspirationsFilters() {
        final JsonObject set = call("VariableColor.fetchInspirationsFilterSet", "[]").getAsJsonObject("resolve");
        assertEquals("{finish=[Gloss, Matte, Satin], room=[Bedroom, Kitchen, Living Room]}", values(set, "availableFilters").toString());
    }

    @Test
    public void selectFilterNarrowsTheOtherKeysAndKeepsAllValuesOfTheOnlySelectedKey() {
        download();
        // Selecting Kitchen narrows category and finish to what Kitchen products carry. Room, the
        // only selected key, keeps all of its values.
        final JsonObject set = select(offlineSet(), "Room", "Kitchen");
        assertEquals("{room=[Kitchen]}", values(set, "selectedFilters").toString());
        assertEquals("{category=[Inspirations], finish=[Matte], room=[Bedroom, Kitchen, Living Room]}", values(set, "availableFilters").toString());
    }

    @Test
    public void aValueThatLeavesNoProductIsWithdrawnAgain() {
        download();
        // No product is both Kitchen and Gloss, so Gloss is withdrawn and only Kitchen stays
        // selected.
        final JsonObject set = select(select(offlineSet(), "Room", "Kitchen"), "Finish", "Gloss");
        assertEquals("{room=[Kitchen]}", values(set, "selectedFilters").toString());
    }

    @Test
    public void deselectFilterRestoresTheFilters() {
        download();
        final JsonObject original = offlineSet();
        // Deselecting the only selected value gives back the set as it was before the select.
        final JsonObject set = filterOperation("deselectFilter", select(original, "Room", "Kitchen"), "Room", "Kitchen");
        assertEquals("{}", values(set, "selectedFilters").toString());
        assertEquals(values(original, "availableFilters"), values(set, "availableFilters"));
    }

    @Test
    public void removingTheLastFilterOfAnInspirationsSetAnswersAFreshInspirationsSet() {
        final JsonObject fresh = call("VariableColor.fetchInspirationsFilterSet", "[]").getAsJsonObject("resolve");
        // The set is marked as an online inspirations set.
        final JsonObject set = params(fresh, "{\"isInspirationsFilterSet\":true,\"online_mode\":\"online\"}");
        final JsonObject selected = select(set, "room", "Kitchen");
        assertEquals("{finish=[Matte], room=[Bedroom, Kitchen, Living Room]}", values(selected, "availableFilters").toString());
        // all filters passed back without Living Room: only a fresh set brings it back
        final JsonArray withoutLivingRoom = new JsonArray();
        selected.getAsJsonArray("allFilters").forEach(f -> {
            if (!f.getAsJsonObject().get("vt").getAsString().equals("Living Room")) withoutLivingRoom.add(f);
        });
        selected.add("allFilters", withoutLivingRoom);
        // Deselecting the last value of an inspirations set answers a fresh set, not one rebuilt
        // from the trimmed allFilters, so Living Room is available again.
        final JsonObject answer = filterOperation("deselectFilter", selected, "room", "Kitchen");
        assertEquals(values(fresh, "availableFilters"), values(answer, "availableFilters"));
    }

    @Test
    public void selectingAValueAlreadySelectedAnswersTheSameSet() {
        download();
        final JsonObject once = select(offlineSet(), "Room", "Kitchen");
        final JsonObject twice = select(once, "Room", "Kitchen");
        // Selecting the same value twice changes neither list.
        assertEquals(values(once, "selectedFilters"), values(twice, "selectedFilters"));
        assertEquals(values(once, "availableFilters"), values(twice, "availableFilters"));
    }

    @Test
    public void aValueSelectedByATranslatedKeyIsWithdrawnAgain() {
        download();
        // a catalogue in German: the key room reads Raum
        final JsonObject set = offlineSet();
        set.getAsJsonArray("allFilters").forEach(f -> {
            if (f.getAsJsonObject().get("k").getAsString().equals("room")) f.getAsJsonObject().addProperty("kt", "Raum");
        });
        // Kitchen is selected through the translated key Raum. Since no product is both Gloss and
        // Kitchen it is withdrawn, so the translated key was resolved to room.
        assertEquals("{finish=[Gloss]}", values(select(select(set, "Finish", "Gloss"), "Raum", "Kitchen"), "selectedFilters").toString());
    }

    @Test
    public void removingAValueSoThatNoProductMatchesKeepsTheOtherValues() {
        download();
        final JsonObject set = offlineSet();
        // Every room value plus Gloss is selected, all taken from the available filters.
        final JsonArray selected = new JsonArray();
        set.getAsJsonArray("availableFilters").forEach(f -> {
            if (f.getAsJsonObject().get("k").getAsString().equals("room") || f.getAsJsonObject().get("vt").getAsString().equals("Gloss")) selected.add(f);
        });
        set.add("selectedFilters", selected);
        // only i-forest is both Gloss and Living Room
        final JsonObject answer = filterOperation("deselectFilter", set, "Room", "Living Room");
        // Removing Living Room would leave Gloss sharing no product with the remaining rooms. The
        // answer still keeps Gloss, Bedroom and Kitchen selected.
        assertEquals("{finish=[Gloss], room=[Bedroom, Kitchen]}", values(answer, "selectedFilters").toString());
    }

    @Test
    public void filterCallsAndSearchesThatFailReject() {
        // Attic is no value of Room, so both filter calls must reject. String.valueOf turns a
        // missing reply into "null", which fails the check instead of throwing.
        for (String method : new String[]{"selectFilter", "deselectFilter"}) {
            final JsonArray args = new JsonArray();
            args.add(json("{\"kt\":\"Room\",\"vt\":\"Attic\"}"));
            args.add(offlineSet());
            assertTrue(method, String.valueOf(host.call("VariableColor." + method, args, 10000)).contains("\"reject\""));
        }
        // color_search_opts is required
        assertTrue(String.valueOf(host.call("VariableColor.search", "[{\"search_type\":\"products\"}]", 10000)).contains("\"reject\""));
    }

    @Test
    public void offlineTextSearchMatchesAttributeValuesOfProductsInTheSortOrder() {
        download();
        // The term coastal matches p-sky and p-ocean through their attribute values, and Name
        // descending puts p-sky first.
        assertEquals(Arrays.asList("p-sky", "p-ocean"), uuids(search("{\"search_type\":\"products\",\"online_mode\":\"offline\","
                + "\"color_search_opts\":{},\"text_term\":\"coastal\",\"sort_descriptors\":[{\"sort_key\":\"Name\",\"sort_ascending\":false}]}")));
    }

    /**
     * With Vendor Order ascending, skip 1 and limit 2 answer the service's second and third
     * matches for coast*.
     */
    @Test
    public void onlineTextSearchHonoursPatternSortSkipAndLimit() {
        // the service is not told to leave out inspirations, so i-harbour (Coastal) is among them
        assertEquals(Arrays.asList("p-ocean", "i-harbour"), uuids(search("{\"search_type\":\"products\",\"online_mode\":\"online\",\"color_search_opts\":{},"
                + "\"text_term\":\"coast*\",\"limit\":2,\"skip\":1,\"sort_descriptors\":[{\"sort_key\":\"Vendor Order\",\"sort_ascending\":true}]}")));
    }

    @Test
    public void offlineColourSearchRanksByDeltaEOfTheMatchingBatch() {
        download();
        // The search term is L 47, a -3, b -30, with batch b1 at L 46, a -4, b -33. The search
        // uses de_1976 with a maximum of 30 and a limit of 3.
        final JsonArray results = search(colourSearch("offline", "de_1976", 30));
        assertEquals(Arrays.asList("p-ocean", "p-sky"), uuids(results));
        // p-ocean matches the term exactly.
        assertEquals(0.0, results.get(0).getAsJsonObject().get("delta_e").getAsDouble(), 1e-4);
        // p-sky is 26.74 away, and its match is reported on batch b1.
        assertEquals(26.74, results.get(1).getAsJsonObject().get("delta_e").getAsDouble(), 0.01);
        assertEquals("b1", results.get(1).getAsJsonObject().get("matching_batch").getAsString());
    }

    @Test
    public void offlineColourSearchLeavesOutProductsBeyondTheMaximumDeltaE() {
        download();
        // With the maximum lowered to 20, p-sky at 26.74 falls out.
        assertEquals(Arrays.asList("p-ocean"), uuids(search(colourSearch("offline", "de_1976", 20))));
    }

    @Test
    public void onlineColourSearchOfInspirationsRanksByDeltaE() {
        // i-harbour is 38 from the term in a*, past the offline search's 30-unit box: only the service ranks it
        final JsonArray results = search("{\"search_type\":\"inspirations\",\"color_term\":{\"adjusted_lab\":{\"L\":55,\"a\":28,\"b\":22}},"
                + "\"color_search_opts\":{\"delta_e\":\"de_2000\"},\"limit\":2}");
        // i-desert ranks before i-harbour, and the next line checks that its delta E is the
        // smaller.
        assertEquals(Arrays.asList("i-desert", "i-harbour"), uuids(results));
        assertTrue(results.get(0).getAsJsonObject().get("delta_e").getAsDouble() < results.get(1).getAsJsonObject().get("delta_e").getAsDouble());
    }

    @Test
    public void aSpectralProductIsServedWithItsCurveAndLabs() {
        download();
        // Takes the first measured colour of the first colour of the first product matching sand.
        final JsonObject mc = search("{\"search_type\":\"products\",\"online_mode\":\"offline\",\"color_search_opts\":{},\"text_term\":\"sand\"}")
                .get(0).getAsJsonObject().getAsJsonObject("product").getAsJsonArray("colors").get(0).getAsJsonObject()
                .getAsJsonArray("mcs").get(0).getAsJsonObject();
        assertEquals("s1", mc.get("batch").getAsString());
        assertEquals(31, mc.getAsJsonObject("spectrum").getAsJsonArray("curve").size());
        assertEquals(10, mc.getAsJsonArray("spectrum_labs").size());
    }

    @Test
    public void theFiltersDatabaseAnswersTheFiltersOfTheMatchingProducts() {
        download();
        // The filter is on finish and holds one attribute, matte.
        final SearchFilter matte = new SearchFilter("finish", Collections.singletonList(new ProductAttributeIMPL("finish", "matte", "Finish", "Matte")));
        // The database answers the filter values of the products matching the filter. sortValues
        // and TreeMap sort both keys and values, so the comparison does not depend on the
        // database's order.
        final Map<String, java.util.Collection<String>> filters = FiltersDatabaseHelper.selectFilters(
                Variable.instance().getConfiguration(), false, Collections.singletonList(matte));
        assertEquals("{brand=[Acme], category=[Paint], finish=[Matte]}", new TreeMap<>(sortValues(filters)).toString());
    }

    @Test
    public void aProductKeepsFractionalSharesAndEachCompositionItsOwnProLabs() {
        // The product has two compositions with shares 37.5 and 62.5. Each has a pro1 batch whose
        // L is 1 above its adjusted L of 40 or 60.
        final Product product = Product.create(json("{\"uuid\":\"p-duo\",\"hex\":\"#777777\",\"sorts\":{},\"imgs\":[],\"colors\":["
                + proComposition(37.5, 40) + "," + proComposition(62.5, 60) + "]}"));
        for (ProductColor color : product.internalProductColors()) {
            // Index 0 must keep 37.5 and index 1 must keep 62.5, without rounding. The batch is
            // the assertion message.
            assertEquals(color.getBatch(), color.getIndex() == 0 ? 37.5 : 62.5, color.getPercentageMakeup(), 0);
        }
        // After serializing back, each composition's first measured colour has one spectrum_labs
        // entry, and L is 41 and then 61, so labs are not shared across compositions.
        final JsonArray colors = new Gson().toJsonTree(ProductSerializer.serialize(product).toHashMap()).getAsJsonObject().getAsJsonArray("colors");
        for (int i = 0; i < 2; i++) {
            final JsonObject mc = colors.get(i).getAsJsonObject().getAsJsonArray("mcs").get(0).getAsJsonObject();
            assertEquals(1, mc.getAsJsonArray("spectrum_labs").size());
            assertEquals(41 + 20 * i, mc.getAsJsonObject("lab").get("L").getAsDouble(), 0);
        }
    }

    // ---- the host's part

    private JsonObject call(String target, String args) {
        // Waits up to 30 s for the reply.
        return host.call(target, args, 30000);
    }

    private void download() {
        // The download must resolve before a test goes on.
        assertTrue(call("VariableColor.download", "[]").has("resolve"));
    }

    /**
     * Downloads through the product manager, cancelled at once when asked; what its listener
     * hears, each marked when heard off the main thread.
     */
    private List<String> listen(boolean cancelAtOnce) {
        // The list is synchronized because the listener may be called from other threads, which
        // offMain marks.
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        final CancelableTask task = Variable.instance().getProductManager().download(new ProductManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                heard.add("progress" + offMain());
            }

            @Override
            public void onComplete(boolean success) {
                heard.add("complete " + success + offMain());
            }
        }, error -> heard.add("error " + error));
        // The cancel is sent right after download returns, before anything has been heard.
        if (cancelAtOnce) task.cancel();
        // Polls for up to 30 s, idling the host 5 ms at a time so posted work runs, until a
        // completion is heard. A further 100 ms then catches anything that follows it.
        for (long end = System.currentTimeMillis() + 30000; !heard.toString().contains("complete") && System.currentTimeMillis() < end; ) {
            host.idle(5);
        }
        host.idle(100);
        return heard;
    }

    private static String offMain() {
        // Gives an empty string on the main thread.
        return Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread";
    }

    /** A composition with its share and a Pro batch measured 1 lighter than its adjusted colour. */
    private static String proComposition(double share, int lightness) {
        // Every lab ends with a and b of 0, illuminant D50 and the two-degree observer.
        final String lab = ",\"a\":0,\"b\":0,\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\"}";
        // For share 37.5 and lightness 40, this gives comp 37.5, adjusted L 40, and batch pro1 at
        // L 41.
        return "{\"comp\":" + share + ",\"hex\":\"#777777\",\"lab\":{\"L\":" + lightness + lab
                + ",\"mcs\":[{\"batch\":\"pro1\",\"model\":\"12.1\",\"lab\":{\"L\":" + (lightness + 1) + lab + "}]}";
    }

    private SharedPreferences prefs() {
        // These are the default preferences of the SDK's application context, where the download
        // time is kept.
        return PreferenceManager.getDefaultSharedPreferences(Variable.instance().getConfiguration().getApplicationContext());
    }

    private List<Double> progress() {
        final List<Double> progress = new ArrayList<>();
        // host.lines is filled by the host, so it is read under its own lock. Only
        // productDownloadDidUpdate event lines count.
        synchronized (host.lines) {
            for (JsonObject line : host.lines) {
                if (line.has("event") && line.get("event").getAsString().equals("productDownloadDidUpdate")) {
                    progress.add(line.getAsJsonObject("data").get("progress").getAsDouble());
                }
            }
        }
        return progress;
    }

    private JsonObject offlineSet() {
        // The offline set as the JavaScript side would pass it back.
        return params(call("VariableColor.fetchProductsFilterSet", "[{\"online_mode\":\"offline\"}]").getAsJsonObject("resolve"), OFFLINE_SET);
    }

    /** What the JavaScript side passes back: the set, its first available filters as all filters, and its kind. */
    private static JsonObject params(JsonObject set, String kind) {
        final JsonObject params = json(kind);
        // The answered set's members are copied over the kind fields, then allFilters is set to
        // the set's availableFilters.
        set.entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
        params.add("allFilters", set.get("availableFilters"));
        return params;
    }

    private JsonObject select(JsonObject params, String key, String value) {
        final JsonObject answer = filterOperation("selectFilter", params, key, value);
        // The reply lacks these three members, so they are carried over from the params, ready for
        // the next call.
        answer.add("allFilters", params.get("allFilters"));
        answer.add("isInspirationsFilterSet", params.get("isInspirationsFilterSet"));
        answer.add("online_mode", params.get("online_mode"));
        return answer;
    }

    private JsonObject filterOperation(String method, JsonObject params, String key, String value) {
        final JsonArray args = new JsonArray();
        // The filter goes first, given only by its kt and vt, and the set goes second.
        args.add(json("{\"kt\":\"" + key + "\",\"vt\":\"" + value + "\"}"));
        args.add(params);
        // A rejected call gives null here, which fails the test at its first use.
        return host.call("VariableColor." + method, args, 30000).getAsJsonObject("resolve");
    }

    private JsonArray search(String options) {
        return call("VariableColor.search", "[" + options + "]").getAsJsonArray("resolve");
    }

    private static String colourSearch(String mode, String deltaE, double max) {
        // Limit 3, with the adjusted lab and batch b1 as the term, D50 and the two-degree
        // observer, and the given formula and maximum.
        return "{\"search_type\":\"products\",\"online_mode\":\"" + mode + "\",\"limit\":3,\"color_term\":{"
                + "\"adjusted_lab\":{\"L\":47,\"a\":-3,\"b\":-30},\"batched_labs\":[{\"batch\":\"b1\",\"lab\":{\"L\":46,\"a\":-4,\"b\":-33}}]},"
                + "\"color_search_opts\":{\"illuminant\":\"D50\",\"observer\":\"TWO_DEGREE\",\"delta_e\":\"" + deltaE + "\",\"max_delta_e\":" + max + "}}";
    }

    private static List<String> uuids(JsonArray results) {
        final List<String> uuids = new ArrayList<>();
        // Each result holds its product, whose uuid is collected in result order.
        results.forEach(r -> uuids.add(r.getAsJsonObject().getAsJsonObject("product").get("uuid").getAsString()));
        return uuids;
    }

    /** key to its translated values, both sorted. */
    private static Map<String, Set<String>> values(JsonObject set, String list) {
        // TreeMap and TreeSet give a fixed order for toString, and values of repeated keys are
        // merged.
        final Map<String, Set<String>> values = new TreeMap<>();
        for (JsonElement e : set.getAsJsonArray(list)) {
            values.computeIfAbsent(e.getAsJsonObject().get("k").getAsString(), k -> new TreeSet<>()).add(e.getAsJsonObject().get("vt").getAsString());
        }
        return values;
    }

    private static Map<String, Set<String>> sortValues(Map<String, java.util.Collection<String>> filters) {
        final Map<String, Set<String>> sorted = new TreeMap<>();
        // Each value collection is sorted and its repeats are dropped.
        filters.forEach((k, v) -> sorted.put(k, new TreeSet<>(v)));
        return sorted;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
