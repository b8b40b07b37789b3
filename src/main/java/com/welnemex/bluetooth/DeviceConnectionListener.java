package com.welnemex.bluetooth;

/**
 * Follows a connection attempt step by step: each step reports its previous and current state
 * code (6 is ready), with extra carrying a count or a progress where a state repeats; then the
 * ready instrument.
 */
public interface DeviceConnectionListener {

    void onStateChange(int previousStateCode, int currentStateCode, Object extra);

    /**
     * Called once the attempt reaches the ready state, after its state changes.
     */
    void onDeviceReady(ColorInstrument instrument);
}
