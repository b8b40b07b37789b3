/*
 * Registers the SDK with React Native: each createNativeModules call builds new module instances
 * bound to the context it is given, and no UI components are supplied.
 */
package com.welnemex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.welnemex.spectro.info.AppInfoModule;
import com.welnemex.spectro.intent.IntentLauncherModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's start: the package React Native loads, creating the four native modules.
 */
public class VariableColorPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list; the example Host keys these modules by getName,
        // so two modules sharing a name would leave only the later one reachable there.
        return Arrays.asList(
                new VariableColorModule(reactContext),
                new ColorInstrumentModule(reactContext),
                new AppInfoModule(reactContext),
                new IntentLauncherModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An immutable empty list, since these modules add no views.
        return Collections.emptyList();
    }
}
