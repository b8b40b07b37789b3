/*
 * Tracks three maps of filters keyed by filter key, ignoring case: every filter known, those still
 * available under the current selection, and those selected. initialize fills the first two from
 * the provider, keeping only keys with more than one value; add and remove change the selection
 * and then call update, which asks the provider which values stay reachable and rebuilds the
 * available map from the full one. The provider is local by default and becomes remote through
 * preferOnline or isInspirationsFilterSet(true). Changes run on background futures and, on
 * success, end by handing the listener to ThreadMarshaller.dispatch.
 */
package com.welnemex.search;

import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.product.ProductAttribute;
import com.welnemex.util.ThreadMarshaller;

import java.util.function.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import java8.util.concurrent.CompletableFuture;

public final class SearchFilterSet {
    private boolean isInspirationSet = false;
    private final Map<String, SearchFilter> selectedFilters;
    private final Map<String, SearchFilter> availableSearchFilters;
    private final Map<String, SearchFilter> allFilters;
    private SearchProvider provider;

    public SearchFilterSet() {
        // Case-insensitive ordering makes lookups such as get("Color") find a filter stored under
        // "color".
        this.selectedFilters = new TreeMap<>(String::compareToIgnoreCase);
        this.availableSearchFilters = new TreeMap<>(String::compareToIgnoreCase);
        this.allFilters = new TreeMap<>(String::compareToIgnoreCase);
        this.provider = new LocalSearchProvider();
    }

    public SearchFilterSet(Collection<SearchFilter> allCollection,
                           Collection<SearchFilter> availCollection,
                           Collection<SearchFilter> selectedCollection) {
        this();
        // The three maps are filled on separate futures, and join blocks the constructor until all
        // of them finish.
        CompletableFuture.allOf(
                CompletableFuture.supplyAsync(() -> {
                    SearchFilterSet.addAll(allCollection, allFilters);
                    return allFilters;
                }),

                CompletableFuture.supplyAsync(() -> {
                    SearchFilterSet.addAll(availCollection, availableSearchFilters);
                    return availableSearchFilters;
                }),

                CompletableFuture.supplyAsync(() -> {
                    SearchFilterSet.addAll(selectedCollection, selectedFilters);
                    return selectedFilters;
                })
        ).join();
    }

    /**
     * A filter whose key is already present is merged into the stored filter rather than replacing
     * it, so its values are added to the existing set. Always returns true.
     */
    static private boolean add(Map<String, SearchFilter> set, SearchFilter filter) {
        SearchFilter tgt = set.get(filter.getKey());
        if (tgt == null) {
            set.put(filter.getKey(), filter);
        } else {
            tgt.addAll(filter.getAttributes());
        }

        return true;
    }

    static private boolean addAll(Collection<SearchFilter> filters, Map<String, SearchFilter> tgtMap) {
        // each future is joined before the next element is mapped, so the map is filled one filter at a time
        filters
                .stream()
                .map(searchFilter -> CompletableFuture.supplyAsync(() -> {
                    return add(tgtMap, searchFilter);
                }))
                .forEach(CompletableFuture::join);

        return true;
    }

    /**
     * Passing false only clears the flag; it does not switch the provider back to local.
     */
    public SearchFilterSet isInspirationsFilterSet(boolean isInspirationSet) {
        this.isInspirationSet = isInspirationSet;
        if (isInspirationSet) {
            preferOnline(true);
        }
        return this;
    }

    /**
     * Returns the map's live values view, so later selection changes show through it.
     */
    public Collection<SearchFilter> getSelectedFilters() {
        return selectedFilters.values();
    }

    /**
     * Returns an empty list for a key that is not selected, otherwise the selected translated
     * values.
     */
    public Collection<String> getSelectedValues(String key) {
        SearchFilter f = selectedFilters.get(key);
        if (f == null) {
            return new ArrayList<>();
        }

        return f.getValues();
    }

    /**
     * The session token and subscription ID are read from the global configuration at the moment
     * of the call.
     */
    public SearchFilterSet preferOnline(boolean preferOnline) {
        if (preferOnline) {
            Configuration cfg = Variable.instance().getConfiguration();
            provider = new RemoteSearchProvider(cfg.getSessionToken(), cfg.getSubscriptionID());
        } else {
            provider = new LocalSearchProvider();
        }
        return this;
    }

    /**
     * Looks up by key first; failing that, scans for an attribute whose key or translated key
     * equals the argument and re-reads the map under that attribute's translated key, then its
     * key. For example, "Farbe" with a filter stored as "color" whose attributes carry translated
     * key "Farbe": the direct get misses, the scan finds the attribute, get("Farbe") misses and
     * get("color") returns the filter.
     */
    private static SearchFilter find(Map<String, SearchFilter> sources, String keyOrValue) {
        SearchFilter result = sources.get(keyOrValue);
        if (result != null) {
            return result;
        }
        ProductAttribute attr = null;
        for (SearchFilter filter : sources.values()) {
            if (filter == null) {
                continue;
            }

            attr = filter.getAttribute(attribute -> Objects.equals(attribute.getKey(), keyOrValue) || Objects.equals(attribute.getTranslatedKey(), keyOrValue));
            if (attr != null) {
                break;
            }
        }
        if (attr == null) {
            return null;
        }

        result = sources.get(attr.getTranslatedKey());

        return (result != null) ? result : sources.get(attr.getKey());
    }

    /**
     * Value matching is exact and case-sensitive against either the translated value or the raw
     * value. When the key is not a map key, only attributes whose translated key equals it are
     * searched, across all filters; null means no match.
     */
    private static ProductAttribute find(Map<String, SearchFilter> sources, String keyOrValue, String match) {
        final Predicate<ProductAttribute> byValueOrTranslatedValue = attribute -> {
            return Objects.equals(attribute.getTranslatedValue(), match) || Objects.equals(attribute.getValue(), match);
        };

        if (sources.containsKey(keyOrValue)) {
            return Objects.requireNonNull(sources.get(keyOrValue)).getAttribute(byValueOrTranslatedValue);
        }

        final Predicate<ProductAttribute> byTranslatedKeyAndValue = productAttribute -> Objects.equals(productAttribute.getTranslatedKey(), keyOrValue) && byValueOrTranslatedValue.test(productAttribute);
        for (SearchFilter filter : sources.values()) {
            ProductAttribute attr = filter.getAttribute(byTranslatedKeyAndValue);
            if (attr != null) {
                return attr;
            }
        }

        return null;
    }

    public SearchFilter getAvailableSearchFilter(String keyOrValue) {
        return find(availableSearchFilters, keyOrValue);
    }

    public Collection<SearchFilter> getAvailableFilters() {
        return availableSearchFilters.values();
    }

    public Collection<SearchFilter> getAllFilters() {
        return allFilters.values();
    }

    public Collection<String> getAvailableKeys() {
        return availableSearchFilters.keySet();
    }

    /**
     * Fetches the filters in the background and then calls the listener; a failed fetch calls no
     * listener and fails the returned future instead.
     */
    public CompletableFuture<Void> initialize(OnSearchFilterFetchListener listener) {
        // Filters come back from the provider with no selection passed, and the same filter object
        // is stored in both maps.
        return CompletableFuture.runAsync(() -> {
            provider.fetchAllFilters(isInspirationSet, null)
                    .stream()
                    .forEach(filter -> {
                        // A key with one value or none offers no choice and is left out of both
                        // maps.
                        if (filter.sizeOfValues() > 1) {
                            allFilters.put(filter.getKey(), filter);
                            availableSearchFilters.put(filter.getKey(), filter);
                        }
                    });
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
        });
    }

    /**
     * Selects the value and then calls the listener; a failed update calls no listener and fails the
     * returned future instead.
     */
    public CompletableFuture<Void> add(String keyOrValue, String match, OnSearchFilterFetchListener listener) {
        // The attribute is resolved against every known filter, while the selected filter is
        // looked up by key or translated key among the selected ones.
        ProductAttribute add = find(allFilters, keyOrValue, match);
        SearchFilter filter = find(selectedFilters, keyOrValue);
        // The new filter is stored under the attribute's own key, also when it was looked up by its
        // translated key, so deselect finds it.
        if (filter == null) {
            filter = new SearchFilter(add.getKey(), Arrays.asList(add));
            selectedFilters.put(add.getKey(), filter);
        } else {
            // Adding a value already selected, compared by translated value ignoring case, changes
            // nothing; the listener is told at once.
            if (filter.containsValue(a -> a.getTranslatedValue().equalsIgnoreCase(add.getTranslatedValue()))) {
                ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
                return CompletableFuture.completedFuture(null);
            }

            // A value for a key that is no longer available is ignored; the listener is told at
            // once.
            if (!availableSearchFilters.containsKey(add.getKey())) {
                ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
                return CompletableFuture.completedFuture(null);
            }

            // Mutates the selected filter before the provider is asked; update may withdraw it
            // again.
            filter.add(add);
        }

        return CompletableFuture.runAsync(() -> {
            update(add, true);
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
        });
    }

    /**
     * The provider receives the whole current selection and returns, per key, the translated
     * values still reachable; didAdd tells whether this follows an add or a removal.
     */
    private void update(ProductAttribute added, boolean didAdd) {
        Map<String, SearchFilter> tgtFiltersMap = new HashMap<>();
        long before = System.currentTimeMillis();
        Map<String, Collection<String>> fetchedFilters = provider.fetchFilters(isInspirationSet, selectedFilters.values());
        long after = System.currentTimeMillis();
        Log.d("Variable-SDK", "fetchFilters took " + (after - before) + " ms");

        // An empty result after an add means the selection matches nothing, so the just-added value
        // is withdrawn again; after a removal nothing is withdrawn.
        if (fetchedFilters.size() == 0 && didAdd) {
            Log.d("Variable-SDK", "invalid filter set configuration. deselecting until valid");
            deselect(added.getKey(), added.getTranslatedValue());
            return;
        }

        // Each returned key is mapped back to its full filter, and only attributes whose
        // translated value appears in the returned list are kept, under the full filter's own key.
        fetchedFilters.entrySet().forEach(entry -> {
            SearchFilter sourceFilter = find(allFilters, entry.getKey());
            if (sourceFilter == null) {
                return;
            }
            Set<ProductAttribute> nAttrs = sourceFilter.getAttributes().parallelStream()
                    .filter(attr -> entry.getValue().contains(attr.getTranslatedValue())).collect(Collectors.toSet());
            tgtFiltersMap.put(sourceFilter.getKey(), new SearchFilter(sourceFilter.getKey(), nAttrs));
        });

        // The key just changed keeps its current available filter, so its other values stay
        // offered rather than being narrowed by its own selection.
        tgtFiltersMap.put(added.getKey(), availableSearchFilters.get(added.getKey()));

        // With a single selected key, that key is offered all its original values, since no other
        // key restricts it.
        if (selectedFilters.size() == 1) {
            String addedKey = selectedFilters.keySet().iterator().next();
            SearchFilter originalFilter = find(allFilters, addedKey);
            if (originalFilter == null) {
                Log.wtf("Variable-SDK", "did not find search filter (code 100)");
            }
            tgtFiltersMap.put(addedKey, new SearchFilter(addedKey, originalFilter.getAttributes()));
        }

        // The available map is replaced as a whole, so keys the provider no longer returns
        // disappear from it.
        availableSearchFilters.clear();
        availableSearchFilters.putAll(tgtFiltersMap);
    }

    /**
     * Called from update after an empty result with didAdd true; it calls update with false in
     * turn, so this withdrawal recurses at most once.
     */
    private void deselect(String keyOrValue, String match) {
        ProductAttribute withdraw = find(allFilters, keyOrValue, match);
        SearchFilter filter = selectedFilters.get(withdraw.getKey());
        if (filter == null) {
            return;
        }

        // Removing the last value of a key drops the key from the selection; otherwise only
        // attributes with the same raw value are removed.
        if (filter.sizeOfValues() == 1) {
            selectedFilters.remove(withdraw.getKey());
            availableSearchFilters.put(withdraw.getKey(), availableSearchFilters.get(withdraw.getKey()));
        } else {
            filter.remove(a -> Objects.equals(a.getValue(), withdraw.getValue()));
        }

        // An empty selection restricts nothing, so every known filter becomes available again
        // without asking the provider.
        if (selectedFilters.size() == 0) {
            availableSearchFilters.clear();
            availableSearchFilters.putAll(allFilters);
            return;
        }

        update(withdraw, false);
    }

    public CompletableFuture<Object> remove(String keyOrValue, String match, OnSearchFilterFetchListener listener) {
        // The listener runs only after deselect finishes on the background thread; a failed
        // deselect calls no listener and fails the returned future instead.
        return CompletableFuture.runAsync(() -> deselect(keyOrValue, match)).thenApply(ignored -> {
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
            return null;
        });
    }
}
