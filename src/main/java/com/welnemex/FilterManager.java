/*
 * Bridges React Native filter requests to SearchFilterSet by wrapping its callback-based
 * operations in CompletableFutures. fetchFilterSet builds a fresh set and waits for its
 * initialization. performFilterOperation rebuilds a set from three filter lists in a JS map,
 * chooses online or offline mode, and then adds or removes one attribute. Both return the
 * resulting SearchFilterSet.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.concurrent.CompletableFuture;

/**
 * Process-wide singleton; each call runs on the common async pool and blocks that worker until the
 * SearchFilterSet callback fires, or fails with the SearchFilterSet's failure.
 */
public class FilterManager {
  private static final FilterManager INSTANCE = new FilterManager();
  static final String TAG = "Variable-SDK";
  static final boolean D = false;
  public static FilterManager instance() {
    return INSTANCE;
  }

  public CompletableFuture<SearchFilterSet> fetchFilterSet(boolean isInspirationsFilterSet, boolean preferOnline) {
    return CompletableFuture.supplyAsync(() -> {
      // The callback API is turned into a blocking result with a one-count latch; a failed fetch
      // fires no callback and fails this future through join.
      CountDownLatch latch = new CountDownLatch(1);
      AtomicReference<SearchFilterSet> ref = new AtomicReference<>();
      // join() waits for the future returned by initialize. The latch then covers the case where
      // the callback fires after that future has completed.
      new SearchFilterSet().preferOnline(preferOnline).isInspirationsFilterSet(isInspirationsFilterSet).initialize(filterSet -> {
        ref.set(filterSet);
        latch.countDown();
      }).join();
      try {
        latch.await();
      } catch (InterruptedException e) {
      }
      return ref.get();
    });
  }

  public CompletableFuture<SearchFilterSet> performFilterOperation(ReadableMap descriptor,
                                                                          ReadableMap filterSetMap,
                                                                          boolean addEvent){
    return CompletableFuture.supplyAsync(() -> {
      final Collection<SearchFilter> availableFilters = JSONUtility.parseSearchFilters(filterSetMap, "availableFilters");
      final Collection<SearchFilter> selectedFilters = JSONUtility.parseSearchFilters(filterSetMap, "selectedFilters");
      final Collection<SearchFilter> allFilters = JSONUtility.parseSearchFilters(filterSetMap, "allFilters");
      // The descriptor's "kt" and "vt" entries become the key and value passed to add or remove
      // below.
      final String key = descriptor.getString("kt");
      final String value = descriptor.getString("vt");
      final boolean isInspirationsFilterSet = filterSetMap.getBoolean("isInspirationsFilterSet");

      // "online" and "offline" force the mode; any other value, or no online_mode key, falls back
      // to isInspirationsFilterSet. For example, "auto" with isInspirationsFilterSet true gives
      // preferOnline true.
      boolean preferOnline;
      if(filterSetMap.hasKey("online_mode")){
        String onlineMode = filterSetMap.getString("online_mode");
        switch (onlineMode){
          case "online":
            preferOnline = true;
            break;
          case "offline":
            preferOnline = false;
            break;
          default:
            preferOnline = isInspirationsFilterSet;
        }
      }else{
        preferOnline = isInspirationsFilterSet;
      }
      final CountDownLatch latch = new CountDownLatch(1);
      SearchFilterSet filterSet = new SearchFilterSet(allFilters, availableFilters, selectedFilters).preferOnline(preferOnline).isInspirationsFilterSet(isInspirationsFilterSet);
      // The callback's argument is ignored; the future yields the filterSet object built above.
      if(addEvent){
        filterSet.add(key, value, ignored -> latch.countDown()).join();
      }else{
        filterSet.remove(key, value, ignored -> latch.countDown()).join();
      }
      try {
        latch.await();
      } catch (InterruptedException e) {
      }
      return filterSet;
    });
  }
}
