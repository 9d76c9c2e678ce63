// Stand-in for the Taku ad SDK's auto interstitial (see com.anythink.core.api.ATSDK): each placement
// given to init is loaded, and loaded again after each show closes.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;
import java.util.HashSet;
import java.util.Set;

public class ATInterstitialAutoAd {
    private static Context app;
    private static ATInterstitialAutoLoadListener loadListener;
    private static final Set<String> placements = new HashSet<>();
    private static final Set<String> filled = new HashSet<>();

    public static void init(Context context, String[] placementIds, ATInterstitialAutoLoadListener listener) {
        // The placements belong to one app: a new app starts from none.
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            placements.clear();
            filled.clear();
        }
        loadListener = listener;
        for (String placementId : placementIds) {
            placements.add(placementId);
            load(placementId);
        }
    }

    public static boolean isAdReady(String placementId) {
        return filled.contains(placementId);
    }

    public static void entryAdScenario(String placementId, String scenarioId) {
        if (!placements.contains(placementId)) {
            throw new IllegalStateException("placement " + placementId + " was not initialized");
        }
    }

    public static void show(Activity activity, String placementId, ATShowConfig showConfig, ATInterstitialAutoEventListener listener) {
        if (!filled.remove(placementId)) {
            return;
        }
        ATAdInfo info = new ATAdInfo(placementId);
        // Nothing is displayed here: show and close fire back to back and the reload starts at
        // once, while the real SDK reports close only when the user dismisses the ad.
        StandInAd.post(() -> {
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdClose(info);
            load(placementId);
        });
    }

    private static void load(String placementId) {
        AdError error = ATSDK.loadError(app, placementId);
        StandInAd.post(() -> {
            if (error == null) {
                filled.add(placementId);
                loadListener.onInterstitialAutoLoaded(placementId);
            } else {
                loadListener.onInterstitialAutoLoadFail(placementId, error);
            }
        });
    }
}
