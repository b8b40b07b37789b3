/*
 * Orders strings alphabetically regardless of letter case, through one shared instance, since the
 * private constructor blocks any other.
 */
package com.welnemex.search;

import java.util.Comparator;

public final class CaseInsensitiveStringComparator implements Comparator<String> {
    
    public static final CaseInsensitiveStringComparator INSTANCE = new CaseInsensitiveStringComparator();
    
    private CaseInsensitiveStringComparator() {
        
    }
    
    @Override
    public int compare(String string1, String string2) {
        // A null in either argument throws NullPointerException.
        return string1.compareToIgnoreCase(string2);
        
    }
    
}
