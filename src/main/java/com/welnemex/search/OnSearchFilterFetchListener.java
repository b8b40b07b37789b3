package com.welnemex.search;

/**
 * Called once a filter set has fetched or updated its filters.
 */
public interface OnSearchFilterFetchListener {

    /**
     * Receives the filter set whose filters were fetched or updated.
     */
    void onFilterFetch(SearchFilterSet filterSet);
}
