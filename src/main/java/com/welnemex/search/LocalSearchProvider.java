package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.Product;
import com.welnemex.product.SearchResult;
import com.welnemex.search.sql.FiltersDatabaseHelper;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Provider that executes its search filters against the models stored locally in
 * Variable.
 */
class LocalSearchProvider implements SearchProvider {

    private final RealmConfiguration realmConfig;

    public LocalSearchProvider() {
        this.realmConfig = RealmManager.getProductConfiguration(Variable.instance().getConfiguration());
    }

    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean inspiration, Collection<SearchFilter> additionalFilters) {
        final long start = System.currentTimeMillis();
        try (final Realm realm = Realm.getInstance(realmConfig)) {

            // creating the map which is going to be the source for all filters
            final Map<String, SearchFilter> filtersMap = new HashMap<>();

            // perform the query which will get all the distinct filter attributes
            final RealmQuery<LocalProductAttribute> filtersQuery = realm.where(LocalProductAttribute.class)
                    .equalTo("isFilter", true)
                    .distinct("kvHash");
            // The results are frozen so they can be read from any thread. A live Realm result is
            // bound to the thread that opened it.
            final RealmResults<LocalProductAttribute> results = filtersQuery.findAll().freeze();
            // One thread fills the map: a parallel stream lost filters to races on this HashMap.
            results.stream().forEach(a -> {
                // group the attributes by their key
                final String key = a.getKey();
                SearchFilter existingSearchFilter = filtersMap.get(key);
                if (existingSearchFilter == null) {
                    existingSearchFilter = new SearchFilter(key);
                    filtersMap.put(key, existingSearchFilter);
                }
                // create the copy and keep it locally
                LocalProductAttribute copy = new LocalProductAttribute(a);
                existingSearchFilter.add(copy);
            });

            return filtersMap.values();
        } catch (Exception ex) {
            Log.e("Variable-SDK", "fetchAllFilters error", ex);
            // The exception is rethrown after logging. The finally block still logs the elapsed
            // time on success and on failure.
            throw ex;
        } finally {
            final long end = System.currentTimeMillis();
            final long elapsed = end - start;
            Log.d("Variable-SDK", "fetchAllFilters isInspiration: " + inspiration + " took: " + elapsed + " ms");
        }
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> searchFilters) {
        return executeFilterSearchUsingRealm(true, searchFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> searchFilters) {
        return executeFilterSearchUsingRealm(false, searchFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean inspiration, Collection<SearchFilter> searchFilters) {
        if (inspiration) {
            return fetchInspirationFilters(searchFilters);
        } else {
            return fetchProductFilters(searchFilters);
        }
    }

    /**
     * Executes the filter search using Realm.
     *
     * @return The filter data.
     */
    private Map<String, Collection<String>> executeFilterSearchUsingRealm(boolean inspiration, Collection<SearchFilter> searchFilters) {
        Map<String, Collection<String>> filtersMap = new HashMap<>();
        try (final Realm realm = Realm.getInstance(realmConfig)) {
            final RealmQuery<LocalProductDetail> realmQuery = realm.where(LocalProductDetail.class);


            // if we have additional filters then we filter the search results with them
            if (searchFilters != null && !searchFilters.isEmpty()) {
                for (final SearchFilter filter : searchFilters) {
                    // The hash array is expected to use the same format as the kvHash values
                    // stored on attributes.
                    final String[] filterArray = filter.toHashArray();
                    // even if the array is empty the operation won't fail because it just
                    // means that there will be no matches for it
                    realmQuery.in("filters.kvHash", filterArray);
                }
            }

            final long t = System.currentTimeMillis();
            realmQuery.findAll()
                    .freeze()
                    .stream()
                    .flatMap(x -> x.internalProductFilters().stream())
                    .forEach(a -> {
                        final String key = a.getKey();
                        Collection<String> stringSet = filtersMap.get(key);
                        if (stringSet == null) {
                            stringSet = new HashSet<>();
                            filtersMap.put(key, stringSet);
                        }
                        stringSet.add(a.getTranslatedValue());
                    });
            final long end = System.currentTimeMillis();
            final long elapsed = end - t;
            Log.d("Variable-SDK", "[executeFilters] " + elapsed + " ms");
        } catch (Exception e) {
            Log.e("Variable-SDK", "fetch filters error", e);
            throw e;
        }
        return filtersMap;
    }

    /**
     * Executes the filter search using our local sql database.
     *
     * @return The filter data.
     */
    private Map<String, Collection<String>> executeFilterSearch(boolean inspiration, Collection<SearchFilter> searchFilters) {
        final Map<String, Collection<String>> filtersMap = FiltersDatabaseHelper.selectFilters(Variable.instance().getConfiguration(), inspiration, searchFilters);
        // An empty result is returned as it is, without adding entries for the requested filters.
        if (filtersMap.size() == 0) {
            return filtersMap;
        }
        // make sure every requested filter has an entry in the result
        for (SearchFilter omittedFilter : searchFilters) {
            Collection<String> filterValues = filtersMap.get(omittedFilter.getKey());
            if (filterValues == null) {
                filtersMap.put(omittedFilter.getKey(), new HashSet<>());
            } else {
                // adding back the values of the requested filter
                filterValues.addAll(omittedFilter.getValues());
            }
        }
        return filtersMap;
    }

    /**
     * Orders two colors by the number each is given in the map.
     */
    static int compareBySearchColor(HashMap<String, Integer> colors, String color1, String color2) {
        return Integer.compare(colors.get(color1), colors.get(color2));
    }

    /**
     * A class that keeps track of the distance for the color search.
     */
    private static class Node {

        /**
         * The distance.
         */
        double dE;

        /**
         * The index within the original parsed color.
         */
        int matchingColorIndex;

        /**
         * The batch.
         */
        String batch;

        public Node(double dE, int index, String batch) {
            this.set(dE, index, batch);
        }

        /**
         * This overload leaves the batch unchanged.
         */
        public void set(double dE, int index) {
            this.dE = dE;
            this.matchingColorIndex = index;
        }

        public void set(double dE, int index, String batch) {
            this.dE = dE;
            this.matchingColorIndex = index;
            this.batch = batch;
        }
    }

    /**
     * Compares a stored color against the searched color. If the distance is within the threshold
     * and better than the match we have then we update it.
     *
     * @param d50 The actual LAB value.
     * @param obc The OfflineBatchedLabColor object that is within the database for a color batch.
     * @param ps  The product search search details.
     * @param map The map of current matches. This method modifies the map to add or update the data
     *            as needed.
     */
    private void compare(final LabColor d50, final OfflineBatchedLabColor obc, final ProductSearch ps, final HashMap<String, Node> map) {
        double distance = obc.compare(ps.getColorDeltaType(), d50);
        // check if the distance is inside our threshold
        if (distance < ps.getMaximumAcceptableDeltaE()) {
            // check if we already have a match
            final Node n = map.get(obc.realmGet$owningProductUUID());
            if (n == null) {
                // first time we encounter this match so add it
                map.put(obc.realmGet$owningProductUUID(),
                        new Node(distance, obc.realmGet$owningCompositionDetailPosition(), obc.getBatch()));
            } else if (distance < n.dE) {
                // we already have a match and this one is closer
                // an adjusted color only replaces a match that has no batch
                boolean isAdjusted = obc.getBatch().equals("adjusted");
                // A closer "adjusted" match only replaces an existing match whose batch is null. A
                // closer match from any other batch always replaces the existing one.
                if (!isAdjusted || (isAdjusted && n.batch == null)) {
                    n.set(distance, obc.realmGet$owningCompositionDetailPosition(), obc.getBatch());
                }
            }
        }
    }

    @Override
    public List<SearchResult> searchColor(ProductSearch search) {
        try (final Realm realm = Realm.getInstance(realmConfig)) {
            final long t1 = System.currentTimeMillis();
            // find the closest match based off of the best alignments
            final ColorSearchTerm colorSearchTerm = Objects.requireNonNull(search.getColorSearchTerm(), "expected a color search term");

            // get the batches that we support and destructure them into multiple batches
            final List<BatchedLabColor> batches = colorSearchTerm.getBatchedLabColors(
                    search.getTargetIlluminant(),
                    search.getTargetObserver()
            );

            // When the list of batches is empty, only the adjusted color is searched, if one is
            // present.
            final List<BatchedLabColor> searchColors = batches != null ? batches : new ArrayList<>();
            if (search.hasAdjustedLabColor()) {
                searchColors.add(new BLC("adjusted", colorSearchTerm.getAdjustedLabColor()));
            }

            // key is the product UUID
            final HashMap<String, Node> map = new HashMap<>(search.getLimit() * 3);
            // this query returns the stored colors within 30 units of L, a and b
            // of each of the searchColors
            for (final BatchedLabColor color : searchColors) {
                final RealmQuery<OfflineBatchedLabColor> realmQuery = buildRealmQuery(realm, search);

                labQueryWithBatch(realmQuery, color, color.getIlluminant(), color.getObserverAngle())
                        .findAll()
                        .freeze()
                        .stream()
                        .forEach(obc -> {
                            // The search color is converted to Lab under its own illuminant for
                            // each stored color. The stored values are the d50 fields, so both
                            // sides must describe the same illuminant for the distance to mean
                            // anything.
                            compare(color.toLab(color.getIlluminant()), obc, search, map);
                        });
            }

            final long t2 = System.currentTimeMillis();
            final long elapsed = t2 - t1;
            Log.d("Variable-SDK", "[search] forEach took " + elapsed + " ms");

            // A skip larger than the match count returns an empty list. A skip equal to the match
            // count gets past this check, and the stream skip below then yields no results.
            if (map.size() == 0 || search.getSkip() > map.size()) {
                return new ArrayList<>();
            }

            // once we have our search results sort them by their distance
            // equal distances are kept as separate entries
            final long t3a = System.currentTimeMillis();
            final TreeSet<String> keys = new TreeSet<>((o1, o2) -> {
                // The comparator never returns 0, so products with equal distance are all kept in
                // the set. It also means lookups through this set by key would not find anything.
                final int comparechange = Double.compare(Objects.requireNonNull(map.get(o1)).dE, Objects.requireNonNull(map.get(o2)).dE);
                return comparechange == 0 ? 1 : comparechange;
            });
            keys.addAll(map.keySet());

            final long t3b = System.currentTimeMillis();
            Log.d("Variable-SDK", "[search] sort  took " + (t3b - t3a) + " ms");

            // copy the ranked products within the skip and limit out of Realm
            // into unmanaged objects to return to clients
            final long t4a = System.currentTimeMillis();
            final List<SearchResult> results = new ArrayList<>(search.getLimit());
            keys.stream()
                    .skip(search.getSkip())
                    .limit(search.getLimit())
                    .forEach(k -> {
                        final LocalProductDetail detail = realm.where(LocalProductDetail.class)
                                .equalTo("uuid", k)
                                .findFirst();
                        // A color can still point to a product UUID that has no detail row. Such
                        // products are dropped, so the page can come out shorter than the limit.
                        if (detail == null) {
                            // skip products that are no longer stored
                            return;
                        }
                        final Node n = map.get(k);
                        if (n != null) {
                            // The detail is copied out because the Realm instance is closed when
                            // this method returns.
                            results.add(new SearchResult(realm.copyFromRealm(detail), n.dE, n.matchingColorIndex, n.batch));
                        }
                    });
            final long t4b = System.currentTimeMillis();
            Log.d("Variable-SDK", "[search] building search results took " + (t4b - t4a) + " ms");
            return results;
        }
    }

    @Override
    public List<SearchResult> searchText(ProductSearch search) {
        try (final Realm realm = Realm.getInstance(realmConfig)) {
            final RealmQuery<LocalProductDetail> realmQuery = realm.where(LocalProductDetail.class);

            if (!TextUtils.isEmpty(search.getSearchTerm())) {
                // match the translated attribute values against the term, ignoring case
                realmQuery.like("attributes.valTranslated", search.getSearchTerm(), Case.INSENSITIVE);
            }

            // getting the search filters which we will use to filter our results
            final List<SearchFilter> searchFilters = search.getSearchFilters();

            // if we have additional filters then we filter the search results with them
            if (!searchFilters.isEmpty()) {
                realmQuery.beginGroup();
                for (final SearchFilter filter : searchFilters) {
                    // Inside each group, key and val are conditions on the same filters list. Each
                    // group therefore requires a filter with this key whose value is one of the
                    // requested values. The groups are combined with AND across filters.
                    realmQuery.beginGroup().equalTo("filters.key", filter.getKey())
                            .in("filters.val", filter.toValuesArray())
                            .endGroup();
                }
                realmQuery.endGroup();
            }
            if (search.isInspirationSearch() != null) {
                realmQuery.beginGroup()
                        .equalTo("isInspiration", search.isInspirationSearch())
                        .endGroup();
            }
            final int sortCount = search.getSorts().size();

            if (sortCount > 0) {
                final String[] sortFields = new String[sortCount];
                final Sort[] sortDirections = new Sort[sortCount];
                int idx = 0;
                for (final Map.Entry<String, Boolean> e : search.getSorts().entrySet()) {
                    sortFields[idx] = e.getKey()
                            .toLowerCase()
                            .replace("vendor order", "vendorOrder"); // restore the camel case of vendorOrder after lowercasing

                    // A true value sorts ascending and a false value sorts descending. The Boolean
                    // is unboxed here, so a null value throws.
                    sortDirections[idx] = e.getValue() ? Sort.ASCENDING : Sort.DESCENDING;
                    idx++;
                }
                realmQuery.sort(sortFields, sortDirections);
            }

            final long temp_t3 = System.currentTimeMillis();
            final RealmResults<LocalProductDetail> details = realmQuery.findAll();
            final long temp_t4 = System.currentTimeMillis();
            Log.d("Variable-SDK", "executed query " + (temp_t4 - temp_t3) + " ms");

            // A skip equal to the result size passes this check, but then maxIndex is below the
            // start index, so the loop never runs and an empty list comes back.
            if (search.getSkip() > details.size()) {
                // does not make sense to do any more work
                return new ArrayList<>();
            }

            // limit and skip
            final LinkedList<SearchResult> list = new LinkedList<>();

            final long temp_t5 = System.currentTimeMillis();
            // copy only the results within the skip and limit
            final int maxIndex = Math.min(details.size() - 1, search.getSkip() + search.getLimit() - 1);
            // A negative skip is treated as zero.
            for (int index = Math.max(0, search.getSkip()); index <= maxIndex; index++) {
                // Each row is copied out of Realm so the result can still be used after the Realm
                // closes at the end of this try block.
                final Product p = realm.copyFromRealm(details.get(index));
                list.addLast(new SearchResult(p, 0));
            }

            final long temp_t6 = System.currentTimeMillis();
            Log.d("Variable-SDK", "limit_and_skip took: " + (temp_t6 - temp_t5) + " ms");
            return list;
        }
    }

    /**
     * builds the query based on the search parameters.
     *
     * @param realm  The current realm context.
     * @param search The search criteria.
     * @return The query we would like to run.
     */
    private static RealmQuery<OfflineBatchedLabColor> buildRealmQuery(Realm realm, ProductSearch search) {
        final RealmQuery<OfflineBatchedLabColor> rq = realm.where(OfflineBatchedLabColor.class);

        // getting the search filters which we will use to filter our results
        final List<SearchFilter> searchFilters = search.getSearchFilters();

        // if we have additional filters then we filter the search results with them
        if (!searchFilters.isEmpty()) {
            // All filter groups sit inside one outer group, so they are combined with AND across
            // filters.
            rq.and().beginGroup();
            for (final SearchFilter filter : search.getSearchFilters()) {
                rq.beginGroup().equalTo("products.filters.key", filter.getKey())
                        // implicitly creates a OR group inside AND
                        .in("products.filters.val", filter.toValuesArray())
                        .endGroup();
            }
            rq.endGroup();
        }
        if (search.isInspirationSearch() != null) {
            rq.beginGroup()
                    .equalTo("products.isInspiration", search.isInspirationSearch())
                    .endGroup();
        }
        return rq;
    }

    /**
     * A simple LAB query method that returns the same query object so we can attach more methods.
     *
     * @param rq             Query object that will be operating on the database.
     * @param labColor       The LAB color we would like to match up to.
     * @param targetIlluminant The target illuminant.
     * @param targetObserver The target observer.
     * @return A query object so we can attach more operations on the data.
     */
    private static RealmQuery<OfflineBatchedLabColor> labQueryWithBatch(RealmQuery<OfflineBatchedLabColor> rq, BatchedLabColor labColor, Illuminants targetIlluminant, Observer targetObserver) {
        // This is a coarse box prefilter of ±30 on each of d50L, d50A and d50B before the real
        // delta-E comparison. For example, L = 50 selects stored L values from 20 to 80. Any match
        // farther than 30 on one axis is never compared.
        return rq.beginGroup()
                .equalTo("batch", labColor.getBatch()).and()
                .between("d50L", (float) labColor.getL() - 30f, (float) labColor.getL() + 30f).and()
                .between("d50A", (float) labColor.getA() - 30f, (float) labColor.getA() + 30f).and()
                .between("d50B", (float) labColor.getB() - 30f, (float) labColor.getB() + 30f).and()
                .equalTo("illuminant", targetIlluminant.name()).and()
                .equalTo("observer", targetObserver.name())
                .endGroup();
    }
}
