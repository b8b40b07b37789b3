/*
 * Exposes the SDK to React Native JavaScript as the native module "VariableColor", and answers
 * each call through its Promise. start builds a Configuration from the JS options and runs
 * Variable.initialize. Its success callback stores the instance in the static field variable,
 * which download and isDownloadRequired read, so those calls need start to have succeeded first.
 * The filter and search methods chain CompletableFutures from FilterManager or JSONUtility: they
 * resolve with results converted to JS maps, and any failed stage rejects the promise.
 * downloadTask is shared between download, its completion callback and cancelDownload.
 */
package com.welnemex;

import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.color.ColorScan;
import com.welnemex.json.ProductSerializer;
import com.welnemex.search.ProductManager;
import com.welnemex.search.ProductSearch;
import com.welnemex.util.CancelableTask;

public class VariableColorModule extends ReactContextBaseJavaModule {

    private static final String TAG = "Variable-SDK";
    private static final boolean D = false;

    /**
     * Static, so it is shared by every module instance, and it stays null until a start call's
     * initialize callback runs.
     */
    static Variable variable;

    private final String deviceUUID;

    /**
     * Holds the running download so that cancelDownload can stop it. It is null when no download
     * is tracked.
     */
    private CancelableTask downloadTask;

    public VariableColorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // ANDROID_ID is read once here, and getDeviceUUID returns that stored value.
        deviceUUID = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getName() {
        return "VariableColor";
    }

    @ReactMethod
    public void getDeviceUUID(Promise promise) {
        final WritableMap resp = Arguments.createMap();
        resp.putString("uuid", deviceUUID);
        promise.resolve(resp);
    }

    @ReactMethod
    public void start(ReadableMap options, Promise promise) {
        // Every option key is optional, and a missing key leaves that builder setting untouched.
        // subscription_id and package_id are read as ints, and the others as strings.
        final Configuration.Builder builder = new Configuration.Builder(getReactApplicationContext());
        if (options.hasKey("developer_key")) {
            builder.setDeveloperToken(options.getString("developer_key"));
        }
        if (options.hasKey("device_api_key")) {
            builder.setDeviceApiKey(options.getString("device_api_key"));
        }
        if (options.hasKey("session_token")) {
            builder.setSessionToken(options.getString("session_token"));
        }
        if (options.hasKey("subscription_id")) {
            builder.setSubscriptionID(options.getInt("subscription_id"));
        }
        if (options.hasKey("platform_id")) {
            builder.setPlatformKey(options.getString("platform_id"));
        }
        if (options.hasKey("package_id")) {
            builder.setPackageID(options.getInt("package_id"));
        }
        final Configuration config = builder.create();

        // If an instance already exists with the same non-null developer token, or the same
        // subscription ID above zero, initialize skips authentication and calls back with that
        // instance. An initialization failure reaches promise::reject.
        Variable.initialize(config, instance -> {
            VariableColorModule.variable = instance;
            // start resolves only after the inspirations filter set is fetched; if that future
            // fails, the promise is rejected.
            FilterManager.instance().fetchFilterSet(true, true)
                    .thenAccept(set -> {
                        // has_inspirations is true when the fetched set has at least one available
                        // key.
                        final boolean hasInspirations = set.getAvailableKeys().size() > 0;
                        final WritableMap resp = Arguments.createMap();
                        resp.putBoolean("has_inspirations", hasInspirations);
                        promise.resolve(resp);
                    })
                    .exceptionally(e -> { promise.reject(e); return null; });
        }, promise::reject);

    }

    @ReactMethod
    public void download(Promise promise) {
        // The second argument sends failures reported by the product manager to promise.reject.
        this.downloadTask = variable.getProductManager().download(new ProductManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                WritableMap res = Arguments.createMap();
                res.putInt("progress", progress);
                Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.PRODUCT_DOWNLOAD_PROGRESS, res);
            }

            @Override
            public void onComplete(boolean success) {
                // A later download may have taken the field; only a task that has ended is dropped.
                if (downloadTask != null && !downloadTask.isRunning()) downloadTask = null;
                if (success) {
                    promise.resolve(null);
                }
            }
        }, promise::reject);
    }

    @ReactMethod
    public void cancelDownload() {
        // The field is cleared after cancelling, so a repeat call does nothing.
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
            this.downloadTask = null;
        }
    }

    @ReactMethod
    public void isDownloadRequired(Promise promise) {
        final WritableMap resp = Arguments.createMap();
        // The answer comes synchronously from the product manager and is returned under the key
        // "should_update".
        resp.putBoolean("should_update", variable.getProductManager().isDownloadRequired());
        promise.resolve(resp);
    }

    @ReactMethod
    public void fetchProductsFilterSet(ReadableMap options, Promise promise) {
        // Defaults to offline. A missing key, or any mode other than "online", leaves online
        // false.
        boolean online = false;
        if (options.hasKey("online_mode")) {
            final String mode = options.getString("online_mode");
            switch (mode) {
                case "online":
                    online = true;
                    break;
                case "offline":
                    online = false;
                    break;
            }
        }

        // Makes the same call as fetchInspirationsFilterSet, except that the first argument is
        // false and the online flag comes from the options.
        FilterManager.instance().fetchFilterSet(false, online)
                .thenAccept(set -> promise.resolve(JSONUtility.convert(set)))
                .exceptionally(e -> { promise.reject(e); return null; });
    }

    @ReactMethod
    public void fetchInspirationsFilterSet(Promise promise) {
        FilterManager.instance().fetchFilterSet(true, true)
                .thenAccept(set -> promise.resolve(JSONUtility.convert(set)))
                .exceptionally(e -> { promise.reject(e); return null; });
    }

    @ReactMethod
    public void selectFilter(final ReadableMap filterGroup, final ReadableMap params, Promise promise) {
        // The third argument is true when selecting; deselectFilter passes false to the same
        // operation.
        FilterManager.instance().performFilterOperation(filterGroup, params, true)
                .thenAccept(set -> promise.resolve(JSONUtility.convert(set)))
                .exceptionally(e -> { promise.reject(e); return null; });
    }

    @ReactMethod
    public void deselectFilter(final ReadableMap filterGroup, final ReadableMap params, Promise promise) {
        FilterManager.instance().performFilterOperation(filterGroup, params, false)
                .thenAccept(set -> {
                    // When deselecting empties an inspirations set's selection, the response is a
                    // freshly fetched inspirations set instead of the emptied one.
                    if (params.getBoolean("isInspirationsFilterSet") && set.getSelectedFilters().isEmpty()) {
                        fetchInspirationsFilterSet(promise);
                    } else {
                        promise.resolve(JSONUtility.convert(set));
                    }
                })
                .exceptionally(e -> { promise.reject(e); return null; });
    }

    @ReactMethod
    public void search(ReadableMap options, Promise promise) {
        // A failure in any stage rejects the promise.
        JSONUtility.parseSearchParams(options)
                .thenApply(ProductSearch::execute)
                .thenApply(ProductSerializer::serialize)
                .thenAccept(promise::resolve)
                .exceptionally(e -> { promise.reject(e); return null; });
    }

    @ReactMethod
    public void recompute(ReadableMap opts, Promise promise) {
        // opts must hold "serial", "model" and "raw_colors"; raw_colors is copied in order into a
        // double array.
        final String productVersion = opts.getString("serial");
        final String productModel = opts.getString("model");
        final ReadableArray rawColors = opts.getArray("raw_colors");

        final double[] colorValues = new double[rawColors.size()];
        for (int i = 0; i < rawColors.size(); i++) {
            colorValues[i] = rawColors.getDouble(i);
        }

        // A failure rejects with the exception's numeric code as a string, for example code 9004
        // becomes "9004", together with its message.
        ColorScan.calculate(productVersion, productModel, colorValues,
                scan -> promise.resolve(JSONUtility.convert(scan.toMap())),
                e -> promise.reject(String.valueOf(e.getCode()), e.getMessage()));
    }
}
