package com.welnemex.util;

/**
 * Receives the result of a finished download.
 */
public interface OnDownloadListener<T> {

    /**
     * Only success arrives here. This interface has no method for failures.
     */
    void onDownloadSuccess(T result);
}
