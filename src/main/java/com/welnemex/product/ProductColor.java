package com.welnemex.product;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * One colour of a product at a composition position, either the adjusted colour or one measured
 * by a batch of instruments.
 */
public interface ProductColor {

    /**
     * Of the colours stored for one position, getProductColors returns only this adjusted one.
     */
    LabColor getAdjustedLabColor();

    /**
     * The composition position this colour belongs to.
     */
    int getIndex();

    String getBatch();

    String getModel();

    String getName();

    double getPercentageMakeup();

    int toColor();

    String toHex();

    LabColor toLabColor();

    <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer);
}
