package com.welnemex.util;

/**
 * Receives the progress of a long running task.
 */
public interface ProgressListener {

    /**
     * The scale of the value is set by the caller, not by this interface.
     */
    void onProgress(int progress);
}
