/*
 * Stores one color module's identity, its chosen calibration and its adjustment method as a Realm
 * object, and turns the stored bytes back into usable data. The package-private constructor takes
 * a protobuf device description, picks the highest-priority calibration and adjustment method, and
 * keeps both as serialized protobuf bytes. It then derives white and black reference points from
 * the calibration JSON, according to the model string. The parse methods later decode those bytes
 * again with Gson into a ColorAdjuster, a calibration matrix or a reference matrix.
 * applyCalibrationItemFix recomputes the points in a Realm transaction for older records that hold
 * negative values.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.RealmManager;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@RealmClass(name = "__ChromaModuleInfo")
public class ChromaModuleInfo extends RealmObject {
    /**
     * insertOrUpdate in applyCalibrationItemFix matches on this key, so the existing record for a
     * serial is replaced rather than duplicated.
     */
    @PrimaryKey
    String serialNumber;
    /**
     * Decimal text of the calibration's batch number; the device constructor only stores values of
     * 1 or more.
     */
    String batch;
    String model;

    // stored columns keep their persisted names
    @RealmField(name = "a")
    byte[] adjustmentMethod;
    /**
     * Serialized ChromaCalibration protobuf, decoded afresh by each parse method and by the
     * calibration fix.
     */
    @RealmField(name = "c")
    private byte[] calibration;
    byte[] data;
    /**
     * Epoch milliseconds; the default of zero makes a record that was never stamped count as older
     * than the cutoff in applyCalibrationItemFix.
     */
    long lastUpdatedAt;

    /**
     * Three values in red, green, blue order, filled only by setPointMembers.
     */
    private RealmList<Double> blackpoint;
    private RealmList<Double> whitepoint;

    public ChromaModuleInfo() {
        super();
    }

    /**
     * Creates the module info from a device description, using its highest priority calibration.
     *
     * @param device    Chroma device description
     */
    /*package*/ ChromaModuleInfo(InternalChromaDeviceMessage.ChromaDevice device) throws DeviceBatchException, CalibrationException {
        super();
        setModel(device.getChromaModel());
        setSerialNumber(device.getSerial());

        // Copied into a new list so it can be sorted; the list returned by a protobuf getter
        // cannot be modified.
        LinkedList<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> calibrations = new LinkedList<>(device.getCalibrationsList());
        InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration = null;

        if (device.getCalibrationsCount() > 1) {
            // The sort is ascending, so getLast yields the highest priority, and because the sort
            // is stable, the entry listed last wins a tie.
            Collections.sort(calibrations, (o1, o2) -> Integer.compare(o1.getPriority(), o2.getPriority()));
            calibration = calibrations.getLast();
        } else if (calibrations.size() == 1) {
            calibration = calibrations.getLast();
        }

        if (calibration == null) {
            // we expect a calibration to be present
            throw new CalibrationException(device.getSerial());
        }

        // A missing batch or a batch number below 1 rejects the device before any method is
        // chosen.
        if (calibration.getBatch() == null || calibration.getBatch().getBatchNumber() < 1) {
            throw new DeviceBatchException(device.getSerial());
        }

        //Find the adjustment method with the highest priority
        int priorityMethod = 0;
        InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod method = null;

        // Keeps the first method with the strictly highest priority above zero; if no method has a
        // positive priority, the batch has no usable method and is rejected below.
        for (InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod candidate : calibration.getBatch().getAdjustmentMethodsList()) {
            // Only methods with a non-empty physical texture type are candidates, so a method with
            // a high priority but no texture type is ignored.
            if (candidate.getPhysicalTextureType() != null && candidate.getPhysicalTextureType().length() > 0) {
                if (candidate.getPriority() > priorityMethod) {
                    priorityMethod = candidate.getPriority();
                    method = candidate;
                }
            }
        }

        if (method == null) {
            throw new DeviceBatchException(device.getSerial());
        }
        // Kept as protobuf bytes and decoded later through getA in parseAdjustmentMethod.
        setAdjustmentMethod(method.toByteArray());
        setBatch(String.valueOf(calibration.getBatch().getBatchNumber()));


        // The raw JSON array feeds setPointMembers, while the whole calibration message is stored
        // so the parse methods can read its JSON again later.
        JsonArray calibrationData = new Gson().fromJson(calibration.getDataJson(), JsonArray.class);
        setCalibration(calibration.toByteArray());
        setPointMembers(calibrationData);
    }

    private void setPointMembers(JsonArray calibrationData) {
        // Models 1.1 to 1.3 take only a white point, 1.0 gets zero for both points, and every
        // other model takes both points from the calibration data.
        switch (getModel()) {
            case "1.1":
            case "1.2":
            case "1.3":
                // The second-to-last entry is read as the white point, so the array needs at least
                // two entries; for entries [p, q, r], the white point comes from q.
                JsonObject whiteJson = calibrationData.get(calibrationData.size() - 2).getAsJsonObject();
                setWhitepoint(new RealmList<>(
                        (double) whiteJson.get("redSense").getAsLong(),
                        (double) whiteJson.get("greenSense").getAsLong(),
                        (double) whiteJson.get("blueSense").getAsLong()));
                // These models carry no measured black point, so it is fixed at zero.
                setBlackpoint(new RealmList<>(0.0, 0.0, 0.0));
                break;
            case "1.0":
                setBlackpoint(new RealmList<>(0.0, 0.0, 0.0));
                setWhitepoint(new RealmList<>(0.0, 0.0, 0.0));
                break;
            default:
                // For entries [p, q, r], the white point comes from q and the black point from r,
                // each as its redSense, greenSense and blueSense values.
                JsonObject whiteJsonObjectDefault = calibrationData.get(calibrationData.size() - 2).getAsJsonObject();
                setWhitepoint(new RealmList<>(
                        (double) whiteJsonObjectDefault.get("redSense").getAsLong(),
                        (double) whiteJsonObjectDefault.get("greenSense").getAsLong(),
                        (double) whiteJsonObjectDefault.get("blueSense").getAsLong()));

                JsonObject blackJson = calibrationData.get(calibrationData.size() - 1).getAsJsonObject();
                setBlackpoint(new RealmList<>(
                        (double) blackJson.get("redSense").getAsLong(),
                        (double) blackJson.get("greenSense").getAsLong(),
                        (double) blackJson.get("blueSense").getAsLong()));
                break;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "serial=%s batch=%s model=%s", getSerialNumber(), getBatch(), getModel());
    }

    ColorAdjuster parseAdjustmentMethod() {
        try {
            // The stored bytes are parsed back into the AdjustmentMethod message, whose data field
            // holds JSON.
            InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod method = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.parseFrom(getA());
            Gson gson = new Gson();
            // The JSON is first read as neural-network data; only when Gson returns null does the
            // code fall back to a nearest-neighbor lookup table built from the same JSON read as
            // an array.
            ColorAdjuster methodData = gson.fromJson(method.getAdjustmentMethodData(), NeuralNetworkData.class);
            if (methodData != null) {
                return methodData;
            } else {
                NearestNeighbor.LookupTableItem[] adjustment = gson.fromJson(method.getAdjustmentMethodData(), NearestNeighbor.LookupTableItem[].class);
                List<NearestNeighbor.LookupTableItem> adjustmentList = new ArrayList<>();
                Collections.addAll(adjustmentList, adjustment);
                return new NearestNeighbor(adjustmentList);
            }
        } catch (InvalidProtocolBufferException error) {
            // A protobuf parse failure is only printed, and the caller receives null.
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Returns exactly parseLimit rows of red, green and blue; if the calibration JSON has fewer
     * entries, the remaining rows stay zero, and extra entries are ignored.
     */
    double[][] parseCalibrationItems(final int parseLimit) {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(getCalibration());
            return new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new CalibrationContentDeserializer(parseLimit))
                    .create().fromJson(calibration.getDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the calibration's reference JSON, not its data JSON, and returns one row per entry of
     * its xyz_d50 array.
     */
    double[][] parseReferenceItems() {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(getCalibration());
            return new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new ReferenceCalibrationDeserializer())
                    .create().fromJson(calibration.getCalColorSetReferenceDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the stored adjustment-method bytes that parseAdjustmentMethod decodes.
     */
    byte[] getA() {
        return getAdjustmentMethod();
    }

    public RealmList<Double> getFactoryWhitePoint() {
        return getWhitepoint();
    }

    /**
     * True as soon as any channel of the white point or the black point is negative; otherwise
     * both lists are scanned in full.
     */
    private boolean shouldApplyCalibrationFix() {
        for (Double i : getWhitepoint()) {
            if (i < 0) {
                return true;
            }
        }

        for (Double i : getBlackpoint()) {
            if (i < 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recomputes the white and black points from the stored calibration, and only for records
     * whose lastUpdatedAt is before the cutoff and whose points hold a negative value.
     */
    void applyCalibrationItemFix() {
        // Date takes the year as an offset from 1900
        if (getLastUpdatedAt() < new Date(2019 - 1900, 10, 6).getTime()) {
            if (shouldApplyCalibrationFix()) {
                // The device Realm is opened for this write alone and closed by
                // try-with-resources.
                try (Realm deviceRealm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
                    deviceRealm.executeTransaction((realm) -> {
                        try {
                            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(getCalibration());
                            setPointMembers(new Gson().fromJson(calibration.getDataJson(), JsonArray.class));
                            // Stamping the current time moves the record past the cutoff, so later
                            // calls skip it.
                            setLastUpdatedAt(System.currentTimeMillis());
                            // Writes the recomputed object back; if the calibration bytes fail to
                            // parse, the catch below skips this write and the record stays
                            // unchanged.
                            realm.insertOrUpdate(this);
                        } catch (IOException error) {
                            // bad calibration
                        }
                    });
                }
            }
        }
    }

    public RealmList<Double> getFactoryBlackPoint() {
        return getBlackpoint();
    }

    private void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    private void setBatch(String batch) {
        this.batch = batch;
    }

    private void setModel(String model) {
        this.model = model;
    }

    private void setAdjustmentMethod(byte[] adjustmentMethod) {
        this.adjustmentMethod = adjustmentMethod;
    }

    private void setCalibration(byte[] calibration) {
        this.calibration = calibration;
    }

    private void setBlackpoint(RealmList<Double> blackpoint) {
        this.blackpoint = blackpoint;
    }

    private void setWhitepoint(RealmList<Double> whitepoint) {
        this.whitepoint = whitepoint;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getBatch() {
        return batch;
    }

    public String getModel() {
        return model;
    }

    private byte[] getAdjustmentMethod() {
        return adjustmentMethod;
    }

    private byte[] getCalibration() {
        return calibration;
    }

    private RealmList<Double> getBlackpoint() {
        return blackpoint;
    }

    private RealmList<Double> getWhitepoint() {
        return whitepoint;
    }

    private long getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    private void setLastUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    /**
     * These public accessors read and write the fields directly, without the private setters; they
     * cover serialNumber, batch, model, adjustmentMethod, data and lastUpdatedAt.
     */
    public String realmGet$serialNumber() {
        return serialNumber;
    }

    public void realmSet$serialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String realmGet$batch() {
        return batch;
    }

    public void realmSet$batch(String batch) {
        this.batch = batch;
    }

    public String realmGet$model() {
        return model;
    }

    public void realmSet$model(String model) {
        this.model = model;
    }

    public byte[] realmGet$adjustmentMethod() {
        return adjustmentMethod;
    }

    public void realmSet$adjustmentMethod(byte[] adjustmentMethod) {
        this.adjustmentMethod = adjustmentMethod;
    }

    public byte[] realmGet$data() {
        return data;
    }

    public void realmSet$data(byte[] data) {
        this.data = data;
    }

    public long realmGet$lastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void realmSet$lastUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    /**
     * Turns an array of objects with redSense, greenSense and blueSense into a fixed-size matrix
     * whose row count is set when it is built.
     */
    private static class CalibrationContentDeserializer implements JsonDeserializer<double[][]> {
        private final int parseLimit;

        private CalibrationContentDeserializer(int parseLimit) {
            this.parseLimit = parseLimit;
        }

        @Override
        public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonArray jsonArray = json.getAsJsonArray();
            // Sized by the limit rather than by the JSON, so the result always has parseLimit rows
            // of three.
            double[][] out = new double[parseLimit][3];
            int count = 0;
            for (JsonElement element : jsonArray) {
                // Stops once the limit is reached; with a limit of 2 and five entries, only the
                // first two are read.
                if (count == parseLimit) {
                    break;
                }

                out[count][0] = element.getAsJsonObject().get("redSense").getAsLong();
                out[count][1] = element.getAsJsonObject().get("greenSense").getAsLong();
                out[count][2] = element.getAsJsonObject().get("blueSense").getAsLong();

                count++;
            }

            return out;

        }
    }

    private static class ReferenceCalibrationDeserializer implements JsonDeserializer<double[][]> {

        @Override
        public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Expects an object whose xyz_d50 member is an array of numeric arrays.
            JsonArray jsonArray = json.getAsJsonObject().getAsJsonArray("xyz_d50");

            // Each row has room for three values; a shorter inner array leaves its last columns at
            // zero.
            double[][] out = new double[jsonArray.size()][3];
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonArray currJson = jsonArray.get(i).getAsJsonArray();
                for (int k = 0; k < currJson.size(); k++) {
                    out[i][k] = currJson.get(k).getAsDouble();
                }
            }

            return out;
        }
    }
}
