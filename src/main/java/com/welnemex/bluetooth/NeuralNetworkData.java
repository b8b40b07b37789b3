package com.welnemex.bluetooth;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.welnemex.color.Observer;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A fully connected network read from JSON: {"layers": [{"weights": [[..]], "biases": [..],
 * "activation": "tanh"}, ..]}, each weights row being one output of its layer. As an adjustment
 * method it takes a Lab (D50) and gives the 2 degree Lab in outputs 0-2 and the 10 degree Lab in
 * outputs 3-5. Data that is not a JSON object (a lookup table array) reads as null, so
 * ChromaModuleInfo.parseAdjustmentMethod falls back to NearestNeighbor.
 */
@JsonAdapter(NeuralNetworkData.Deserializer.class)
class NeuralNetworkData implements ColorAdjuster {
    private final Layer[] layers;

    private NeuralNetworkData(Layer[] layers) {
        this.layers = layers;
    }

    /**
     * Row j of each layer's weights needs at least as many columns as the previous layer has
     * outputs, and the output size is the last layer's row count. With no layers, the input array
     * itself comes back.
     */
    double[] evaluate(double[] input) {
        double[] values = input;
        for (Layer layer : layers) {
            double[] next = new double[layer.weights.length];
            for (int j = 0; j < next.length; j++) {
                // Missing biases count as zero.
                double sum = layer.biases == null ? 0 : layer.biases[j];
                for (int i = 0; i < values.length; i++) {
                    sum += layer.weights[j][i] * values[i];
                }
                next[j] = activate(layer.activation, sum);
            }
            values = next;
        }
        return values;
    }

    private static double activate(String activation, double value) {
        // A missing activation is treated as linear.
        if (activation == null) {
            return value;
        }
        switch (activation) {
            case "linear":
                return value;
            case "relu":
                return Math.max(0, value);
            case "tanh":
                return Math.tanh(value);
            case "sigmoid":
                return 1 / (1 + Math.exp(-value));
            default:
                // An unknown name fails when the network is evaluated, not when the JSON is read.
                throw new IllegalArgumentException("unknown activation " + activation);
        }
    }

    @Override
    public double[] adjust(double[] lab, Observer observer) {
        // Outputs 3-5 hold the ten degree Lab, so the last layer needs six rows to serve both
        // observers.
        int offset = observer == Observer.TEN_DEGREE ? 3 : 0;
        return Arrays.copyOfRange(evaluate(lab), offset, offset + 3);
    }

    static class Layer {
        double[][] weights;
        double[] biases;
        String activation;
    }

    static class Deserializer implements JsonDeserializer<NeuralNetworkData> {
        @Override
        public NeuralNetworkData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (!json.isJsonObject()) {
                return null;
            }
            Layer[] layers = context.deserialize(json.getAsJsonObject().get("layers"), Layer[].class);
            // A missing "layers" gives an empty network, which passes its input through unchanged.
            return new NeuralNetworkData(layers == null ? new Layer[0] : layers);
        }
    }
}
