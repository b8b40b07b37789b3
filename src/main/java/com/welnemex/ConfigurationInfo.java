/*
 * A Realm row of six fields, each behind realmGet$ and realmSet$ accessors that read or write the
 * matching field directly, with no checks or conversion.
 */
package com.welnemex;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The stored sign-in answer for one developer token (Configuration.save and load); saving again
 * for the same token replaces the row.
 */
public class ConfigurationInfo extends RealmObject {
    /**
     * As primary key, api_key identifies the row, so realmSet$api_key decides which stored answer
     * a save overwrites.
     */
    @PrimaryKey
    private String api_key;
    private String deviceApiKey;
    private String platformKey;
    private String sessionToken;
    /**
     * packageId and subscriptionId are primitive longs, so a row where they were never set reads
     * 0, not null.
     */
    private long packageId;
    private long subscriptionId;

    public void realmSet$api_key(String api_key) {
        this.api_key = api_key;
    }

    public String realmGet$deviceApiKey() {
        return deviceApiKey;
    }

    public void realmSet$deviceApiKey(String deviceApiKey) {
        this.deviceApiKey = deviceApiKey;
    }

    public String realmGet$platformKey() {
        return platformKey;
    }

    public void realmSet$platformKey(String platformKey) {
        this.platformKey = platformKey;
    }

    public String realmGet$sessionToken() {
        return sessionToken;
    }

    public void realmSet$sessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void realmSet$packageId(long packageId) {
        this.packageId = packageId;
    }

    public long realmGet$subscriptionId() {
        return subscriptionId;
    }

    public void realmSet$subscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
