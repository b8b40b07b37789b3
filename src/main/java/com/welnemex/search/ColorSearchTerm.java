package com.welnemex.search;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * The colour a search looks for: an adjusted Lab colour and the colours batches of instruments
 * read.
 */
public interface ColorSearchTerm {

    /**
     * May be null. ProductSearch.hasAdjustedLabColor checks for that case.
     */
    LabColor getAdjustedLabColor();

    List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer);
}
