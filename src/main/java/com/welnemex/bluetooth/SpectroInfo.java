package com.welnemex.bluetooth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.json.JSONSerializer;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A series of useful static utilities for dealing with spectro info
 *
 */
public class SpectroInfo {
    // Flag to enforce using the legacy ann ordering
    static final String USE_LEGACY_ANN_ORDER = null;

    /**
     * Parses the realm spectro info data as json
     */
    static JsonObject parseSpectroInfo(ChromaModuleInfo info) {
        byte[] data = info.realmGet$data();
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), JsonObject.class);
    }

    /**
     * Takes the expected calibration array and expected white values and stores the derived calibration bytes
     * to realm
     *
     * @param info the spectro info
     * @param datas all the tile data values
     * @param expectedWhite the expected white values
     */
    static void storeSpectroCalibrationSense(ChromaModuleInfo info, JsonObject datas, float[] expectedWhite) {
        // The blob holds an 8-byte header, then one float (4 bytes) per expected-white value from
        // offset 8. With 32 values that needs 8 + 128 = 136 bytes. When the blob is missing (no
        // scan counts were ever stored) or too short, nothing is written or persisted.
        if (info.realmGet$adjustmentMethod() == null || info.realmGet$adjustmentMethod().length < (8 + 4 * expectedWhite.length)) {
            Log.e("Variable-SDK", "cannot store spectro calibration. mismatched array lengths");
            return;
        }

        int cnt = expectedWhite.length;

        float[] tmpValues = new float[cnt];
        // Inference gets a copy, so the caller's expectedWhite array is not passed into the model
        // run.
        System.arraycopy(expectedWhite, 0, tmpValues, 0, cnt);

        // A null order always selects the default "ann_order" list.
        List<VTensorFlow.ModelInfo> modelFiles = SpectroInfo.toTensorFlowModels(datas, SpectroInfo.USE_LEGACY_ANN_ORDER);
        float[] rawSpectrum = VTensorFlow.runInference(
                Variable.instance().getConfiguration().getApplicationContext(),
                info.realmGet$serialNumber(),
                modelFiles,
                tmpValues,
                null,
                SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);

        ByteBuffer storedCalValues = ByteBuffer.allocate(4 * tmpValues.length);
        for (int i = 0; i < expectedWhite.length; ++i) {
            // This writes big-endian floats, the ByteBuffer default. The readers wrap the blob
            // with the same default order, so both sides must keep it.
            storedCalValues.putFloat(expectedWhite[i]);
        }
        ByteBuffer storedCorrectionFactor = ByteBuffer.allocate(4 * rawSpectrum.length);
        float[] whiteSpectrum = SpectroInfo.parseVerificationF(datas, "white_spectrum");
        for (int i = 0; i < whiteSpectrum.length; ++i) {
            // Each correction factor is the reference white spectrum divided by the model output
            // at the same index. For example, 0.9 / 0.75 gives 1.2. The loop length comes from
            // whiteSpectrum, so rawSpectrum must have at least as many entries.
            storedCorrectionFactor.putFloat(whiteSpectrum[i]/rawSpectrum[i]);
        }

        // The offsets follow the layout built in storeSpectroScanCounts: the header at 0..7,
        // calibration floats at 8..135 (32 × 4 bytes), and correction factors from 136 on.
        System.arraycopy(storedCalValues.array(), 0, info.realmGet$adjustmentMethod(), 8, storedCalValues.capacity());
        System.arraycopy(storedCorrectionFactor.array(), 0, info.realmGet$adjustmentMethod(), 136, storedCorrectionFactor.capacity());

        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            realm.executeTransaction(realm1 -> {
                realm1.insertOrUpdate(info);
            });
        }
    }

    /**
     * Stores the given scan count bytes to realm, filling in default calibration values
     * when nothing was stored for the device yet
     *
     * @param info the spectro info
     * @param counts the counts packet
     * @param scanCountBytes the scan count bytes to store
     * @return whether the counts packet reports a newer calibration than the stored one
     */
    static boolean storeSpectroScanCounts(ChromaModuleInfo info, SpectroScanCountEvent counts, byte[] scanCountBytes) {
        boolean update = true;
        if (info.realmGet$adjustmentMethod() == null || info.realmGet$adjustmentMethod().length == 0) {
            // we've never seen this device. write out everything
            update = counts.getLastCalibratedScanCount() != 0;

            // gr we need to inject the other values
            info.realmSet$adjustmentMethod(new byte[scanCountBytes.length + 256]);
            ByteBuffer buffer = ByteBuffer.wrap(info.realmGet$adjustmentMethod());
            for (byte headerByte : scanCountBytes) {
                buffer.put(headerByte);
            }
            for (int i = 0; i < 32; ++i) {
                buffer.putFloat(0.8f);
            }
            for (int i = 0; i < 32; ++i) {
                buffer.putFloat(1.0f);
            }

        } else {
            // The stored header at the start of the blob is decoded the same way as a live packet,
            // so the two scan counts can be compared.
            SpectroScanCountEvent stored = new SpectroScanCountEvent(null, info.realmGet$adjustmentMethod());
            // An update is reported only when the device count is strictly newer. An equal count
            // means no change.
            update = stored.getLastCalibratedScanCount() < counts.getLastCalibratedScanCount();
            // Only the header is overwritten, so the stored calibration and correction floats are
            // kept.
            System.arraycopy(scanCountBytes, 0, info.realmGet$adjustmentMethod(), 0, scanCountBytes.length);
        }

        // try-with-resources closes the Realm instance even if the transaction throws.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            realm.executeTransaction(realm1 -> {
                realm1.insertOrUpdate(info);
            });
        }
        return update;
    }

    /**
     * Unpacks the given JSONObject to a List<VTensorFlow.ModelInfo> representing the given models in the given order
     * @param data the raw object
     * @param order if non-null, use the specified order
     * @return the models
     */
    static List<VTensorFlow.ModelInfo> toTensorFlowModels(JsonObject data, String order) {
        List<VTensorFlow.ModelInfo> models = new ArrayList<>();

        JsonArray modelIds = null;
        // An alternate order is used only when a non-null order is given and that key exists. In
        // every other case the default "ann_order" applies.
        if (!Objects.equals(order, USE_LEGACY_ANN_ORDER) && data.has("alternate_ann_orders")) {
            JsonObject alternateOrders = data.getAsJsonObject("alternate_ann_orders");
            if (alternateOrders.has(order)) {
                modelIds = alternateOrders.getAsJsonArray(order);
            }
        }
        if (modelIds == null) {
            modelIds = data.getAsJsonArray("ann_order");
        }

        JsonObject structure = data.getAsJsonObject("ann_structure");
        for (int i = 0; i < modelIds.size(); ++i) {
            String modelId = modelIds.get(i).getAsString();
            // Each model id maps to a ".pb" file, for example "m1" becomes "m1.pb". Its structure
            // is looked up under the same id.
            String modelFile = String.format("%s.pb", modelId);
            models.add(new VTensorFlow.ModelInfo(modelFile, structure.getAsJsonObject(modelId)));
        }
        return models;
    }

    /***
     * Reads the stored correction factor, if the spectro data has verification tile data and
     * the chroma module info stores calibration data
     *
     * @param datas the spectro data
     * @param info the module info
     * @return the correction factor
     */
    public static float[] parseCorrectionFactor(JsonObject datas, ChromaModuleInfo info) {
        if (!datas.has("verification_tile_data") || info.realmGet$adjustmentMethod() == null) {
            Log.w("Variable-SDK", "Unable to parseCorrectionFactor logical condition failed");
            return null;
        }
        float[] correctionFactor = new float[32];
        // The correction factors start at 8 + 128 = 136 and take 128 bytes, which is 32 floats.
        ByteBuffer buf = ByteBuffer.wrap(info.realmGet$adjustmentMethod(), 8+128, 128);
        buf.asFloatBuffer().get(correctionFactor);
        return correctionFactor;
    }

    /**
     * Extracts the calibration from the given module info
     * @param info the module info
     * @return the calibration values
     */
    static float [] parseCalibrationSenseValues(ChromaModuleInfo info) {
        if (info.realmGet$adjustmentMethod() == null) {
            return null;
        }

        float[] expectedWhiteValues = new float[32];
        // The calibration floats take 128 bytes after the 8-byte header.
        ByteBuffer buf = ByteBuffer.wrap(info.realmGet$adjustmentMethod(), 8, 128);
        buf.asFloatBuffer().get(expectedWhiteValues);
        return expectedWhiteValues;
    }

    /**
     * Reads the specified verification tile keys
     *
     * @param datas the raw json
     * @param key the name of the value under "verification_tile_data", e.g. white_spectrum
     * @return the verification tile data
     */
    static SpectralCurve parseVerification(JsonObject datas, String key) {
        if (!datas.has("verification_tile_data")) {
            return null;
        }
        JsonObject data = datas.getAsJsonObject("verification_tile_data");
        if (!data.has(key)) {
            return null;
        }
        JsonArray arr = data.getAsJsonArray(key);
        // The curve starts at 400 and steps by 10. With 32 samples it ends at 710.
        return new SpectralCurve(JSONSerializer.toDoubles(arr), 400, 10);
    }

    /**
     * Reads the specified verification tile keys
     *
     * @param datas the raw json
     * @param key the name of the value under "verification_tile_data", e.g. white_spectrum
     * @return the verification tile data
     */
    static float[] parseVerificationF(JsonObject datas, String key) {
        if (!datas.has("verification_tile_data")) {
            return null;
        }
        JsonObject data = datas.getAsJsonObject("verification_tile_data");
        if (!data.has(key)) {
            return null;
        }
        JsonArray arr = data.getAsJsonArray(key);
        // This returns null when either the section or the key is absent, the same as
        // parseVerification.
        return JSONSerializer.toFloats(arr);
    }

    /**
     * Reads the specified tolerance value
     *
     * @param datas the raw json
     * @param key the tolerance we're looking for
     * @param defaultTolerance the value to use if the tolerance was not found
     * @return the tolerance
     */
    public static double getTolerance(JsonObject datas, String key, double defaultTolerance) {
        if (!datas.has(key)) {
            return defaultTolerance;
        }
        // A key that is present is read as a double. The default applies only when the key is
        // absent.
        return datas.get(key).getAsDouble();
    }
}
