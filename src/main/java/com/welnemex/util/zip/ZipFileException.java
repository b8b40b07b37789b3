package com.welnemex.util.zip;

import java.io.IOException;

/**
 * The ways a zip download can fail. Each is one shared instance, so callers tell them apart by
 * comparing against these constants.
 */
public final class ZipFileException extends IOException {

    /**
     * Each shared instance carries the stack trace of class initialisation, not of the failure.
     * Compare with ==.
     */
    public static final ZipFileException NETWORK_ERROR = new ZipFileException("network error");
    public static final ZipFileException MISSING_CONTENT = new ZipFileException("missing content");
    public static final ZipFileException DOWNLOAD_ERROR = new ZipFileException("download error");
    public static final ZipFileException DECOMPRESSION_ERROR = new ZipFileException("decompression error");

    private ZipFileException(String message) {
        super(message);
    }
}
