/* Stand-in for TensorFlow's Android inference interface (org.tensorflow:tensorflow-android, whose natives run on Android only): the members VTensorFlow calls, handing on to TensorFlow Java (tensorflow-core-api). */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads one frozen GraphDef and runs it: inputs are fed by node name, a run computes the named
 * outputs, and each output is then fetched into a float array.
 */
public class TensorFlowInferenceInterface implements AutoCloseable {
    private final Graph graph;
    private final Session session;
    private final Map<String, Tensor> feeds = new LinkedHashMap<>();
    private final Map<String, Tensor> fetches = new LinkedHashMap<>();

    public TensorFlowInferenceInterface(InputStream modelStream) {
        this(importGraph(modelStream));
    }

    public TensorFlowInferenceInterface(AssetManager assetManager, String modelFilename) {
        this(importGraph(assetManager, modelFilename));
    }

    private TensorFlowInferenceInterface(Graph graph) {
        this.graph = graph;
        this.session = new Session(graph);
    }

    private static Graph importGraph(AssetManager assetManager, String modelFilename) {
        // Opens only an asset of exactly this name, unlike the Android class, which strips an
        // asset-URI prefix and otherwise falls back to a file path.
        try (InputStream modelStream = assetManager.open(modelFilename)) {
            return importGraph(modelStream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + modelFilename + "'", e);
        }
    }

    private static Graph importGraph(InputStream modelStream) {
        GraphDef graphDef;
        try {
            graphDef = GraphDef.parseFrom(modelStream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from input stream", e);
        }
        Graph graph = new Graph();
        try {
            graph.importGraphDef(graphDef);
        } catch (IllegalArgumentException e) {
            graph.close();
            throw new RuntimeException("Not a valid TensorFlow Graph serialization: " + e.getMessage(), e);
        }
        return graph;
    }

    /** Holds the values with the given dimensions as the input of the named node for the next run. */
    public void feed(String inputName, float[] src, long... dims) {
        feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    /** Runs the graph on the fed inputs, computing the named outputs; the inputs are used up. */
    public void run(String[] outputNames) {
        closeAll(fetches);
        try {
            Session.Runner runner = session.runner();
            for (Map.Entry<String, Tensor> feed : feeds.entrySet())
                runner.feed(feed.getKey(), feed.getValue());
            for (String outputName : outputNames)
                runner.fetch(outputName);
            // Result is not closed: that would close the output tensors, which fetch reads later.
            org.tensorflow.Result result = runner.run();
            for (int i = 0; i < outputNames.length; i++)
                fetches.put(outputNames[i], result.get(i));
        } finally {
            closeAll(feeds);
        }
    }

    /**
     * Copies the named output of the last run into dst; when the output and dst differ in length,
     * only the leading values that fit both are copied.
     */
    public void fetch(String outputName, float[] dst) {
        Tensor tensor = fetches.get(outputName);
        if (tensor == null)
            throw new RuntimeException("Node '" + outputName + "' was not provided to run(), so it cannot be read");
        TFloat32 values = (TFloat32) tensor;
        float[] all = new float[(int) values.shape().size()];
        values.copyTo(DataBuffers.of(all, false, false));
        // A dst shorter than the output is filled and the rest dropped, unlike the Android class,
        // which fails then.
        System.arraycopy(all, 0, dst, 0, Math.min(all.length, dst.length));
    }

    @Override
    public void close() {
        closeAll(feeds);
        closeAll(fetches);
        session.close();
        graph.close();
    }

    private static void closeAll(Map<String, Tensor> tensors) {
        for (Tensor tensor : tensors.values())
            tensor.close();
        tensors.clear();
    }
}
