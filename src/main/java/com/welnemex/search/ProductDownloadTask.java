package com.welnemex.search;

import android.preference.PreferenceManager;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.RealmManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.sql.FiltersDatabaseHelper;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * Downloads a product zip that holds the filters database and the products Realm file, then
 * reinitialises Realm and notifies the listener.
 */
class ProductDownloadTask implements CancelableTask {
    private final ProductManager.DownloadListener listener;
    private final OnErrorListener errorCallback;
    private Configuration configuration;
    private volatile ZipFileDownloadTask cancelableTask;
    private volatile boolean isCanceled = false;

    private static Runnable networkError(final OnErrorListener callback) {
        return () -> {
            if (callback != null) {
                callback.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed downloading products"));
            }
        };
    }

    private static List<ZipFileNode> buildZipFileNodeList(Configuration configuration) {
        final List<ZipFileNode> fileList = new ArrayList<>();
        // Entries in the zip are routed by file extension to the local database and Realm file
        // paths.
        fileList.add(new ZipFileNode(".db", FiltersDatabaseHelper.getDatabaseFile(configuration)));
        fileList.add(new ZipFileNode(".realm", RealmManager.getProductsFile(configuration)));
        return fileList;
    }

    ProductDownloadTask(Configuration configuration, ProductManager.DownloadListener listener, OnErrorListener callback) {
        this.configuration = configuration;
        this.listener = listener;
        this.errorCallback = callback;
    }

    CancelableTask download() {
        new Thread(start(), "Download Manager").start();
        return this;
    }

    private Runnable start() {
        // join blocks the dedicated thread until the download finishes, so the thread lives as
        // long as the task.
        return () -> CompletableFuture.runAsync(downloadProducts()).join();
    }

    private void onComplete(boolean isError) {
        // Runs after failure too, so Realm is reopened even when the files were not replaced.
        RealmManager.initialize(configuration, true);

        Date lastModified = ColorCloudSearchService.checkSubscriptionForUpdates(configuration.getPackageId());
        // only record the download time when the product data was downloaded successfully and the
        // server gave its date
        if(!isError && lastModified != null) {
            PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext())
                    .edit()
                    .putLong(configuration.getPackageId() + "last_product_download", lastModified.getTime())
                    .apply();
        }

        if (listener != null) {
            // Requests collection before notifying, after a large download and Realm reload.
            System.gc();
            // On the main thread, after the progress that was posted there before it.
            ThreadMarshaller.dispatch(() -> listener.onComplete(!isError));
        }
    }

    private Runnable downloadProducts() {
        return () -> {
            try {
                cancelableTask = new ZipFileDownloadTask(configuration.getApplicationContext(), ColorCloudSearchService.generateZipDownloadCall(configuration.getPackageId()), buildZipFileNodeList(configuration), progress -> {
                    // forward progress through the thread marshaller
                    ThreadMarshaller.dispatch(() -> {
                        if (listener != null) {
                            listener.onProgress(progress);
                        }
                    });
                });
                // A cancel that came before the zip task existed.
                if (isCanceled) cancelableTask.cancel();
                cancelableTask.download();

                // Cancellation ends without an IOException; it is reported to the error callback,
                // as a failed download, and as no success.
                if (isCanceled) ThreadMarshaller.dispatch(networkError(errorCallback));
                onComplete(isCanceled);
            } catch (IOException ex) {
                Log.e("Variable-SDK", "network request failed", ex);

                // report the failure to the error callback
                ThreadMarshaller.dispatch(networkError(errorCallback));

                // Called after the error is dispatched; the listener then still gets
                // onComplete(false).
                onComplete(true);
            }
        };
    }

    @Override
    public boolean isRunning() {
        // Before the zip task exists, this reports running unless cancel was already called.
        return cancelableTask == null ? !isCanceled : cancelableTask.isRunning();
    }

    @Override
    public void cancel() {
        // The flag is set first, so downloadProducts sees it when the zip task is not there yet.
        isCanceled = true;
        if(cancelableTask != null){
            cancelableTask.cancel();
        }
    }
}
