package com.welnemex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ProductManager;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Function;
import java8.util.function.Supplier;

/**
 * This entity is the central entry point for Variable's Android SDK.
 */
public class Variable {

    /**
     * The singleton instance for the Variable SDK
     */
    private static Variable INSTANCE;

    /**
     * The configuration for the Variable SDK
     */
    private final Configuration mConfig;

    /**
     * Private Constructor
     *
     * @param config The configuration for the Variable SDK
     */
    private Variable(final Configuration config) {
        this.mConfig = config;

        // Keys and Realm are set up on every construction, including attempts whose authorization
        // later fails.
        VariableUtil.setupKeys(config.getApplicationContext());
        Realm.init(config.getApplicationContext());
    }

    /**
     * Gets the active instance of the Variable SDK.
     *
     * @return The active instance; throws a NullPointerException if called before initialization
     */
    public static Variable instance() {
        // Fails fast with a NullPointerException until an initialize call has completed
        // successfully.
        return Objects.requireNonNull(INSTANCE, "Variable SDK instance was requested before initialized.");
    }

    /**
     * Initializes the Variable instance for the calling application.
     *
     * @param config                      The configuration for the API
     * @param onVariableColorInitListener The listener to instance completion
     * @param onErrorListener             An optional error listener if the service experiences a hard error
     */
    public static void initialize(Configuration config, final OnVariableColorInitializeListener onVariableColorInitListener, final OnErrorListener<VariableException> onErrorListener) {
        final Variable oldInstance = Variable.INSTANCE;
        final Configuration oldConfig = oldInstance != null ? oldInstance.getConfiguration() : null;
        // Reinitialization is skipped when the developer token matches, or when a positive
        // subscription ID matches; a subscription ID of 0 or less never counts as a match.
        if (oldConfig != null
                && ((oldConfig.developerToken != null && oldConfig.developerToken.equals(config.developerToken))
                || (oldConfig.getSubscriptionID() > 0 && oldConfig.getSubscriptionID() == config.getSubscriptionID()))) {
            Log.d("Variable-SDK", "Skipping Initialization...already init'd");
            // The existing instance is returned asynchronously through the dispatcher, so callers
            // always get the callback later, never inline.
            ThreadMarshaller.dispatch(() -> onVariableColorInitListener.onInitialize(Variable.INSTANCE));
        } else {
            // Authorization, service binding and database setup run off the calling thread; a null
            // instance means setup failed and is passed down as such.
            CompletableFuture.supplyAsync(new ConfigurationAuthentication(config))
                    .thenApply(instance -> {
                        if (instance == null) {
                            return null;
                        }

                        // Runs before RealmManager.initialize so that the cleared download record
                        // is already gone when isDownloadRequired is checked.
                        instance.applyFilterDatabaseNameChangeBugFix();

                        RealmManager.initialize(config, !instance.productManager.isDownloadRequired());
                        return instance;
                    })
                    .thenAccept(instance -> {
                        if (instance == null) {
                            if (onErrorListener != null) {
                                ThreadMarshaller.dispatch(() -> onErrorListener.onError(new VariableException(VariableException.INITIALIZATION_FAILED, "Failed to initialize Variable SDK")));
                            }
                            return;
                        }

                        // The singleton is replaced only on success; a failed attempt leaves any
                        // previous instance in place.
                        Variable.INSTANCE = instance;

                        ThreadMarshaller.dispatch(() -> onVariableColorInitListener.onInitialize(instance));
                    })
                    .exceptionally(new Function<Throwable, Void>() {
                        @Override
                        public Void apply(Throwable throwable) {
                            Log.e("Variable-SDK", "initialization error", throwable);
                            if (onErrorListener != null) ThreadMarshaller.dispatch(() -> {
                                onErrorListener.onError(new VariableException(VariableException.INITIALIZATION_FAILED, "Failed to initialize Variable SDK"));
                            });
                            return null;
                        }
                    });
        }
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Gets the active product manager for the calling application.
     *
     * @return The manager
     */
    public ProductManager getProductManager() {
        return productManager;
    }

    /**
     * The Product Manager for the active Variable SDK instance
     */
    private ProductManager productManager;

    private ConnectionManager connectionManager = null;


    /**
     * A callback interface for when the Variable SDK is initialized.
     */
    public interface OnVariableColorInitializeListener {

        /**
         * The callback function when Variable SDK is initialized.
         *
         * @param instance The initialized instance
         */
        void onInitialize(final Variable instance);
    }

    // One-time clearing of the stored last product download, recorded by a preference flag
    private void applyFilterDatabaseNameChangeBugFix() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        // Keyed on presence rather than value, so the clearing runs once per install.
        if (!prefs.contains("filter_database_bug_fix_applied")) {
            prefs.edit()
                    .putBoolean("filter_database_bug_fix_applied", true)
                    .remove(mConfig.getPackageId() + "last_product_download")
                    .apply();
        }
    }

    /**
     * A local implementation to handle bootstrap complete SDK
     */
    private static final class ConfigurationAuthentication implements Supplier<Variable> {

        private final Variable sdk;

        private final Configuration config;

        private ConfigurationAuthentication(final Configuration config) {
            this.config = config;
            this.sdk = new Variable(config);
        }

        private void bindServices() {
            sdk.productManager = new ProductManager(config);

            // Blocks this worker thread until the bound service's onServiceConnected fires.
            final CountDownLatch latch = new CountDownLatch(1);
            final ServiceConnection conn = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The latch is released even if the binder is of another type, leaving
                    // connectionManager null.
                    if (service instanceof ConnectionManager.LocalBinder) {
                        sdk.connectionManager = ((ConnectionManager.LocalBinder) service).getService();
                    }
                    latch.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Do nothing
                }
            };
            Intent intent = new Intent(config.getApplicationContext(), ConnectionManager.class);
            intent.putExtra("com.welnemex.intent.extras.api_key", config.deviceApiKey);
            config.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);

            try {
                // With no timeout, if the service never connects this thread waits forever and
                // initialization never completes.
                latch.await();
            } catch (InterruptedException e) {

            }
        }

        @Override
        public Variable get() {

            boolean hasSavedConfiguration = false;
            try {
                // Returns whether a previously saved configuration was loaded; it decides the
                // offline fallback below.
                hasSavedConfiguration = config.load();

                final JsonObject response = TokenAuthorizer.authSdk("YOUR_CAST_APP_ID", config.developerToken);

                // The fresh response replaces the stored configuration before services are bound.
                config.save(response);

                bindServices();

                return sdk;

            } catch (NetworkException e) {
                e.printStackTrace();

                // Fall back to the stored configuration when one could be loaded
                if (hasSavedConfiguration) {
                    bindServices();
                    return sdk;
                } else {
                    return null;
                }

            } catch (Exception x) {
                x.printStackTrace();
                return null;
            }
        }
    }
}
