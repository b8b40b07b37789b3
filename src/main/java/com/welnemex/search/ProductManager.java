package com.welnemex.search;

import android.preference.PreferenceManager;

import com.welnemex.Configuration;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.CancelableTask;

import java.util.Date;

/**
 * Keeps the downloaded product catalogue of the configured package up to date.
 */
public class ProductManager {

    private final Configuration configuration;

    public ProductManager(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Progress and completion of a catalogue download.
     */
    public interface DownloadListener {

        /**
         * @param progress 0 to 100
         */
        void onProgress(int progress);

        void onComplete(boolean success);
    }

    /**
     * Starts downloading the catalogue in the background.
     *
     * @return the running download, which can be cancelled
     */
    public CancelableTask download(DownloadListener listener, OnErrorListener errorCallback) {
        // Returns without waiting. Progress and errors arrive through the listeners.
        return new ProductDownloadTask(configuration, listener, errorCallback).download();
    }

    /**
     * True when no catalogue has been downloaded yet, or the server's catalogue is newer than the
     * one downloaded. Asks the server, so it blocks the calling thread.
     */
    public boolean isDownloadRequired() {
        // The key is prefixed with the package id, so each package keeps its own download time. 0
        // means no download yet.
        final long lastDownload = PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext())
                .getLong(configuration.getPackageId() + "last_product_download", 0);
        if (lastDownload == 0) {
            return true;
        }
        // Compared in epoch milliseconds, the unit of Date.getTime, so the stored time must use
        // the same unit.
        final Date lastModified = ColorCloudSearchService.checkSubscriptionForUpdates(configuration.getPackageId());
        // without an answer from the server the downloaded catalogue is kept
        return lastModified != null && lastModified.getTime() > lastDownload;
    }
}
