package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main thread, where listeners of the SDK are called.
 */
public final class ThreadMarshaller {

    private ThreadMarshaller() {
    }

    /**
     * Posts the runnable to the main thread's queue; it runs later, also when called on the main
     * thread.
     */
    public static void dispatch(Runnable runnable) {
        // Every call makes a new Handler on the one main Looper, so runnables posted from one
        // thread run in the order posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
