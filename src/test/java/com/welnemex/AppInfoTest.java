/*
 * Robolectric tests that drive the AppInfo module through a Host and check its answers. Each test
 * gets a new Host. The tests write the application's default SharedPreferences with commit before
 * calling the module, so the values are stored by the time the call reads them. The resolved value
 * of each call is read from the "resolve" member of the reply.
 */
package com.welnemex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The AppInfo module: its constants, and the legacy account and inspection history it reads from
 * the preferences an earlier version of the app left.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    private Host host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The Host is given a callback that does nothing with the lines it is handed.
        host = new Host(line -> { });
        prefs = PreferenceManager.getDefaultSharedPreferences(host.application);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void constantsComeFromTheStringResourcesAndBuildConfig() {
        // getConstants is reached through the module's React base class, and the app values sit
        // under "info".
        Map<String, Object> constants = ((ReactContextBaseJavaModule) host.module("AppInfo")).getConstants();
        Map<String, Object> info = (Map<String, Object>) constants.get("info");
        assertEquals("Spectro", info.get("appName"));
        assertEquals("spectro", info.get("theme"));
        assertEquals("spectro-android", info.get("casPlatformID"));
        assertEquals(com.welnemex.spectro.BuildConfig.VERSION_NAME, info.get("appVersion"));
        assertEquals(com.welnemex.spectro.BuildConfig.VERSION_CODE, info.get("appBuild"));
        assertEquals(false, info.get("prefer_companion_device_api"));
        assertEquals("com.welnemex.spectro", constants.get("package_name"));
    }

    @Test
    public void fetchLegacyTokenAnswersTheStoredUserButNothingForAnonymousOrNoUser() {
        // Before any user is stored, the answer is an empty object.
        assertEquals(json("{}"), host.call("AppInfo.fetchLegacyToken").get("resolve"));

        // The current user is stored as JSON whose u member holds the email. The session key comes
        // back under cctoken.
        prefs.edit()
                .putString("com.welnemex.accounts.prefs.current_user", "{\"u\":\"ann@example.com\"}")
                .putString("com.welnemex.accounts.prefs.web_service_session_key", "tok-123")
                .commit();
        assertEquals(json("{\"email\":\"ann@example.com\",\"cctoken\":\"tok-123\"}"),
                host.call("AppInfo.fetchLegacyToken").get("resolve"));

        // Only the user is replaced and the session key stays stored, yet a user named Anonymous
        // still gets an empty answer.
        prefs.edit().putString("com.welnemex.accounts.prefs.current_user", "{\"u\":\"Anonymous\"}").commit();
        assertEquals(json("{}"), host.call("AppInfo.fetchLegacyToken").get("resolve"));
    }

    @Test
    public void fetchInspectionHistoryAnswersTheListStoredForTheEmail() {
        // The history is stored under "inspections_" followed by the email, as a JSON array
        // string. An email with nothing stored gets an empty array, not a rejection.
        prefs.edit().putString("inspections_ann@example.com", "[{\"id\":1,\"result\":\"pass\"}]").commit();
        assertEquals(JsonParser.parseString("[{\"id\":1.0,\"result\":\"pass\"}]"),
                host.call("AppInfo.fetchInspectionHistory", json("{\"email\":\"ann@example.com\"}")).get("resolve"));
        assertEquals(JsonParser.parseString("[]"),
                host.call("AppInfo.fetchInspectionHistory", json("{\"email\":\"bob@example.com\"}")).get("resolve"));
    }

    /**
     * Throws when the text is not a JSON object.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
