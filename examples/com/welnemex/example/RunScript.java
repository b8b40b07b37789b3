package com.welnemex.example;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The example: plays the JSON script named by -Dscript=... against the SDK's modules and prints
 * one JSON line per promise answer, callback call and emitted event. Each step is one of
 * {"call": "Module.method", "args": [...], "timeout": ms}, {"wait": ms},
 * {"activity_result": {"request_code": n, "result_code": n, "data": "uri"}} or {"focus": bool}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScript {

    @Test
    public void run() throws IOException {
        final JsonArray steps;
        try (Reader reader = new FileReader(System.getProperty("script"))) {
            steps = JsonParser.parseReader(reader).getAsJsonArray();
        }
        final Host host = new Host(System.out::println);
        for (JsonElement element : steps) {
            final JsonObject step = element.getAsJsonObject();
            if (step.has("call")) {
                final JsonArray args = step.has("args") ? step.getAsJsonArray("args") : new JsonArray();
                host.call(step.get("call").getAsString(), args, step.has("timeout") ? step.get("timeout").getAsLong() : 10000);
            } else if (step.has("wait")) {
                host.idle(step.get("wait").getAsLong());
            } else if (step.has("activity_result")) {
                final JsonObject result = step.getAsJsonObject("activity_result");
                final Intent data = result.has("data") ? new Intent().setData(android.net.Uri.parse(result.get("data").getAsString())) : null;
                host.context.onActivityResult(host.activity, result.get("request_code").getAsInt(),
                        result.has("result_code") ? result.get("result_code").getAsInt() : Activity.RESULT_OK, data);
                host.idle(0);
            } else if (step.has("focus")) {
                host.context.onWindowFocusChange(step.get("focus").getAsBoolean());
                host.idle(0);
            }
        }
    }
}
