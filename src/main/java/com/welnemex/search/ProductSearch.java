/*
 * Holds mutable search settings that a caller fills in before calling execute; the chosen provider
 * then reads them back through the getters. By default a search returns the first 20 results from
 * offset 0, under D50 with the 2 degree observer, using DeltaE2000 with no distance cap, no
 * filters and no sorts. The online path reads the session token and subscription from the global
 * configuration only when execute runs, so that configuration must be ready by then.
 */
package com.welnemex.search;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of one product search. execute runs it on the search service when online is
 * preferred, else on the downloaded catalogue; a colour term makes it a colour search, otherwise
 * it is a text search.
 */
public class ProductSearch {

    private static final String[] SORT_KEYS = {"Name", "Code", "Hue", "Saturation", "Brightness", "Vendor Order"};

    private int limit = 20;
    private int skip = 0;
    private ColorSearchTerm colorSearchTerm;
    private Illuminants targetIlluminant = Illuminants.D50;
    private Observer targetObserver = Observer.TWO_DEGREE;
    private String targetBatch;
    private ColorDelta.Types colorDeltaType = ColorDelta.Types.DeltaE2000;
    private double maximumAcceptableDeltaE = Double.MAX_VALUE;
    private String searchTerm;
    private List<SearchFilter> searchFilters = new ArrayList<>();
    /**
     * Null means both kinds. Because the setter takes a primitive, it cannot be set back to null
     * once set.
     */
    private Boolean inspirationSearch;
    private boolean preferOnline = false;
    /**
     * Insertion order is the sort priority, so the map must keep that order.
     */
    private Map<String, Boolean> sorts = new LinkedHashMap<>();

    /**
     * The sort keys a search accepts.
     */
    public static String[] allSortKeys() {
        // Returns a copy, so callers cannot change the shared key list.
        return SORT_KEYS.clone();
    }

    public List<SearchResult> execute() {
        final SearchProvider provider;
        // A new provider is built on each call, so a changed token or subscription takes effect on
        // the next execute.
        if (preferOnline) {
            final Configuration cfg = Variable.instance().getConfiguration();
            provider = new RemoteSearchProvider(cfg.getSessionToken(), cfg.getSubscriptionID());
        } else {
            provider = new LocalSearchProvider();
        }
        // A non-null colour term always picks the colour search, even when a text term is also
        // set. This holds even when the term has no adjusted colour, because hasAdjustedLabColor
        // is not checked here.
        return colorSearchTerm != null ? provider.searchColor(this) : provider.searchText(this);
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public ColorSearchTerm getColorSearchTerm() {
        return colorSearchTerm;
    }

    public void setColorSearchTerm(ColorSearchTerm colorSearchTerm) {
        this.colorSearchTerm = colorSearchTerm;
    }

    /**
     * False both when no colour term is set and when the term lacks an adjusted colour.
     */
    public boolean hasAdjustedLabColor() {
        return colorSearchTerm != null && colorSearchTerm.getAdjustedLabColor() != null;
    }

    public Illuminants getTargetIlluminant() {
        return targetIlluminant;
    }

    public void setTargetIlluminant(Illuminants targetIlluminant) {
        this.targetIlluminant = targetIlluminant;
    }

    public Observer getTargetObserver() {
        return targetObserver;
    }

    public void setTargetObserver(Observer targetObserver) {
        this.targetObserver = targetObserver;
    }

    public String getTargetBatch() {
        return targetBatch;
    }

    public void setTargetBatch(String targetBatch) {
        this.targetBatch = targetBatch;
    }

    public ColorDelta.Types getColorDeltaType() {
        return colorDeltaType;
    }

    public void setColorDeltaType(ColorDelta.Types colorDeltaType) {
        this.colorDeltaType = colorDeltaType;
    }

    public double getMaximumAcceptableDeltaE() {
        return maximumAcceptableDeltaE;
    }

    public void setMaximumAcceptableDeltaE(double maximumAcceptableDeltaE) {
        this.maximumAcceptableDeltaE = maximumAcceptableDeltaE;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public List<SearchFilter> getSearchFilters() {
        return searchFilters;
    }

    public void setSearchFilters(Collection<SearchFilter> searchFilters) {
        // Copies the given collection, so later changes to the caller's collection do not reach
        // this search. A null argument throws NullPointerException.
        this.searchFilters = new ArrayList<>(searchFilters);
    }

    /**
     * @return true for inspirations only, false for products only, null for both
     */
    public Boolean isInspirationSearch() {
        return inspirationSearch;
    }

    public void isInspirationSearch(boolean inspirationSearch) {
        this.inspirationSearch = inspirationSearch;
    }

    public void preferOnline(boolean preferOnline) {
        this.preferOnline = preferOnline;
    }

    /**
     * Sort key to ascending, in priority order.
     */
    public Map<String, Boolean> getSorts() {
        // Returns the live map, so changes made through it alter this search.
        return sorts;
    }

    public void setSortOrder(LinkedHashMap<String, Boolean> sorts) {
        // Keeps the caller's map itself rather than a copy.
        this.sorts = sorts;
    }
}
