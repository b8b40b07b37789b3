package com.welnemex.search;

import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Where filters and searches are answered: the downloaded catalogue or the search service.
 */
interface SearchProvider {

    /**
     * Every filter of the catalogue (or of its inspirations), with all of its values.
     */
    Collection<SearchFilter> fetchAllFilters(boolean inspiration, Collection<SearchFilter> additionalFilters);

    /**
     * The filter keys and translated values still available among the inspirations that match
     * the given filters.
     */
    Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> searchFilters) throws IOException;

    /**
     * The filter keys and translated values still available among the products that match the
     * given filters.
     */
    Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> searchFilters) throws IOException;

    Map<String, Collection<String>> fetchFilters(boolean inspiration, Collection<SearchFilter> searchFilters);

    /**
     * ProductSearch.execute calls this only when a colour term is set.
     */
    List<SearchResult> searchColor(ProductSearch search);

    /**
     * ProductSearch.execute calls this when no colour term is set.
     */
    List<SearchResult> searchText(ProductSearch search);
}
