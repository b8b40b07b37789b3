/*
 * Implements SearchProvider against a remote HTTPS search service through Retrofit with Gson,
 * sending the session token and subscription ID with every call. Request bodies are nested maps
 * that Gson turns into JSON, and responses arrive as JsonObjects that are parsed by hand into
 * filters or search results. Calls are synchronous and block the calling thread for up to the
 * 60-second timeouts. Methods without a throws clause fall back to a new LocalSearchProvider when
 * the remote call fails. fetchInspirationFilters and fetchProductFilters instead pass the
 * IOException to their caller.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.Product;
import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RemoteSearchProvider implements SearchProvider {

    /**
     * Built once in the constructor and reused by every request; token and subscription ID are
     * sent as call arguments, not baked into the client.
     */
    private final ColorCloudSearchService mSearchService;
    private final String sessionToken;
    private final long subscriptionID;

    RemoteSearchProvider(String sessionToken, long subscriptionID) {
        this.sessionToken = sessionToken;
        this.subscriptionID = subscriptionID;

        // The empty final segment gives the path a trailing slash ("/ss/"), which Retrofit
        // requires of a base URL that has a path, so relative endpoint paths resolve beneath it.
        HttpUrl httpURL = new HttpUrl.Builder()
                .scheme("https")
                .host("search-service.example")
                .addPathSegment("ss")
                .addPathSegment("")
                .build();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS).build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(httpURL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mSearchService = retrofit.create(ColorCloudSearchService.class);
    }

    /**
     * Requests with null filters, so the body carries an empty attributes map and the server
     * returns every filter. Only IOException, which includes a non-2xx response, triggers the
     * local fallback; parsing exceptions still propagate.
     */
    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean inspiration, Collection<SearchFilter> activeFilters) {
        try {
            Call<JsonObject> allFiltersCall;
            if (inspiration) {
                allFiltersCall = mSearchService.fetchInspirationFilters2(sessionToken, subscriptionID, getFilterRequestBody(null));
            } else {
                allFiltersCall = mSearchService.fetchFilters2(sessionToken, subscriptionID, getFilterRequestBody(null));
            }
            return executeAllFiltersCall(allFiltersCall);
        } catch (IOException e) {
            return new LocalSearchProvider().fetchAllFilters(inspiration, activeFilters);
        }
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> searchFilters) throws IOException {
        Call<JsonObject> inspoFiltersCall = mSearchService.fetchInspirationFilters2(sessionToken, subscriptionID, getFilterRequestBody(searchFilters));
        return executeCall(inspoFiltersCall);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> searchFilters) throws IOException {
        Call<JsonObject> productFiltersCall = mSearchService.fetchFilters2(sessionToken, subscriptionID, getFilterRequestBody(searchFilters));
        return executeCall(productFiltersCall);
    }

    /**
     * Chooses the inspiration or product endpoint, then falls back to local data on any
     * IOException, logging the failure first.
     */
    @Override
    public Map<String, Collection<String>> fetchFilters(boolean inspiration, Collection<SearchFilter> activeFilters) {
        try {
            if (inspiration) {
                return fetchInspirationFilters(activeFilters);
            } else {
                return fetchProductFilters(activeFilters);
            }
        } catch (IOException e) {
            Log.e("Variable-SDK", "failed to fetchFilters using local", e);
            return new LocalSearchProvider().fetchFilters(inspiration, activeFilters);
        }
    }

    /**
     * A non-2xx response throws IOException so fetchAllFilters falls back. Each filter_value
     * becomes a LocalProductAttribute whose key and value double as its translated key and value,
     * with isFilter true. Because the set is a TreeSet on compareFilterKeys, two filters whose
     * keys differ only in case count as one, and only the first is kept.
     */
    private Collection<SearchFilter> executeAllFiltersCall(Call<JsonObject> call) throws IOException {
        final Response<JsonObject> response = call.execute();

        if (response.isSuccessful()) {
            JsonArray filters = response.body().getAsJsonArray("available_filters");
            Set<SearchFilter> searchFilters = new TreeSet<>(RemoteSearchProvider::compareFilterKeys);
            for (JsonElement filter : filters) {
                SearchFilter filterObj = new SearchFilter(filter.getAsJsonObject().get("filter_key").getAsString());
                for (JsonElement filterValue : filter.getAsJsonObject().getAsJsonArray("filter_values")) {
                    filterObj.add(new LocalProductAttribute(filter.getAsJsonObject().get("filter_key").getAsString(), filterValue.getAsJsonObject().get("filter_value").getAsString(),
                            filter.getAsJsonObject().get("filter_key").getAsString(), filterValue.getAsJsonObject().get("filter_value").getAsString(), true));
                }
                searchFilters.add(filterObj);
            }
            return searchFilters;
        } else throw new IOException();
    }

    /**
     * Arguments are compared in reverse, giving descending case-insensitive order: keys "brand",
     * "Color", "size" sort as size, Color, brand.
     */
    static int compareFilterKeys(SearchFilter x, SearchFilter y) {
        return y.getKey().compareToIgnoreCase(x.getKey());
    }

    /**
     * Turns the filter array into key-to-values: {filter_key: "color", filter_values:
     * [{filter_value: "red"}]} becomes {"color": {"red"}}.
     */
    private static Map<String, Collection<String>> executeCall(Call<JsonObject> call) throws IOException {
        final Response<JsonObject> response = call.execute();

        if (response.isSuccessful()) {
            final JsonObject responseBody = response.body();
            JsonArray returnedFilters = responseBody.getAsJsonArray("available_filters");
            // When no filters remain available for the current selection, the full filter list is
            // returned instead.
            if (returnedFilters.size() == 0) {
                returnedFilters = responseBody.getAsJsonArray("all_filters");
            }
            final Map<String, Collection<String>> returnFilters = new HashMap<>();
            for (JsonElement filtered : returnedFilters) {
                final String filterKey = filtered.getAsJsonObject().get("filter_key").getAsString();
                final Set<String> returnedValues = new HashSet<>();
                for (JsonElement filterValue : filtered.getAsJsonObject().getAsJsonArray("filter_values")) {
                    String value = filterValue.getAsJsonObject().get("filter_value").getAsString();
                    returnedValues.add(value);
                }
                // A repeated filter_key replaces the values stored for the earlier one; values go
                // in a HashSet, so duplicates drop and order is lost.
                returnFilters.put(filterKey, returnedValues);
            }
            return returnFilters;
        } else throw new IOException();
    }

    /**
     * Groups every attribute of every filter by the attribute's own key, not the SearchFilter's
     * key. Example: attributes (color, red), (color, blue), (size, L) give
     * {"lang":"en","filter":{"attributes":{"color":["red","blue"],"size":["L"]}}}; a null
     * collection yields an empty attributes map.
     */
    private static Map<String, Object> getFilterRequestBody(Collection<SearchFilter> searchFilters) {
        Map<String, Object> filterBody = new HashMap<>();
        filterBody.put("lang", "en");

        Map<String, Collection<String>> filterMap = new HashMap<>();
        if (searchFilters != null) {
            searchFilters
                    .stream()
                    .flatMap(searchFilter -> searchFilter.getAttributes().stream())
                    .forEach(filterValue ->
                    {
                        Collection<String> stored = filterMap.get(filterValue.getKey());
                        if (stored == null) {
                            stored = new HashSet<>();
                            filterMap.put(filterValue.getKey(), stored);
                        }
                        stored.add(filterValue.getValue());
                    });
        }
        Map<String, Object> filters = new HashMap<>();
        filters.put("attributes", filterMap);
        filterBody.put("filter", filters);
        return filterBody;
    }

    /**
     * Colour and text searches send the same request shape, built from whatever terms the
     * ProductSearch holds. Any Exception, including parsing failures, switches to the local
     * provider.
     */
    @Override
    public List<SearchResult> searchColor(final ProductSearch search) {
        try {
            return executeSearch(search);
        } catch (Exception e) {
            return new LocalSearchProvider().searchColor(search);
        }
    }

    @Override
    public List<SearchResult> searchText(final ProductSearch productSearch) {
        try {
            return executeSearch(productSearch);
        } catch (Exception e) {
            return new LocalSearchProvider().searchText(productSearch);
        }
    }

    /**
     * Sends the search and maps each product to a SearchResult; a non-2xx response throws so the
     * caller falls back.
     */
    private List<SearchResult> executeSearch(ProductSearch productSearch) throws Exception {
        Call<JsonObject> searchCall = mSearchService.searchProducts(sessionToken, subscriptionID, getRequestBody(productSearch));
        final Response<JsonObject> response = searchCall.execute();

        if (response.isSuccessful()) {
            final JsonObject body = response.body();
            final JsonArray products = body.getAsJsonArray("products");
            // "count" only sizes the list's initial capacity; the number of results is the length
            // of the "products" array.
            final List<SearchResult> searchResults = new ArrayList<>(body.get("count").getAsInt());
            for (JsonElement product : products) {

                // dE is present only when the server computed a colour distance; otherwise the
                // result carries null.
                Double deltaE = null;
                if (product.getAsJsonObject().has("dE")) {
                    deltaE = product.getAsJsonObject().get("dE").getAsDouble();
                }

                // Defaults to the first colour (index 0) when the server names no matched colour.
                int matchedIndex = 0;
                if (product.getAsJsonObject().has("matched_color_index")) {
                    matchedIndex = product.getAsJsonObject().get("matched_color_index").getAsInt();
                }

                Product parsedProduct = Product.create(product.getAsJsonObject());
                SearchResult result = new SearchResult(parsedProduct, deltaE, matchedIndex, null);
                searchResults.add(result);
            }

            return searchResults;
        } else throw new IOException();
    }

    /**
     * Builds the body wrapped as {"search": {...}}, with paging, language, filters, text term,
     * sorts and, for colour searches, Lab values. Filters here are keyed by the SearchFilter key
     * with its values, unlike getFilterRequestBody, which groups by attribute key.
     */
    private static Map<String, Object> getRequestBody(ProductSearch productSearch) {
        final Map<String, Object> searchRequestBody = new HashMap<>();
        searchRequestBody.put("limit", productSearch.getLimit());
        searchRequestBody.put("skip", productSearch.getSkip());
        searchRequestBody.put("lang", "en");
        searchRequestBody.put("includeDE", true);


        Map<String, Object> attributes = new HashMap<>();
        for (SearchFilter searchFilter : productSearch.getSearchFilters()) {
            attributes.put(searchFilter.getKey(), searchFilter.getValues());
        }

        Map<String, Object> filters = new HashMap<>();
        // Add the inspirations category when an inspiration search is requested.
        if (productSearch.isInspirationSearch()) {
            // Appends "Inspirations" to a category collection already present from the search's
            // filters, or else starts a new list holding only it.
            Collection<String> categories = (Collection<String>) attributes.get("category");
            if (categories == null) {
                categories = new ArrayList<>();
            }
            categories.add("Inspirations");
            attributes.put("category", categories);
        }
        filters.put("attributes", attributes);
        searchRequestBody.put("filter", filters);

        if (!TextUtils.isEmpty(productSearch.getSearchTerm())) {
            searchRequestBody.put("text_term", productSearch.getSearchTerm());
        }

        // true means ascending. Example: {"Hue": true, "Vendor Order": false} becomes
        // [{"hue":"ASC"},{"vendor_order":"DESC"}], listed in the iteration order of getSorts.
        List<Map<String, String>> sorts = new ArrayList<>();
        for (Map.Entry<String, Boolean> sort : productSearch.getSorts().entrySet()) {
            String sortKey = sort.getKey().toLowerCase();
            Map<String, String> sortMap = new HashMap<>();
            // Lowercasing alone would give "vendor order", so this display name is mapped to the
            // server's field name.
            if (sort.getKey().equals("Vendor Order")) {
                sortKey = "vendor_order";
            }
            sortMap.put(sortKey, sort.getValue() ? "ASC" : "DESC");
            sorts.add(sortMap);
        }
        searchRequestBody.put("sort", sorts);

        // Colour searches add Lab data; a text-only search skips this whole block.
        ColorSearchTerm searchTerm = productSearch.getColorSearchTerm();
        if (searchTerm != null) {
            // The adjusted colour is converted to D50 before being sent, along with the illuminant
            // and observer of the converted value.
            LabColor calculatedDeviceLab = searchTerm.getAdjustedLabColor()
                    .toLab(Illuminants.D50);
            Map<String, Object> adjustedLabMap = new HashMap<>();
            adjustedLabMap.put("L", calculatedDeviceLab.getL());
            adjustedLabMap.put("a", calculatedDeviceLab.getA());
            adjustedLabMap.put("b", calculatedDeviceLab.getB());
            adjustedLabMap.put("illuminant", calculatedDeviceLab.getIlluminant().toString());
            adjustedLabMap.put("observer", calculatedDeviceLab.getObserverAngle().toString());

            searchRequestBody.put("adjusted_lab", adjustedLabMap);

            // Batched colours are requested for the target illuminant and observer, and each one
            // is converted to D50 for the unifiedBatchLabs list.
            List<BatchedLabColor> batchedColors = searchTerm.getBatchedLabColors(productSearch.getTargetIlluminant(), productSearch.getTargetObserver());
            searchRequestBody.put("target_illuminant", productSearch.getTargetIlluminant());
            searchRequestBody.put("target_observer", productSearch.getTargetObserver());
            if (productSearch.getTargetBatch() != null) {
                searchRequestBody.put("target_batch", productSearch.getTargetBatch());
            }
            if (batchedColors != null && !batchedColors.isEmpty()) {
                List<Map<String, Object>> unifiedBatchLabColors = new ArrayList<>();
                for (BatchedLabColor batchedColor : batchedColors) {
                    Map<String, Object> unifiedBatchLabColor = new HashMap<>();
                    Map<String, Object> unifiedLabMap = new HashMap<>();
                    calculatedDeviceLab = batchedColor.toLab(Illuminants.D50);
                    unifiedLabMap.put("L", calculatedDeviceLab.getL());
                    unifiedLabMap.put("a", calculatedDeviceLab.getA());
                    unifiedLabMap.put("b", calculatedDeviceLab.getB());
                    unifiedLabMap.put("illuminant", calculatedDeviceLab.getIlluminant().toString());
                    unifiedLabMap.put("observer", calculatedDeviceLab.getObserverAngle().toString());
                    unifiedBatchLabColor.put("device_lab", unifiedLabMap);
                    unifiedBatchLabColor.put("device_batch", batchedColor.getBatch());
                    unifiedBatchLabColors.add(unifiedBatchLabColor);
                }
                searchRequestBody.put("unifiedBatchLabs", unifiedBatchLabColors);

                // The last batched colour also fills the top-level device_lab and device_batch,
                // using its own L, a, b, illuminant and observer, not the D50 conversion.
                BatchedLabColor lastBatch = batchedColors.get(batchedColors.size() - 1);
                Map<String, Object> labColor = new HashMap<>();
                labColor.put("L", lastBatch.getL());
                labColor.put("a", lastBatch.getA());
                labColor.put("b", lastBatch.getB());
                labColor.put("illuminant", lastBatch.getIlluminant().toString());
                labColor.put("observer", lastBatch.getObserverAngle().toString());
                searchRequestBody.put("device_lab", labColor);
                searchRequestBody.put("device_batch", lastBatch.getBatch());
            }
        }

        // The server expects all search parameters nested under a single "search" key.
        final Map<String, Object> body = new HashMap<>();
        body.put("search", searchRequestBody);
        return body;
    }

}
