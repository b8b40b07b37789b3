package com.welnemex.util;

/**
 * A piece of background work that can be asked to stop.
 */
public interface CancelableTask {

    boolean isRunning();

    /**
     * Only a request: whether and when the work actually stops is up to the implementation.
     */
    void cancel();
}
