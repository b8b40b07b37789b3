/*
 * Orders product attributes by passing each pair to SearchFilter.compareAttributes, so any change
 * to that method changes every sort that uses this comparator.
 */
package com.welnemex.search;

import com.welnemex.product.ProductAttribute;

import java.util.Comparator;

public final class SearchFilterAttributeComparator implements Comparator<ProductAttribute> {
    
    /**
     * Stateless, so one shared instance is enough, and the private constructor stops callers from
     * making others.
     */
    public static final SearchFilterAttributeComparator INSTANCE = new SearchFilterAttributeComparator();
    
    private SearchFilterAttributeComparator() {
        
    }
    
    @Override
    public int compare(ProductAttribute attribute1, ProductAttribute attribute2) {
        return SearchFilter.compareAttributes(attribute1, attribute2);
        
    }
    
}
