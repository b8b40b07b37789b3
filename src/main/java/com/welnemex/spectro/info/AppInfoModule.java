/*
 * Exposes app and build details to the JavaScript side as the "AppInfo" module, and reads account
 * data kept in the default shared preferences. getConstants nests the app details under "info",
 * next to a top-level "package_name". fetchLegacyToken and fetchInspectionHistory reply through a
 * Promise. They resolve with an empty map or array instead of rejecting when nothing usable is
 * stored.
 */
package com.welnemex.spectro.info;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.JSONUtility;
import com.welnemex.spectro.BuildConfig;
import com.welnemex.spectro.R;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AppInfoModule extends ReactContextBaseJavaModule {

  public AppInfoModule(ReactApplicationContext reactContext){
    super(reactContext);
  }

  @Override
  public String getName() {
    return "AppInfo";
  }

  @Override
  public @Nullable
  Map<String, Object> getConstants() {
    Map<String, Object> appInfo = new HashMap<>();
    appInfo.put("appName", getReactApplicationContext().getString(R.string.app_name));
    appInfo.put("theme", getReactApplicationContext().getString(R.string.THEME));
    appInfo.put("casPlatformID", getReactApplicationContext().getString(R.string.CAS_PLATFORM_ID));
    appInfo.put("appVersion", BuildConfig.VERSION_NAME);
    appInfo.put("appBuild", BuildConfig.VERSION_CODE);
    appInfo.put("prefer_companion_device_api", BuildConfig.PREFER_COMPANION_DEVICE_API);

    // The installer lookup is wrapped so that any Throwable from PackageManager still leaves the
    // "installer_package_name" key present, set to null, instead of losing the whole constants
    // map.
    try {
      Context context = getReactApplicationContext();
      PackageManager manager = context.getPackageManager();
      String installerPackageName = manager.getInstallerPackageName(context.getPackageName());
      appInfo.put("installer_package_name", installerPackageName);
    } catch (Throwable e) {
      e.printStackTrace();
      appInfo.put("installer_package_name", null);
    }

    final Map<String, Object> constants = new HashMap<>();
    constants.put("info", appInfo);
    constants.put("package_name", BuildConfig.APPLICATION_ID);

    return constants;
  }

  @Override
  public boolean hasConstants() {
    return true;
  }

  @ReactMethod
  public void fetchLegacyToken(Promise promise) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity());
    WritableMap map = Arguments.createMap();

    // Resolves with an empty map in three cases: no user is stored, the stored JSON has no "u"
    // field, or the name is "Anonymous". Otherwise the map carries "email", and it carries
    // "cctoken" only when a session key is also stored.
    JsonObject currentUserObject = getLegacyUser(getCurrentActivity());
    if (currentUserObject == null) {
      promise.resolve(map);
      return;
    }

    if (!currentUserObject.has("u")) {
      promise.resolve(map);
      return;
    }

    String username = currentUserObject.get("u").getAsString();
    if (username.equals("Anonymous")) {
      promise.resolve(map);
      return;
    }
    String token = prefs.getString("com.welnemex.accounts.prefs.web_service_session_key", null);
    if (token != null) {
      map.putString("cctoken", token);
    }
    map.putString("email", username);
    promise.resolve(map);
  }

  /**
   * Parses the stored current-user preference string into a Gson JsonObject. Returns null when
   * that preference is absent.
   */
  @Nullable
  private static JsonObject getLegacyUser(Activity activity) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    String currentAccount = prefs.getString("com.welnemex.accounts.prefs.current_user", null);
    if (currentAccount == null) return null;
    Gson gson = new Gson();
    return gson.fromJson(currentAccount, JsonObject.class);
  }

  @ReactMethod
  public void fetchInspectionHistory(ReadableMap params, Promise promise){
    if(getReactApplicationContext() == null){
      promise.resolve(Arguments.createArray());
      return;
    }
    String email = params.getString("email");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
    String json = prefs.getString("inspections_" + email, "[]");
    Gson gson = new Gson();
    JsonArray inspectionsList = gson.fromJson(json, JsonArray.class);
      promise.resolve(JSONUtility.convertJsonToArray(inspectionsList));
  }
}
