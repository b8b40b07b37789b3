package com.welnemex.bluetooth.spectro;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ChromaMinerService;
import com.welnemex.bluetooth.SpectroColorInstrument;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.util.function.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/*
 * Extends the TensorFlow inference interface with downloading and running the spectro models.
 */
public class VTensorFlow extends TensorFlowInferenceInterface implements AutoCloseable {
    /**
     * This downloads the model files to be used in the tensor flow code.
     *
     * @param context  for getting the systems cache dir and for http reuest
     * @param tableId  identifies the models directory to download into
     * @param listener for live data
     * @throws IOException if the directory cannot be created or the download fails
     */
    public static void download(final Context context, final String tableId, ProgressListener listener) throws IOException {
        try {
            final File modelsDir = getModelsDir(context, tableId);

            // The exists check comes first because mkdirs returns false when the directory is
            // already there.
            if (!modelsDir.exists() && !modelsDir.mkdirs())
                throw new IOException("failed to create directory");

            // The existing zip nodes of the directory are handed to the download task along with
            // the request.
            final List<ZipFileNode> existingNodes = ZipFileNode.all(modelsDir);

            new ZipFileDownloadTask(context, ChromaMinerService.getDownloadSpectroZipCall(tableId), existingNodes, listener).download();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * @param out is a float array
     * @param l   is the length needed
     * @return out itself if it is already l long, otherwise a new float array of length l
     * holding the leading values of out, zero-padded if out is shorter.
     */
    private static float[] resize(float[] out, int l) {
        // The same array is returned when no resize is needed, so callers may get back their own
        // buffer.
        if (out.length == l)
            return out;

        float[] result = new float[l];
        System.arraycopy(out, 0, result, 0, out.length > l ? l : out.length);
        return result;
    }

    public static float[] runInference(Context context,
                                       String tableId,
                                       List<ModelInfo> models,
                                       float[] input,
                                       Function<float[], Void> adjustment,
                                       long flags) {
        float[] output = null;
        float[] data = input;
        for (ModelInfo model : models) {
            final File modelFile = VTensorFlow.getModelFile(context, tableId, model.fileName);
            // A model file that has not been downloaded is skipped silently, so the chain runs
            // with the models that are present. If none are present, the result is null.
            if (!modelFile.exists())
                continue;
            // a model with a larger output than the buffer so far gets a buffer its size
            if (output == null || output.length < model.output_node_shape) {
                output = new float[model.output_node_shape];
            }
            // Each model in the chain gets its own interface built from its file, and
            // try-with-resources closes both the stream and the interface before the next model
            // loads.
            try (FileInputStream modelStream = new FileInputStream(modelFile); VTensorFlow inferenceInterface = new VTensorFlow(modelStream)) {
                inferenceInterface.feed(model.input_node_name, data, model.input_node_shape);
                inferenceInterface.run(new String[]{model.output_node_name});
                inferenceInterface.fetch(model.output_node_name, output);
                // The fetch writes into an array at least as long as this model's output, so
                // resizing keeps the output exactly output_node_shape long for this model,
                // trimming as needed.
                output = resize(output, model.output_node_shape);
                // The exit flags stop the model chain before or after the LED correction.
                if (model.applyCorrectionFactorAfterPredict) {
                    // The exit flags are tested only on a model marked for correction after
                    // predict. Exit-before returns the uncorrected output, while exit-after
                    // returns it after any LED adjustment.
                    if ((flags & SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION)
                        break;
                    if ((flags & SpectroColorInstrument.FLAG_LED_CORRECTION) == SpectroColorInstrument.FLAG_LED_CORRECTION)
                        adjustment.apply(output);
                    if ((flags & SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION)
                        break;
                }
                // The output of one model becomes the input of the next. After a break, data stays
                // unchanged, but the current output is still returned.
                data = output;
            } catch (IOException e) {
                e.printStackTrace();
                // Any read failure aborts the whole chain with null rather than a partial result.
                return null;
            }
        }

        if (output != null) {
            // clamp negative values to zero
            for (int i = 0; i < output.length; i++)
                output[i] = Math.max(0, output[i]);
        }
        return output;
    }

    public static File getModelsDir(Context context, String tableId) {
        final File cacheDir = new File(context.getCacheDir(), "spectro");
        return new File(cacheDir, tableId);
    }

    private static File getModelFile(Context context, String tableId, String fileName) {
        final File modelsDir = getModelsDir(context, tableId);
        if (!modelsDir.exists())
            Log.wtf("Variable-SDK", "model file missing");
        return new File(modelsDir, fileName);
    }

    private VTensorFlow(InputStream modelFile) {
        super(modelFile);
    }

    public VTensorFlow(AssetManager assetManager, String modelFilename) {
        super(assetManager, modelFilename);
    }

    public final static class ModelInfo {
        private final String output_node_name;
        private final String input_node_name;
        private final int output_node_shape;
        private final long[] input_node_shape;
        private final boolean applyCorrectionFactorAfterPredict;
        public String fileName;

        public ModelInfo(String fileName, JsonObject obj) {
            this.fileName = fileName;
            output_node_name = obj.get("output_node_name").getAsString();
            input_node_name = obj.get("input_node_name").getAsString();
            output_node_shape = obj.get("output_node_shape").getAsInt();
            // A missing led_adjustment_after key counts as false.
            applyCorrectionFactorAfterPredict = obj.has("led_adjustment_after") && obj.get("led_adjustment_after").getAsBoolean();

            // The order of the input shape dimensions is kept exactly as given in the JSON array.
            final JsonArray array = obj.getAsJsonArray("input_node_shape");
            input_node_shape = new long[array.size()];
            int i = 0;
            for (JsonElement e : array) {
                input_node_shape[i++] = e.getAsLong();
            }
        }
    }
}
