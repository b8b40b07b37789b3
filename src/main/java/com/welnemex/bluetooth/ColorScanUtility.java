/*
 * Fetches and caches per-module calibration data in the device Realm, keyed by serial number.
 * downloadSpectroInfo compares the stored record with the server's Last-Modified header. It
 * downloads the model files only when they are newer or no record exists, then parses info.json
 * into the record and saves it; downloadSpectroInfoAsync runs the same work off the caller's
 * thread. getChromaModuleInfo prefers a stored device record and refreshes its batch alignment;
 * otherwise it downloads the device and alignment, and it reports results only through the
 * listeners. extractMeasurementMode parses a measurement mode out of a batch string.
 */
package com.welnemex.bluetooth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorScan;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileException;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import java8.util.concurrent.CompletableFuture;

import okhttp3.Headers;

public class ColorScanUtility {

    public static CompletableFuture<ChromaModuleInfo> downloadSpectroInfoAsync(
            final Context context,
            final String serialNumber,
            final ProgressListener progressListener
    ) {
        // The checked VariableException is wrapped so it can leave the lambda. The future then
        // completes exceptionally with it as the cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return ColorScanUtility.downloadSpectroInfo(context, serialNumber, progressListener);
            } catch (VariableException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    static ChromaModuleInfo downloadSpectroInfo(
            final Context context,
            final String serialNumber,
            final ProgressListener progressListener
    ) throws VariableException {
        // Starts true, so a missing record or any failure during the freshness check leads to a
        // download.
        boolean downloadAssets = true;
        ChromaModuleInfo spectroInfo = null;
        try (final Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {

            spectroInfo = realm.where(ChromaModuleInfo.class)
                    .equalTo("serialNumber", serialNumber)
                    .findFirst();

            if (null != spectroInfo) {
                // A detached copy can still be modified after this Realm closes, and it is written
                // back later.
                spectroInfo = realm.copyFromRealm(spectroInfo);
                final Headers fileHeaders = ChromaMinerService.getSpectroFileInfo(serialNumber);
                // The download is skipped when the server returns no headers or its Last-Modified
                // is not later than the stored lastUpdatedAt, both in epoch milliseconds. For
                // example, a header of 900 against a stored 1000 keeps the stored record.
                if (null == fileHeaders || fileHeaders.getDate("Last-Modified").getTime() <= spectroInfo.realmGet$lastUpdatedAt()) {
                    downloadAssets = false;
                }
            }
        } catch (Exception e) {
            // Failures here are only logged. spectroInfo may be null or a detached copy, and
            // downloadAssets stays true unless the check finished.
            e.printStackTrace();
        }

        if (!downloadAssets) return spectroInfo;

        try {
            VTensorFlow.download(context, serialNumber, progress -> {
                if (null != progressListener) {
                    progressListener.onProgress(progress);
                }
            });
        } catch (IOException e) {
            // The specific calibration or network errors are thrown only when no record was
            // stored. With a stored record, or for any other IOException, the generic code -1 is
            // thrown instead of returning the stored copy.
            if (null == spectroInfo) {
                if (ZipFileException.MISSING_CONTENT.equals(e)) {
                    throw new CalibrationException(serialNumber);
                } else if (ZipFileException.DECOMPRESSION_ERROR.equals(e) || ZipFileException.DOWNLOAD_ERROR.equals(e)) {
                    throw new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "failed to fetch calibration");
                }
            }
            throw new VariableException(-1, "Unknown Error");
        }
        final File modelDir = VTensorFlow.getModelsDir(context, serialNumber);
        File infoFile = new File(modelDir, "info.json");
        final JsonObject jsonObject;
        try (final FileReader fileReader = new FileReader(infoFile)) {
            jsonObject = new JsonParser().parse(fileReader).getAsJsonObject();
        } catch (IOException e) {
            throw new NetworkException(VariableException.NETWORK_FAILURE, "failure to parse json info");
        }
        // Reusing the existing record means only data, serial, timestamp, and batch or model when
        // present change. Its other fields keep their stored values.
        if (null == spectroInfo) spectroInfo = new ChromaModuleInfo();
        spectroInfo.realmSet$data(jsonObject.toString().getBytes());
        spectroInfo.realmSet$serialNumber(serialNumber);
        // The local clock time of this save is what the next call compares against Last-Modified.
        spectroInfo.realmSet$lastUpdatedAt(new Date().getTime());
        if (jsonObject.has("batch")) {
            spectroInfo.realmSet$batch(jsonObject.get("batch").getAsString());
        }
        if (jsonObject.has("model")) {
            spectroInfo.realmSet$model(jsonObject.get("model").getAsString());
        }
        final ChromaModuleInfo finalSpectroInfo = spectroInfo;
        // A new Realm instance is opened because the first one closed before the download.
        try (final Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            realm.executeTransaction(realm1 -> realm1.insertOrUpdate(finalSpectroInfo));
        }
        return spectroInfo;
    }


    public static void getChromaModuleInfo(
            final String serialNumber,
            final OnDownloadListener<ChromaModuleInfo> listener,
            final OnErrorListener<VariableException> errorListener
    ) {

        // Runs in the background, and both listeners are called on that background thread.
        CompletableFuture.runAsync(() -> {
            final RealmConfiguration configuration = RealmManager.newDeviceConfiguration();
            ChromaModuleInfo chromaDevice = null;
            try (final Realm realm = Realm.getInstance(configuration)) {

                chromaDevice = realm.where(ChromaModuleInfo.class)
                        .equalTo("serialNumber", serialNumber)
                        .findFirst();

                if (null != chromaDevice) {
                    // Detached copy, as the listener reads it after the Realm closes.
                    chromaDevice = realm.copyFromRealm(chromaDevice);
                    final Alignment batchAlignment = ChromaMinerService.downloadAlignment(chromaDevice.getBatch());
                    realm.executeTransaction(r -> r.insertOrUpdate(batchAlignment));
                }
            } catch (VariableException error) {
                error.printStackTrace();
            } finally {
                // a locally stored device is reported even when refreshing its alignment failed
                if (null != chromaDevice) {
                    listener.onDownloadSuccess(chromaDevice);
                    return;
                }
            }

            // Reached only when no record for this serial was stored.
            try {
                chromaDevice = ChromaMinerService.downloadChromaDevice(serialNumber);
            } catch (VariableException networkException) {
                networkException.printStackTrace();
                errorListener.onError(networkException);
                return;
            }

            try (final Realm realm = Realm.getInstance(configuration)) {
                final ChromaModuleInfo downloadedDevice = chromaDevice;
                // The alignment is fetched before the transaction. If it fails, neither the device
                // nor the alignment is saved.
                final Alignment alignment = ChromaMinerService.downloadAlignment(downloadedDevice.getBatch());
                realm.executeTransaction(r -> {
                    r.insertOrUpdate(downloadedDevice);
                    r.insertOrUpdate(alignment);
                });
                listener.onDownloadSuccess(downloadedDevice);
            } catch (VariableException networkException) {
                networkException.printStackTrace();
                try (final Realm realm = Realm.getInstance(configuration)) {
                    // The downloaded device still counts as a success if an alignment for its
                    // batch is already stored, even though the device itself was not saved.
                    if (null == realm.where(Alignment.class).equalTo("batch", chromaDevice.getBatch()).findFirst()) {
                        errorListener.onError(networkException);
                    } else {
                        listener.onDownloadSuccess(chromaDevice);
                    }

                }
            } catch (Exception e) {
                // Any other failure is only logged, and neither listener is called.
                e.printStackTrace();
            }
        });
    }

    @Deprecated
    public static void recompute(
            String serial,
            String batch,
            double[] rawCapture,
            OnReCalculationCompleteListener calculationCompleteListener,
            OnErrorListener errorListener) {
    }

    /**
     * For a batch "X$$Y" this returns valueOf("Y"). A batch without "$$" yields null, a suffix
     * naming no constant makes valueOf throw IllegalArgumentException, and a null batch throws.
     * The first parameter is not read.
     */
    public static ColorInstrument.MeasurementModes extractMeasurementMode(String serial, String batch) {
        if (!batch.contains("$$")) return null;

        return ColorInstrument.MeasurementModes.valueOf(batch.substring(batch.indexOf("$$") + 2));
    }

    /**
     * Callback type accepted by recompute.
     */
    public interface OnReCalculationCompleteListener {
        void onRecalculationComplete(ColorScan spectroScan);
    }



}
