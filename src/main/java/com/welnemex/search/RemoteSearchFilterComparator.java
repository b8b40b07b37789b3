/*
 * Orders search filters by handing each pair to RemoteSearchProvider.compareFilterKeys, and holds
 * no state, so the shared INSTANCE serves every caller.
 */
package com.welnemex.search;

import java.util.Comparator;

public final class RemoteSearchFilterComparator implements Comparator<SearchFilter> {
    
    public static final RemoteSearchFilterComparator INSTANCE = new RemoteSearchFilterComparator();
    
    private RemoteSearchFilterComparator() {
        
    }
    
    @Override
    public int compare(SearchFilter filter1, SearchFilter filter2) {
        // The sign of the result comes entirely from compareFilterKeys.
        return RemoteSearchProvider.compareFilterKeys(filter1, filter2);
        
    }
    
}
