/*
 * Stand-in for the product catalogue's servers: the catalogue download on downloads.search.example
 * (a zip of the products .realm and the filters .db, both made at start from cloud/catalogue.json)
 * and the search service on search-service.example (filters3, filters3/inspirations, search2),
 * whose answers are computed from the same data.
 */
package com.welnemex.host;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.product.Product;
import com.welnemex.search.LocalProductDetail;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public final class Catalogue {
    /** The zip goes out in this many parts, a pause between them, so a download takes a while. */
    private static final int PARTS = 10;
    private static final long PAUSE_MILLIS = 60;

    private final List<JsonObject> products = new ArrayList<>();
    private final byte[] zip;
    private final String lastModified;

    private Catalogue() throws IOException {
        try (InputStreamReader reader = new InputStreamReader(CloudServer.data("catalogue.json"), StandardCharsets.UTF_8)) {
            for (JsonElement product : JsonParser.parseReader(reader).getAsJsonArray()) {
                products.add(complete(product.getAsJsonObject()));
            }
        }
        zip = buildZip();
        lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atOffset(ZoneOffset.UTC));
    }

    public static void register(CloudServer server) {
        final Catalogue catalogue;
        try {
            catalogue = new Catalogue();
        } catch (IOException e) {
            throw new IllegalStateException("catalogue stand-in failed to start", e);
        }
        server.route("downloads.search.example", "/v1/vp-dbs-", catalogue::download)
                .route("search-service.example", "/ss/v2/filters3", exchange -> catalogue.filters(exchange, false))
                .route("search-service.example", "/ss/v2/filters3/inspirations", exchange -> catalogue.filters(exchange, true))
                .route("search-service.example", "/ss/v2/search2", catalogue::search);
    }

    // ---- the data: each lab with its illuminant and observer, the hex values, the spectral labs

    private static JsonObject complete(JsonObject product) {
        for (JsonElement element : product.getAsJsonArray("colors")) {
            final JsonObject color = element.getAsJsonObject();
            final JsonArray measured = color.has("mcs") ? color.getAsJsonArray("mcs") : new JsonArray();
            for (JsonElement mcElement : measured) {
                final JsonObject mc = mcElement.getAsJsonObject();
                if (mc.has("spectrum")) {
                    final JsonObject spectrum = mc.getAsJsonObject("spectrum");
                    final JsonArray points = spectrum.getAsJsonArray("curve");
                    final double[] values = new double[points.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = points.get(i).getAsDouble();
                    }
                    final SpectralCurve curve = new SpectralCurve(values, spectrum.get("start").getAsInt(), spectrum.get("step").getAsInt());
                    final JsonArray labs = new JsonArray();
                    for (Illuminants illuminant : Illuminants.values()) {
                        for (Observer observer : Observer.values()) {
                            labs.add(toJson(curve.toLab(illuminant, observer)));
                        }
                    }
                    mc.add("spectrum_labs", labs);
                    mc.add("lab", toJson(curve.toLab(Illuminants.D50, Observer.TWO_DEGREE)));
                    // a spectral composition's adjusted colour is its D50 colour
                    if (!color.has("lab")) {
                        color.add("lab", mc.get("lab").deepCopy());
                    }
                }
                completeLab(mc);
            }
            completeLab(color);
        }
        product.addProperty("hex", product.getAsJsonArray("colors").get(0).getAsJsonObject().get("hex").getAsString());
        return product;
    }

    private static void completeLab(JsonObject color) {
        final JsonObject lab = color.getAsJsonObject("lab");
        if (!lab.has("illuminant")) lab.addProperty("illuminant", Illuminants.D50.name());
        if (!lab.has("observer")) lab.addProperty("observer", Observer.TWO_DEGREE.name());
        color.addProperty("hex", new Lab(lab).toHex());
    }

    private static JsonObject toJson(LabColor lab) {
        final JsonObject json = new JsonObject();
        json.addProperty("L", lab.getL());
        json.addProperty("a", lab.getA());
        json.addProperty("b", lab.getB());
        json.addProperty("illuminant", lab.getIlluminant().name());
        json.addProperty("observer", lab.getObserverAngle().name());
        return json;
    }

    /** The rule the catalogue reader follows: an attribute or filter valued "inspirations". */
    private static boolean isInspiration(JsonObject product) {
        for (String list : new String[]{"product_attributes", "filters"}) {
            for (JsonElement attribute : product.getAsJsonArray(list)) {
                if (attribute.getAsJsonObject().get("v").getAsString().equalsIgnoreCase("inspirations")) return true;
            }
        }
        return false;
    }

    // ---- the download

    private byte[] buildZip() throws IOException {
        final File dir = Files.createTempDirectory("catalogue").toFile();
        Realm.init(RuntimeEnvironment.getApplication());
        final RealmConfiguration config = new RealmConfiguration.Builder().directory(dir).name("products.realm").build();
        try (Realm realm = Realm.getInstance(config)) {
            realm.executeTransaction(r -> {
                for (JsonObject json : products) {
                    final LocalProductDetail product = (LocalProductDetail) Product.create(json);
                    product.setIsInspiration(isInspiration(json));
                    r.insertOrUpdate(product);
                }
            });
        }

        final File db = new File(dir, "filters.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            sql.execSQL("CREATE TABLE filters (product TEXT, k TEXT, v TEXT, vt TEXT, inspiration INTEGER)");
            for (JsonObject product : products) {
                for (JsonElement element : product.getAsJsonArray("filters")) {
                    final JsonObject filter = element.getAsJsonObject();
                    sql.execSQL("INSERT INTO filters VALUES (?, ?, ?, ?, ?)", new Object[]{product.get("uuid").getAsString(),
                            filter.get("k").getAsString(), filter.get("v").getAsString(), filter.get("vt").getAsString(),
                            isInspiration(product) ? 1 : 0});
                }
            }
        }

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"filters.db", "products.realm"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File(dir, name).toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void download(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            final int part = (zip.length + PARTS - 1) / PARTS;
            for (int offset = 0; offset < zip.length; offset += part) {
                out.write(zip, offset, Math.min(part, zip.length - offset));
                out.flush();
                Thread.sleep(PAUSE_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the search service

    private static JsonObject request(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(CloudServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static boolean authorized(HttpExchange exchange) throws IOException {
        final String token = exchange.getRequestHeaders().getFirst("Session-Token");
        if (token == null || token.isEmpty()) {
            CloudServer.send(exchange, 401, "application/json", CloudServer.json("message", "missing Session-Token"));
            return false;
        }
        return true;
    }

    /** The filter attributes asked for: key to the values (raw or translated) one of which a product must have. */
    private static Map<String, List<String>> selection(JsonObject request) {
        final Map<String, List<String>> selection = new HashMap<>();
        if (request.has("filter") && request.getAsJsonObject("filter").has("attributes")) {
            for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("filter").getAsJsonObject("attributes").entrySet()) {
                final List<String> values = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(value -> values.add(value.getAsString()));
                selection.put(entry.getKey(), values);
            }
        }
        return selection;
    }

    private static boolean matches(JsonObject product, Map<String, List<String>> selection) {
        for (Map.Entry<String, List<String>> wanted : selection.entrySet()) {
            boolean found = false;
            for (JsonElement element : product.getAsJsonArray("filters")) {
                final JsonObject filter = element.getAsJsonObject();
                if (filter.get("k").getAsString().equalsIgnoreCase(wanted.getKey())) {
                    for (String value : wanted.getValue()) {
                        found |= value.equalsIgnoreCase(filter.get("v").getAsString()) || value.equalsIgnoreCase(filter.get("vt").getAsString());
                    }
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /** The filter keys of the products with their translated values, in the service's form. */
    private static JsonArray filterList(List<JsonObject> products) {
        final Map<String, Set<String>> filters = new LinkedHashMap<>();
        for (JsonObject product : products) {
            for (JsonElement element : product.getAsJsonArray("filters")) {
                final JsonObject filter = element.getAsJsonObject();
                filters.computeIfAbsent(filter.get("k").getAsString(), k -> new TreeSet<>()).add(filter.get("vt").getAsString());
            }
        }
        final JsonArray list = new JsonArray();
        filters.forEach((key, values) -> {
            final JsonObject filter = new JsonObject();
            filter.addProperty("filter_key", key);
            final JsonArray valueList = new JsonArray();
            for (String value : values) {
                final JsonObject item = new JsonObject();
                item.addProperty("filter_value", value);
                valueList.add(item);
            }
            filter.add("filter_values", valueList);
            list.add(filter);
        });
        return list;
    }

    /** The filters of the products (or inspirations) matching the selection, and of all of them. */
    private void filters(HttpExchange exchange, boolean inspirations) throws IOException {
        if (!authorized(exchange)) return;
        final Map<String, List<String>> selection = selection(request(exchange));
        final List<JsonObject> pool = products.stream().filter(p -> isInspiration(p) == inspirations).collect(Collectors.toList());
        final JsonObject answer = new JsonObject();
        answer.add("available_filters", filterList(pool.stream().filter(p -> matches(p, selection)).collect(Collectors.toList())));
        answer.add("all_filters", filterList(pool));
        CloudServer.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Products matching the attribute filters and the text term (a pattern over the translated
     * attribute values, '*' any run and '?' one character, case ignored); with a colour, ranked by
     * their smallest CIEDE2000 to it (adjusted to adjusted, each batch to its own batch), else in
     * the sort order asked; then skip and limit.
     */
    private void search(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        final JsonObject search = request(exchange).getAsJsonObject("search");
        final Map<String, List<String>> selection = selection(search);
        final Pattern text = search.has("text_term") ? pattern(search.get("text_term").getAsString()) : null;
        List<JsonObject> hits = products.stream()
                .filter(p -> matches(p, selection))
                .filter(p -> text == null || attributeMatches(p, text))
                .collect(Collectors.toList());

        final Map<JsonObject, double[]> distances = new HashMap<>();
        if (search.has("adjusted_lab")) {
            final Map<String, LabColor> references = new LinkedHashMap<>();
            references.put("adjusted", new Lab(search.getAsJsonObject("adjusted_lab")));
            if (search.has("unifiedBatchLabs")) {
                for (JsonElement element : search.getAsJsonArray("unifiedBatchLabs")) {
                    final JsonObject batch = element.getAsJsonObject();
                    references.put(batch.get("device_batch").getAsString(), new Lab(batch.getAsJsonObject("device_lab")));
                }
            }
            hits.forEach(p -> distances.put(p, closest(p, references)));
            hits.sort(Comparator.comparingDouble(p -> distances.get(p)[0]));
        } else {
            hits.sort(order(search.has("sort") ? search.getAsJsonArray("sort") : new JsonArray()));
        }

        final int skip = search.has("skip") ? search.get("skip").getAsInt() : 0;
        final int limit = search.has("limit") ? search.get("limit").getAsInt() : hits.size();
        final JsonArray page = new JsonArray();
        hits.stream().skip(Math.max(0, skip)).limit(Math.max(0, limit)).forEach(p -> {
            final JsonObject product = p.deepCopy();
            final double[] distance = distances.get(p);
            if (distance != null) {
                product.addProperty("dE", distance[0]);
                product.addProperty("matched_color_index", (int) distance[1]);
            }
            page.add(product);
        });
        final JsonObject answer = new JsonObject();
        answer.addProperty("count", hits.size());
        answer.add("products", page);
        CloudServer.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Pattern pattern(String term) {
        final StringBuilder regex = new StringBuilder();
        for (char c : term.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private static boolean attributeMatches(JsonObject product, Pattern text) {
        for (JsonElement attribute : product.getAsJsonArray("product_attributes")) {
            if (text.matcher(attribute.getAsJsonObject().get("vt").getAsString()).matches()) return true;
        }
        return false;
    }

    /** {smallest ΔE, composition index} of the product's colours to the references. */
    private static double[] closest(JsonObject product, Map<String, LabColor> references) {
        final double[] best = {Double.MAX_VALUE, 0};
        final JsonArray colors = product.getAsJsonArray("colors");
        for (int index = 0; index < colors.size(); index++) {
            final JsonObject color = colors.get(index).getAsJsonObject();
            final Map<JsonObject, String> candidates = new LinkedHashMap<>();
            candidates.put(color, "adjusted");
            if (color.has("mcs")) color.getAsJsonArray("mcs").forEach(mc -> candidates.put(mc.getAsJsonObject(), mc.getAsJsonObject().get("batch").getAsString()));
            for (Map.Entry<JsonObject, String> candidate : candidates.entrySet()) {
                final LabColor reference = references.get(candidate.getValue());
                if (reference == null) continue;
                final double dE = reference.compare(ColorDelta.Types.DeltaE2000, new Lab(candidate.getKey().getAsJsonObject("lab")));
                if (dE < best[0]) {
                    best[0] = dE;
                    best[1] = index;
                }
            }
        }
        return best;
    }

    /** Sort entries are {"key": "ASC"|"DESC"} in priority order; vendor_order is the vendorOrder sort. */
    private static Comparator<JsonObject> order(JsonArray sorts) {
        Comparator<JsonObject> order = (a, b) -> 0;
        for (JsonElement element : sorts) {
            for (Map.Entry<String, JsonElement> sort : element.getAsJsonObject().entrySet()) {
                final String field = sort.getKey().equals("vendor_order") ? "vendorOrder" : sort.getKey();
                final Comparator<JsonObject> byField = (a, b) -> {
                    final JsonElement x = a.getAsJsonObject("sorts").get(field);
                    final JsonElement y = b.getAsJsonObject("sorts").get(field);
                    if (x == null || y == null) return x == y ? 0 : x == null ? -1 : 1;
                    return x.getAsJsonPrimitive().isNumber() ? Double.compare(x.getAsDouble(), y.getAsDouble())
                            : x.getAsString().compareToIgnoreCase(y.getAsString());
                };
                order = order.thenComparing(sort.getValue().getAsString().equals("DESC") ? byField.reversed() : byField);
            }
        }
        return order;
    }
}
