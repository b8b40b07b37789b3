/*
 * Wraps a LabColor with a batch string, and every colour query passes straight through to the
 * wrapped colour. toLab wraps the adapted result again under the same batch, so the tag is kept
 * across illuminant changes.
 */
package com.welnemex.color;

import com.google.gson.JsonObject;

/**
 * A Lab colour tagged with the batch it was read for.
 */
public class BLC implements BatchedLabColor {
    private final String batch;
    private final LabColor labColor;

    public BLC(String batch, LabColor labColor) {
        this.batch = batch;
        this.labColor = labColor;
    }

    /**
     * @param json the colour's fields as Lab(JsonObject) reads them
     */
    public BLC(String batch, JsonObject json) {
        // Parsing is left to Lab, so an absent illuminant or observer becomes D50 and the 2 degree
        // observer.
        this(batch, new Lab(json));
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public double getL() {
        return labColor.getL();
    }

    @Override
    public double getA() {
        return labColor.getA();
    }

    @Override
    public double getB() {
        return labColor.getB();
    }

    @Override
    public Illuminants getIlluminant() {
        return labColor.getIlluminant();
    }

    @Override
    public Observer getObserverAngle() {
        return labColor.getObserverAngle();
    }

    @Override
    public LabColor toLab(Illuminants illuminant) {
        // Wrapping the result again keeps the batch; returning the inner colour alone would drop
        // it.
        return new BLC(batch, labColor.toLab(illuminant));
    }

    @Override
    public int toColor() {
        return labColor.toColor();
    }

    @Override
    public String toHex() {
        return labColor.toHex();
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor color) {
        // The batch plays no part in the difference; only the wrapped colour's L, a and b reach
        // the formula.
        return labColor.compare(type, color);
    }
}
