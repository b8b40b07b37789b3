package com.welnemex.bluetooth;

import com.welnemex.color.Observer;

/**
 * An adjustment method of a Chroma device batch: corrects the Lab (D50) that the instrument's fit
 * gives into the Lab (D50) of the given observer.
 */
interface ColorAdjuster {
    /**
     * NearestNeighbor and NeuralNetworkData both return a new three-value array and leave lab
     * unchanged.
     */
    double[] adjust(double[] lab, Observer observer);
}
