/*
 * Orders color names for local search by passing each pair, with the map given at construction, to
 * LocalSearchProvider.compareBySearchColor.
 */
package com.welnemex.search;

import java.util.Comparator;
import java.util.HashMap;

public final class LocalSearchColorComparator implements Comparator<String> {
    
    /**
     * Held by reference, not copied, so later changes to the caller's map change the ordering.
     */
    private final HashMap<String, Integer> colors;
    
    public LocalSearchColorComparator(HashMap<String, Integer> colors) {
        this.colors = colors;
        
    }
    
    @Override
    public int compare(String color1, String color2) {
        return LocalSearchProvider.compareBySearchColor(colors, color1, color2);
    }
    
}
