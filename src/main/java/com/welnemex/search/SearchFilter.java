/*
 * Holds one filter key and its attribute values, kept in a TreeSet ordered by translated value
 * ignoring case, so an attribute whose translated value matches a held one in that sense is not
 * added. Values are added singly or in bulk, removed or looked up through predicates, and exported
 * as new collections: a set of attributes, a set of translated values, or arrays of hashes, raw
 * values or key-tagged strings built in the set's sorted order. Equality and hashing rest on the
 * key alone.
 */
package com.welnemex.search;

import com.welnemex.product.ProductAttribute;

import java.util.function.Predicate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class SearchFilter {

    final private String key;
    final private TreeSet<ProductAttribute> values;

    /**
     * Returns false and leaves the set unchanged when an attribute with the same translated value,
     * ignoring case, is already held.
     */
    public boolean add(ProductAttribute attribute) {
        return values.add(attribute);
    }

    public void addAll(Collection<ProductAttribute> attributes) {
        values.addAll(attributes);
    }

    /**
     * Walks the whole set, so every matching attribute is dropped and not just the first; removing
     * through the iterator keeps the walk valid. Returns true when at least one was removed.
     */
    public boolean remove(Predicate<ProductAttribute> byAttribute) {
        boolean result = false;
        Iterator<ProductAttribute> it = values.iterator();
        while (it.hasNext()) {
            if (byAttribute.test(it.next())) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    public SearchFilter(String key, Collection<ProductAttribute> attrs) {
        this(key);
        values.addAll(attrs);
    }

    public SearchFilter(String key) {
        this.key = key;
        values = new TreeSet<>((attribute1, attribute2) -> attribute1.getTranslatedValue().compareToIgnoreCase(attribute2.getTranslatedValue()));
    }

    /**
     * Orders attributes by translated value, ignoring case, as the values of a filter are kept.
     */
    static int compareAttributes(ProductAttribute attribute1, ProductAttribute attribute2) {
        return attribute1.getTranslatedValue().compareToIgnoreCase(attribute2.getTranslatedValue());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests only on the key, so two filters with equal keys compare equal whatever
        // their values.
        return other instanceof SearchFilter && ((SearchFilter) other).key.equals(key);
    }

    public String getKey() {
        return key;
    }

    /**
     * A new HashSet, so changing it leaves this filter untouched, and the sorted order is not
     * kept.
     */
    public Collection<ProductAttribute> getAttributes() {
        return new HashSet<>(values);
    }

    public Set<String> getValues() {
        Set<String> set = new HashSet<>();
        for (ProductAttribute attr : values) {
            set.add(attr.getTranslatedValue());
        }

        return set;
    }

    public int sizeOfValues() {
        return values.size();
    }

    public boolean containsValue(Predicate<ProductAttribute> byValue) {
        for (ProductAttribute attr : values) {
            if (byValue.test(attr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in translated-value order, or null when nothing matches.
     */
    public ProductAttribute getAttribute(Predicate<ProductAttribute> predicate) {
        for (ProductAttribute attr : values) {
            if (predicate.test(attr)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Entries follow the set's sorted order, as in toHashArray and toValuesArray.
     */
    public Long[] toValuesHashArray() {
        Long[] arr = new Long[values.size()];
        int i = 0;
        for (ProductAttribute attr : values) {
            arr[i++] = ProductAttribute.hashCode(attr);
        }
        return arr;
    }

    public String[] toHashArray() {
        String[] arr = new String[values.size()];
        int i = 0;
        for (ProductAttribute attr : values) {
            // For key "color" and a filter attribute with value "red", this yields
            // "color$$red$$f"; a non-filter attribute gives "color$$red$$a".
            arr[i++] = String.format("%s$$%s$$%s", key, attr.getValue(), (attr.isFilterAttribute()) ? "f" : "a");
        }
        return arr;
    }

    public String[] toValuesArray() {
        String[] arr = new String[values.size()];
        int i = 0;
        for (ProductAttribute attr : values) {
            arr[i++] = attr.getValue();
        }
        return arr;
    }
}
