package com.welnemex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * VariableColor.start: signing in at the sign-in host (the cloud stand-in's accounts.json), saving
 * the answer in the SDK's store, binding the services and fetching the inspirations filter set.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(line -> { });
    }

    @Test
    public void startSignsInAndASecondStartWithTheSameKeyResolvesAgain() {
        assertEquals(json("{\"has_inspirations\":true}"), host.start().get("resolve"));
        assertEquals(json("{\"has_inspirations\":true}"), host.start().get("resolve"));
    }

    @Test
    public void aKeyTheSignInHostRefusesRejectsWhenNothingWasSavedForIt() {
        final JsonObject answer = start("{\"developer_key\":\"not-a-known-key\"}");
        assertTrue(String.valueOf(answer), answer.getAsJsonObject("reject").get("message").getAsString()
                .endsWith("Failed to initialize Variable SDK"));
    }

    @Test
    public void aRefusedKeyStartsFromTheConfigurationSavedForItEarlier() {
        Realm.init(host.application);
        final ConfigurationInfo saved = new ConfigurationInfo();
        saved.realmSet$api_key("revoked-key");
        saved.realmSet$deviceApiKey("b2-device-key-7f3a91");
        saved.realmSet$platformKey("android-sdk-demo");
        saved.realmSet$sessionToken("session-5c21e0d4");
        saved.realmSet$subscriptionId(77);
        try (Realm realm = Realm.getInstance(RealmManager.newSdkConfiguration())) {
            realm.executeTransaction(r -> r.insertOrUpdate(saved));
        }
        assertEquals(json("{\"has_inspirations\":true}"), start("{\"developer_key\":\"revoked-key\"}").get("resolve"));
        assertEquals("session-5c21e0d4", Variable.instance().getConfiguration().getSessionToken());
    }

    @Test
    public void startWithoutAnyKeyStopsAtTheBuildersCheck() {
        assertEquals("java.lang.IllegalArgumentException: Invalid Configuration please specify a key",
                start("{}").get("exception").getAsString());
    }

    private JsonObject start(String options) {
        return host.call("VariableColor.start", "[" + options + "]", 30000);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
