/*
 * One product matched by a search, with the index of the matched composition and, when scored, its
 * deltaE and batch.
 */
package com.welnemex.product;

import java.util.Objects;

public class SearchResult {
    private final Product product;
    private final Double deltaE;
    private final String batch;
    private final int owningCompositionDetailIndex;

    /**
     * Unscored result: deltaE and batch stay null, and the serializer omits both keys.
     */
    public SearchResult(Product product, int owningCompositionDetailIndex) {
        this.deltaE = null;
        this.owningCompositionDetailIndex = owningCompositionDetailIndex;
        this.product = product;
        this.batch = null;
    }

    public SearchResult(Product product, Double deltaE, int owningCompositionDetailIndex, String batch) {
        this.product = product;
        this.deltaE = deltaE;
        this.owningCompositionDetailIndex = owningCompositionDetailIndex;
        this.batch = batch;
    }

    public Product getProduct() {
        return product;
    }

    public Double getDeltaE() {
        return deltaE;
    }

    public int getMatchedColorIndex() {
        return owningCompositionDetailIndex;
    }

    public String getMatchingBatch() {
        return batch;
    }
    /**
     * Returns the first product color whose index equals the matched index. When none exists,
     * Optional.get throws NoSuchElementException.
     */
    public ProductColor getMatchedProductColor() {
        return Objects.requireNonNull(
                product.getProductColors()
                .stream()
                .filter(it -> it.getIndex() == owningCompositionDetailIndex)
                .findFirst()
                .get(),
                "matched product in search result is missing the product color at the matched color index."
        );
    }
}
