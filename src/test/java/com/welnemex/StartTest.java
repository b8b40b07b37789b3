/*
 * Checks the host's start call. Through Host.start it resolves with has_inspirations true, also on
 * a second start. A key the sign-in host refuses is rejected unless a configuration for that key
 * is already in the SDK's Realm store. A start with no key fails with the builder's
 * IllegalArgumentException. Saved configurations are written straight into the store with the
 * SDK's own Realm configuration, and one case swaps the sign-in route on the CloudServer for a 503
 * answer.
 */
package com.welnemex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.example.Host;
import com.welnemex.host.Accounts;
import com.welnemex.host.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;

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
        // Host lines are dropped; every answer is read from the call that produced it.
        host = new Host(line -> { });
    }

    @Test
    public void startSignsInAndASecondStartWithTheSameKeyResolvesAgain() {
        assertEquals(json("{\"has_inspirations\":true}"), host.start().get("resolve"));
        // A second start in the same process resolves exactly as the first did.
        assertEquals(json("{\"has_inspirations\":true}"), host.start().get("resolve"));
    }

    @Test
    public void aKeyTheSignInHostRefusesRejectsWhenNothingWasSavedForIt() {
        // No configuration was saved for this key, so the refusal has nothing to fall back on.
        final JsonObject answer = start("{\"developer_key\":\"not-a-known-key\"}");
        // Only the end of the reject message is checked, and the whole answer is printed on
        // failure.
        assertTrue(String.valueOf(answer), answer.getAsJsonObject("reject").get("message").getAsString()
                .endsWith("Failed to initialize Variable SDK"));
    }

    @Test
    public void aRefusedKeyStartsFromTheConfigurationSavedForItEarlier() {
        // A configuration row for the key is saved before the start, so the refused sign-in falls
        // back to it.
        save("revoked-key");
        assertEquals(json("{\"has_inspirations\":true}"), start("{\"developer_key\":\"revoked-key\"}").get("resolve"));
        // The session token in use is the saved one, which shows that the stored row was loaded.
        assertEquals("session-5c21e0d4", Variable.instance().getConfiguration().getSessionToken());

        // so does a key refused with a body that holds no message
        save("retired-key");
        final CloudServer server = CloudServer.start();
        // The route answers 503 with a JSON body that holds only an error field.
        server.route("auth.sdk-service.example", "/cas/sdk/auth",
                exchange -> CloudServer.send(exchange, 503, "application/json", "{\"error\":\"unavailable\"}".getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(json("{\"has_inspirations\":true}"), start("{\"developer_key\":\"retired-key\"}").get("resolve"));
        } finally {
            // Accounts.register is called on the server again whether or not the assertion passed.
            Accounts.register(server);
        }
    }

    private void save(String key) {
        // Realm must be initialised with the application before an instance is opened.
        Realm.init(host.application);
        final ConfigurationInfo saved = new ConfigurationInfo();
        saved.realmSet$api_key(key);
        saved.realmSet$deviceApiKey("b2-device-key-7f3a91");
        saved.realmSet$platformKey("android-sdk-demo");
        saved.realmSet$sessionToken("session-5c21e0d4");
        saved.realmSet$subscriptionId(77);
        // The store is opened with the SDK's own configuration, so the start call reads the same
        // data; the Realm is closed once the write is done.
        try (Realm realm = Realm.getInstance(RealmManager.newSdkConfiguration())) {
            realm.executeTransaction(r -> r.insertOrUpdate(saved));
        }
    }

    @Test
    public void startWithoutAnyKeyStopsAtTheBuildersCheck() {
        // The failure comes back under exception, as the exception's text, rather than as a
        // reject.
        assertEquals("java.lang.IllegalArgumentException: Invalid Configuration please specify a key",
                start("{}").get("exception").getAsString());
    }

    private JsonObject start(String options) {
        // options is pasted in as the single argument, with a 30 second wait.
        return host.call("VariableColor.start", "[" + options + "]", 30000);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
