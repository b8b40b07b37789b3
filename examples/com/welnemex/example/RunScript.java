package com.welnemex.example;

import android.app.Activity;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.JSONUtility;
import com.welnemex.host.ble.Instruments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the JSON script named by -Dscript=... against the SDK's modules and prints
 * one JSON line per promise answer, callback call, emitted event and activity a call started
 * ({"started": intent}). Each step is one of
 * {"call": "Module.method", "args": [...], "timeout": ms}, {"wait": ms},
 * {"activity_result": {"request_code": n, "result_code": n, "data": "uri", "extra": {...}}},
 * {"focus": bool}, or what the device holds before: {"preferences": {"key": "string"}} (the default
 * shared preferences), {"grant": ["permission"]}, {"file": "path", "text": "..."}; and
 * {"constants": "Module"} prints the module's constants; {"adapter": bool} switches the Bluetooth
 * adapter and {"device": {"type": n, "action": "press_button" | "drop" | "sample", ...}} acts on a
 * simulated instrument (stubs/host/.../ble/Instruments); {"companion": "address" | "cancel"} plays the
 * system's companion device picker (the device has that feature) that the last call started: the
 * user picks the simulated instrument at the address, or cancels. "{cache}" in args and paths is
 * the app's cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScript {

    @Test
    public void run() throws IOException {
        final JsonArray steps;
        try (Reader reader = new FileReader(System.getProperty("script"))) {
            steps = JsonParser.parseReader(reader).getAsJsonArray();
        }
        // Lines go to standard output, one JSON object each.
        final Host host = new Host(System.out::println);
        Instruments.install();
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true);
        // The intent of the last activity a call started; a companion step before any such call
        // passes null.
        Intent lastStarted = null;
        // Step kinds are tested in this order, so a step with two keys acts as the first that
        // matches; unknown steps are skipped.
        for (JsonElement element : steps) {
            final JsonObject step = element.getAsJsonObject();
            if (step.has("call")) {
                // "{cache}" is replaced in the arguments' JSON text, so inside any string; missing
                // args mean no arguments.
                final JsonArray args = step.has("args") ? JsonParser.parseString(step.getAsJsonArray("args").toString()
                        .replace("{cache}", host.application.getCacheDir().getPath())).getAsJsonArray() : new JsonArray();
                // Defaults to 10 s, as Host.call does for plain arguments.
                host.call(step.get("call").getAsString(), args, step.has("timeout") ? step.get("timeout").getAsLong() : 10000);
                // the activities the call started, as Android would be asked to start them
                for (ShadowActivity.IntentForResult started; (started = shadowOf(host.activity).getNextStartedActivityForResult()) != null; ) {
                    lastStarted = started.intent;
                    final JsonObject line = describe(started.intent);
                    // Printed with the request code that a later activity_result step must repeat.
                    line.addProperty("request_code", started.requestCode);
                    final JsonObject wrapper = new JsonObject();
                    wrapper.add("started", line);
                    host.report(wrapper);
                }
            } else if (step.has("wait")) {
                host.idle(step.get("wait").getAsLong());
            } else if (step.has("activity_result")) {
                final JsonObject result = step.getAsJsonObject("activity_result");
                // A result Intent exists only when data or extra is given; otherwise null is
                // delivered, as for a result without data.
                final Intent data = result.has("data") || result.has("extra") ? new Intent() : null;
                if (result.has("data")) data.setData(android.net.Uri.parse(result.get("data").getAsString()));
                if (result.has("extra")) data.putExtras(Arguments.toBundle(JSONUtility.convertJsonToMap(result.getAsJsonObject("extra"))));
                host.context.onActivityResult(host.activity, result.get("request_code").getAsInt(),
                        result.has("result_code") ? result.get("result_code").getAsInt() : Activity.RESULT_OK, data);
                // Lets work posted while handling the result run before the next step.
                host.idle(0);
            } else if (step.has("adapter")) {
                Instruments.setAdapterEnabled(step.get("adapter").getAsBoolean());
                host.idle(0);
            } else if (step.has("device")) {
                Instruments.act(step.getAsJsonObject("device"));
                host.idle(0);
            } else if (step.has("companion")) {
                final Activity picker = host.companionPicker(lastStarted);
                // Only the exact text "cancel" cancels. Any other value must be the address of a
                // simulated instrument, or the lookup below throws.
                final boolean cancel = "cancel".equals(step.get("companion").getAsString());
                // the picker's prompt is taken off the started activities here, not printed by the next call
                shadowOf(picker).callOnActivityResult(shadowOf(picker).getNextStartedActivityForResult().requestCode,
                        cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? null : new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, Instruments.all().stream()
                                .filter(i -> i.address().equals(step.get("companion").getAsString())).findFirst().get().scanResult()));
                host.idle(0);
            } else if (step.has("focus")) {
                host.context.onWindowFocusChange(step.get("focus").getAsBoolean());
                host.idle(0);
            } else if (step.has("preferences")) {
                // All values are stored as strings; commit writes them before the next step can
                // read them.
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(host.application).edit();
                for (Map.Entry<String, JsonElement> entry : step.getAsJsonObject("preferences").entrySet()) {
                    editor.putString(entry.getKey(), entry.getValue().getAsString());
                }
                editor.commit();
            } else if (step.has("grant")) {
                for (JsonElement permission : step.getAsJsonArray("grant")) {
                    shadowOf(host.application).grantPermissions(permission.getAsString());
                }
            } else if (step.has("file")) {
                final String path = step.get("file").getAsString().replace("{cache}", host.application.getCacheDir().getPath());
                // Creates or overwrites the file; its folder must already exist.
                Files.write(Paths.get(path), step.get("text").getAsString().getBytes(StandardCharsets.UTF_8));
            } else if (step.has("constants")) {
                final JsonObject line = new JsonObject();
                line.addProperty("constants", step.get("constants").getAsString());
                // The module must be a ReactContextBaseJavaModule for its constants to be read.
                line.add("value", Host.toJson(((ReactContextBaseJavaModule) host.module(step.get("constants").getAsString())).getConstants()));
                host.report(line);
            }
        }
    }

    /**
     * Nested Intents are described the same way, String arrays become JSON arrays, and other
     * extras become their String.valueOf text.
     */
    private static JsonObject describe(Intent intent) {
        final JsonObject json = new JsonObject();
        json.addProperty("action", intent.getAction());
        if (intent.getData() != null) json.addProperty("data", intent.getData().toString());
        if (intent.getType() != null) json.addProperty("type", intent.getType());
        if (intent.getExtras() != null) {
            final JsonObject extras = new JsonObject();
            for (String key : intent.getExtras().keySet()) {
                final Object value = intent.getExtras().get(key);
                if (value instanceof Intent) extras.add(key, describe((Intent) value));
                else if (value instanceof String[]) extras.add(key, new Gson().toJsonTree(value));
                else extras.addProperty(key, String.valueOf(value));
            }
            json.add("extras", extras);
        }
        return json;
    }
}
