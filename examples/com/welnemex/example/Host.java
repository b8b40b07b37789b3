/*
 * Stand-in for the React Native host program under Robolectric: starts the cloud stand-in, creates
 * the package's modules on a context with a foreground activity, calls their methods as the JS side
 * would (each on a thread of its own) and records every promise answer, callback call and emitted
 * event as one JSON line; also plays the system's companion device picker.
 */
package com.welnemex.example;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.JSONUtility;
import com.welnemex.VariableColorPackage;
import com.welnemex.bluetooth.CompanionDeviceViewlessActivity;
import com.welnemex.host.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    /** The developer key the sign-in stand-in knows (cloud/accounts.json). */
    public static final String DEVELOPER_KEY = "dev-key-welnemex-demo";
    /**
     * Nulls are written, so a rejection from a Throwable keeps "code": null and resolve(null)
     * keeps its "resolve" key instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(application);
    /**
     * Fully set up so the context can be resumed with it below; RunScript reads the activities
     * that calls started from this one.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<JsonObject> lines = new ArrayList<>();
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Consumer<String> out;

    public Host(Consumer<String> out) {
        this.out = out;
        CloudServer.start();
        // Set before the modules are created, so any of them reading the device's id gets
        // ANDROID_ID.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Gives the context a current activity; calls that ask the context for it get this one.
        context.onHostResume(activity);
        // Registered before the modules exist, so no event they emit is missed; each event becomes
        // one {"event", "data"} line.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            JsonObject line = new JsonObject();
            line.addProperty("event", name);
            line.add("data", toJson(data));
            report(line);
        });
        for (NativeModule module : new VariableColorPackage().createNativeModules(context)) {
            // Keyed by getName(); call targets must use that name, and a repeated name keeps the
            // last module.
            modules.put(module.getName(), module);
        }
    }

    public NativeModule module(String name) {
        return modules.get(name);
    }

    /**
     * Calls "Module.method" with the given JSON arguments (a promise or callback is added where the
     * method takes one), then idles the main looper until it answers or timeoutMillis pass.
     * Returns the answer's line, or null when none came.
     */
    public JsonObject call(String target, JsonArray args, long timeoutMillis) {
        // The target must be "Module.method": without a dot parts[1] throws, and an unknown module
        // fails in find.
        final String[] parts = target.split("\\.");
        final NativeModule module = modules.get(parts[0]);
        final Method method = find(module, parts[1]);
        final Class<?>[] types = method.getParameterTypes();
        final Object[] values = new Object[types.length];
        // A one-element array, so the promise, the callback and the call's thread can all set the
        // answer from their own scopes.
        final JsonObject[] answer = new JsonObject[1];
        // Arguments go by parameter index: a Promise or Callback takes its index but reads nothing
        // from args, so args needs an entry at every plain parameter's index.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = new Promise() {
                    @Override public void resolve(Object value) { answer[0] = answer(target, "resolve", toJson(value)); }
                    @Override public void reject(String code, String message) { answer[0] = rejection(target, code, message); }
                    @Override public void reject(Throwable e) { answer[0] = rejection(target, null, String.valueOf(e)); }
                };
            } else if (types[i] == Callback.class) {
                // Every invocation reports a line; answer keeps only the last.
                values[i] = (Callback) arguments -> answer[0] = answer(target, "callback", toJson(arguments));
            } else {
                values[i] = fromJson(args.get(i), types[i]);
            }
        }
        // The method runs off this thread, so this thread can keep idling the main looper for work
        // the method waits on.
        final Thread thread = new Thread(() -> {
            try {
                method.invoke(module, values);
            } catch (ReflectiveOperationException e) {
                // InvocationTargetException wraps what the method threw; the line shows that
                // cause.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                answer[0] = answer(target, "exception", GSON.toJsonTree(String.valueOf(cause)));
            }
        }, target);
        thread.start();
        final long end = System.currentTimeMillis() + timeoutMillis;
        // Stops on an answer, on the timeout, or once the method has returned with no promise or
        // callback. A method taking one is waited on until the timeout, even after it returns.
        while (answer[0] == null && (thread.isAlive() || answerExpected(types)) && System.currentTimeMillis() < end) {
            idle(5);
        }
        // Runs once more whatever is due, so work posted along with the answer has run before the
        // caller reads the lines.
        idle(0);
        return answer[0];
    }

    public JsonObject call(String target, Object... args) {
        return call(target, GSON.toJsonTree(args).getAsJsonArray(), 10000);
    }

    /** As call above, with the arguments as the text of a JSON array. */
    public JsonObject call(String target, String args, long timeoutMillis) {
        return call(target, JsonParser.parseString(args).getAsJsonArray(), timeoutMillis);
    }

    /** Starts the SDK with DEVELOPER_KEY; the answer's line. */
    public JsonObject start() {
        return call("VariableColor.start", "[{\"developer_key\": \"" + DEVELOPER_KEY + "\"}]", 30000);
    }

    /** Has Colorimeter connect to the instrument at the address; the didPeripheralConnect line, or null when none came. */
    public JsonObject connect(String address) {
        // The index is taken before the call, so a didPeripheralConnect from an earlier connection
        // does not count.
        final int from = lines.size();
        // The call itself gets 100 ms; the connection is awaited through its event for up to 60 s.
        call("Colorimeter.connectTo", "[\"" + address + "\", false]", 100);
        return await(from, line -> line.has("event") && "didPeripheralConnect".equals(line.get("event").getAsString()), 60000);
    }

    /**
     * Plays the system's companion device picker that a call started with the intent, up to its
     * prompt: the picker activity is created and the system finds a device for it.
     */
    public Activity companionPicker(Intent started) {
        final Activity picker = Robolectric.buildActivity(CompanionDeviceViewlessActivity.class, started).setup().get();
        // The picker registers its association callback while being set up, so this must follow
        // setup.
        shadowOf(picker.getSystemService(CompanionDeviceManager.class)).getLastAssociationCallback().onDeviceFound(
                PendingIntent.getActivity(application, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return picker;
    }

    /**
     * Runs what is due on the main looper; for a time, goes on doing so in 10 ms steps of the main
     * looper's clock while other threads run, so that delayed work comes due as on a device.
     */
    public void idle(long millis) {
        // With millis 0 only this runs: what is due now, with no clock advance.
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // The looper clock moves 10 ms per step while this thread sleeps 10 ms, so it roughly
            // follows wall time; idle(50) gives about 5 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Idles the main looper for up to the given time, until a line satisfying the test shows. */
    public JsonObject await(java.util.function.Predicate<JsonObject> test, long timeoutMillis) {
        return await(0, test, timeoutMillis);
    }

    /** As await above, looking only at the lines from the given index on. */
    public JsonObject await(int from, java.util.function.Predicate<JsonObject> test, long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        // Checks at least once, even with a timeout of 0.
        do {
            // Locked because report adds lines from call threads; from must not exceed the number
            // of lines.
            synchronized (lines) {
                for (JsonObject line : lines.subList(from, lines.size())) {
                    if (test.test(line)) return line;
                }
            }
            idle(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static boolean answerExpected(Class<?>[] types) {
        for (Class<?> type : types) {
            if (type == Promise.class || type == Callback.class) return true;
        }
        return false;
    }

    private static Method find(NativeModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            // getMethods gives public methods, inherited ones too. The first @ReactMethod with the
            // name wins, so overloads are not told apart.
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + name + " in " + module.getName());
    }

    private JsonObject rejection(String target, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return answer(target, "reject", error);
    }

    private JsonObject answer(String target, String kind, JsonElement value) {
        JsonObject line = new JsonObject();
        line.addProperty("call", target);
        line.add(kind, value);
        report(line);
        return line;
    }

    /**
     * Package-private so RunScript can add its own lines; the list is locked, the printing is not.
     */
    void report(JsonObject line) {
        synchronized (lines) {
            lines.add(line);
        }
        out.accept(GSON.toJson(line));
    }

    static JsonElement toJson(Object value) {
        // Bridge types become plain maps and lists first, so Gson writes their entries.
        if (value instanceof ReadableMap) return GSON.toJsonTree(((ReadableMap) value).toHashMap());
        if (value instanceof ReadableArray) return GSON.toJsonTree(((ReadableArray) value).toArrayList());
        // Arrays, such as a callback's arguments, are converted item by item so nested bridge
        // types are handled too.
        if (value instanceof Object[]) {
            JsonArray array = new JsonArray();
            for (Object item : (Object[]) value) array.add(toJson(item));
            return array;
        }
        return GSON.toJsonTree(value);
    }

    static Object fromJson(JsonElement json, Class<?> type) {
        // Bridge parameter types are built through JSONUtility; any other type is left to Gson,
        // e.g. 3 for an int parameter.
        if (type == ReadableMap.class) return JSONUtility.convertJsonToMap(json.getAsJsonObject());
        if (type == ReadableArray.class) return JSONUtility.convertJsonToArray(json.getAsJsonArray());
        return GSON.fromJson(json, type);
    }
}
