/* Stand-in for React Native (the host program that loads this SDK): only the members the modules and the start call. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JS event emitter: each call hands one named event to the JS side. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
