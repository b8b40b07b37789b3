package com.welnemex.bluetooth;

import com.welnemex.color.Observer;

import java.util.List;

/**
 * Adjustment by a lookup table: the item whose measured Lab lies nearest to the reading gives the
 * correction, its reference Lab minus its measured Lab, that is added to the reading.
 */
class NearestNeighbor implements ColorAdjuster {
    private final List<LookupTableItem> items;

    NearestNeighbor(List<LookupTableItem> items) {
        this.items = items;
    }

    /**
     * The distance is squared Euclidean in Lab. The square root is skipped because it does not
     * change which item is nearest.
     */
    @Override
    public double[] adjust(double[] lab, Observer observer) {
        LookupTableItem nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LookupTableItem item : items) {
            double distance = 0;
            for (int i = 0; i < 3; i++) {
                distance += (item.measured[i] - lab[i]) * (item.measured[i] - lab[i]);
            }
            // Strict < keeps the first of several equally near items.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = item;
            }
        }
        // An empty table leaves the reading as it was, returned as a copy.
        if (nearest == null) {
            return lab.clone();
        }
        // Any observer other than TEN_DEGREE uses the 2 degree reference.
        double[] reference = observer == Observer.TEN_DEGREE ? nearest.tenDegree : nearest.twoDegree;
        double[] adjusted = new double[3];
        for (int i = 0; i < 3; i++) {
            // For example, a reading of L 50 with an item measured at 49 and referenced at 51
            // gives 50 + 51 - 49 = 52.
            adjusted[i] = lab[i] + reference[i] - nearest.measured[i];
        }
        return adjusted;
    }

    /**
     * One tile of the table: the Lab (D50) the instrument measured for it and its reference Lab
     * (D50) for the 2 and 10 degree observers.
     */
    static class LookupTableItem {
        double[] measured;
        double[] twoDegree;
        double[] tenDegree;
    }
}
