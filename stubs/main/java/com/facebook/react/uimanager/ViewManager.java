/* Stand-in for React Native (the host program that loads this SDK): only the members the modules and the start call. */
package com.facebook.react.uimanager;

/** A native view type; this SDK has none. */
public abstract class ViewManager {
}
