package com.welnemex.bluetooth;

/**
 * An instrument whose calibration belongs to a production batch.
 */
public interface BatchableInstrument {

    /**
     * The name of the batch the calibration came from.
     */
    String getBatch();
}
