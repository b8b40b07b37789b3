package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persisted alignment of one Chroma device batch, keyed by batch: the downloaded JSON maps each
 * batch name to a network (NeuralNetworkData) that turns this batch's adjusted Lab (D50, 2 degree)
 * into the Lab an instrument of that batch reads.
 */
public class Alignment extends RealmObject {
    @PrimaryKey
    String batch;
    String data;

    public Alignment() {
        // Realm needs a public no-argument constructor to build rows it reads.
        super();
    }

    Alignment(String batch, JsonObject alignment) {
        super();
        this.batch = batch;
        this.data = alignment.toString();
    }

    /**
     * The Lab (D50, 2 degree) of each aligned batch for this batch's adjusted Lab, by batch name.
     */
    Map<String, double[]> align(double[] lab) {
        // Parsed on every call; the LinkedHashMap keeps the batches in the JSON's order, so the
        // result follows it.
        Map<String, NeuralNetworkData> networks = new Gson().fromJson(data, new TypeToken<LinkedHashMap<String, NeuralNetworkData>>() {
        }.getType());
        Map<String, double[]> labs = new LinkedHashMap<>();
        for (Map.Entry<String, NeuralNetworkData> entry : networks.entrySet()) {
            labs.put(entry.getKey(), entry.getValue().evaluate(lab));
        }
        return labs;
    }
}
