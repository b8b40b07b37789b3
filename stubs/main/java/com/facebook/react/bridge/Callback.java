/* Stand-in for React Native (the host program that loads this SDK): only the members the modules and the start call. */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
