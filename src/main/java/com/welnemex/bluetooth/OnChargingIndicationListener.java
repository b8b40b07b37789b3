package com.welnemex.bluetooth;

/**
 * Answers a charging request: whether charging has completed and whether it is charging now.
 */
public interface OnChargingIndicationListener {

    void onChargeIndication(ColorInstrument instrument, boolean chargingComplete, boolean charging);
}
