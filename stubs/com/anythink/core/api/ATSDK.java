// Stand-in for the Taku ad SDK (com.anythink.*, an ad service no registry serves), written from
// TakuAdModule's reflective calls alone: it fills every load after init and serves no real ads.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public class ATSDK {
    private static Context initializedApp;
    private static boolean networkLogDebug;

    public static void init(Context context, String appId, String appKey) {
        if (appId == null || appId.trim().isEmpty() || appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("appId and appKey are required");
        }
        initializedApp = context.getApplicationContext();
    }

    public static void setNetworkLogDebug(boolean debug) {
        networkLogDebug = debug;
    }

    /** The stand-in's own: the error a load gets before init in this app, or null when it fills. */
    public static AdError loadError(Context context, String placementId) {
        boolean initialized = initializedApp != null && initializedApp == context.getApplicationContext();
        if (networkLogDebug) {
            Log.d("ATSDK", "load " + placementId + (initialized ? ": filled" : ": SDK not initialized"));
        }
        return initialized ? null : new AdError("NOT_INITIALIZED", "ATSDK.init was not called before loading " + placementId);
    }
}
