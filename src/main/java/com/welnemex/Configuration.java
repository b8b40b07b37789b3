/*
 * Holds the SDK's credentials and account identifiers in memory and persists them through Realm. A
 * Builder fills the fields, and create() rejects a configuration that has no token or key at all.
 * save() copies values from a server JSON response into both this object and a ConfigurationInfo
 * record. load() has two modes: with no developer token it writes the supplied values to Realm,
 * and with a token it restores the stored values for that token. Both persistence methods open a
 * Realm from RealmManager.newSdkConfiguration() and close it with try-with-resources.
 */
package com.welnemex;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Configuration {

    // Throws NullPointerException when no context was set; within this class only the Builder
    // assigns appContext.
    public Context getApplicationContext() {
        return Objects.requireNonNull(appContext);
    }

    private Context appContext;
    private long packageId;
    // Package-private so save() and load() in other package code paths can use it; load() uses it
    // to look up the stored record.
    String developerToken;

    public String getSessionToken() {
        return sessionToken;
    }

    String deviceApiKey;
    private String platformKey;
    private String sessionToken;
    private long subscriptionID;

    @SuppressWarnings("unused")
    public String getPlatformKey(){
        return platformKey;
    }

    public long getSubscriptionID() {
        return subscriptionID;
    }

    // Each of the five response keys must be present: Gson's get returns null for a missing key,
    // so getAsString or getAsLong then throws before anything reaches Realm. Fields on this object
    // are updated as each value is read, so a failure on a later key leaves the earlier fields
    // already changed. The record is tagged with developerToken as api_key, which is the field
    // load() later queries on.
    @SuppressWarnings("ConstantConditions")
    void save(JsonObject response){
        ConfigurationInfo config = new ConfigurationInfo();
        config.realmSet$api_key(developerToken);

        String deviceAPIKey = response.get("b2_access_key").getAsString();
        config.realmSet$deviceApiKey(deviceAPIKey);
        this.deviceApiKey = deviceAPIKey;

        String platformKey = response.get("platform_id").getAsString();
        config.realmSet$platformKey(platformKey);
        this.platformKey = platformKey;

        String sessionToken = response.get("session_token").getAsString();
        config.realmSet$sessionToken(sessionToken);
        this.sessionToken = sessionToken;

        long packageID = response.get("package_id").getAsLong();
        config.realmSet$packageId(packageID);
        this.packageId = packageID;

        long subscriptionID = response.get("subscription_id").getAsLong();
        config.realmSet$subscriptionId(subscriptionID);
        this.subscriptionID = subscriptionID;

        // The insert runs inside a Realm transaction, and the try-with-resources block closes the
        // instance even if the transaction throws.
        try(Realm realm = Realm.getInstance(RealmManager.newSdkConfiguration())){
            realm.executeTransaction(r -> r.insertOrUpdate(config));
        }
    }

    // Returns true when usable credentials exist afterwards and false otherwise. Any exception,
    // including a Realm failure, is printed and reported as false rather than rethrown.
    @SuppressWarnings("ConstantConditions")
    boolean load(){
        final RealmConfiguration realmConfig = RealmManager.newSdkConfiguration();
        try (Realm realm = Realm.getInstance(realmConfig)) {
            // If we don't have an API key set just make sure we have what we need to hydrate the platform
            if (TextUtils.isEmpty(developerToken)) {
                // All four values are required, and subscriptionID must be positive, so zero
                // counts as unset. These values are stored without an api_key.
                if (subscriptionID > 0 && !TextUtils.isEmpty(sessionToken) && !TextUtils.isEmpty(deviceApiKey) && !TextUtils.isEmpty(platformKey)) {
                    ConfigurationInfo configurationInfo = new ConfigurationInfo();
                    configurationInfo.realmSet$deviceApiKey(deviceApiKey);
                    configurationInfo.realmSet$platformKey(platformKey);
                    configurationInfo.realmSet$sessionToken(sessionToken);
                    configurationInfo.realmSet$subscriptionId(subscriptionID);
                    realm.executeTransaction(r -> r.insertOrUpdate(configurationInfo));
                    return true;
                } else {
                    return false;
                }
            }
            // findFirst yields null when no record matches the token, which gives false. Only the
            // four credential fields are copied back; packageId keeps whatever the Builder set.
            final ConfigurationInfo configurationInfo = realm.where(ConfigurationInfo.class).equalTo("api_key", developerToken).findFirst();
            if(configurationInfo != null){
                deviceApiKey = configurationInfo.realmGet$deviceApiKey();
                platformKey = configurationInfo.realmGet$platformKey();
                sessionToken = configurationInfo.realmGet$sessionToken();
                subscriptionID = configurationInfo.realmGet$subscriptionId();
                return true;
            }else{
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public long getPackageId() {
        return packageId;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder {
        private final Configuration config;

        public Builder(Context context) {
            config = new Configuration();
            config.appContext = context.getApplicationContext();
        }

        public Builder setDeveloperToken(String developerToken) {
            config.developerToken = developerToken;
            return this;
        }

        public Builder setPackageID(long packageID) {
            config.packageId = packageID;
            return this;
        }
        public Builder setPlatformKey(String platformKey) {
            config.platformKey = platformKey;
            return this;
        }
        public Builder setDeviceApiKey(String deviceApiKey) {
            config.deviceApiKey = deviceApiKey;
            return this;
        }
        public Builder setSessionToken(String sessionToken) {
            config.sessionToken = sessionToken;
            return this;
        }

        public Builder setSubscriptionID(long subscriptionID) {
            config.subscriptionID = subscriptionID;
            return this;
        }

        // Throws only when all four values are empty, so any single one is enough. For example, a
        // builder with only setPlatformKey("x") passes. Returns the same instance the setters
        // wrote to, so setter calls made after create() still change it.
        public Configuration create() {
            if (TextUtils.isEmpty(config.developerToken)
                    && TextUtils.isEmpty(config.deviceApiKey)
                    && TextUtils.isEmpty(config.platformKey)
                    && TextUtils.isEmpty(config.sessionToken)) {
                throw new IllegalArgumentException("Invalid Configuration please specify a key");
            }

            return config;
        }
    }
}
