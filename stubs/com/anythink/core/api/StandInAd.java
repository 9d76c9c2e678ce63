// The Taku ad SDK stand-in's own base of its ad classes (see ATSDK): one fill at a time, used up
// by a show, with every callback posted to the main looper.
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class StandInAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Context context;
    protected final String placementId;
    protected Map<String, Object> localExtra = new HashMap<>();
    private boolean ready;

    protected StandInAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public static void post(Runnable callback) {
        MAIN.post(callback);
    }

    public boolean isAdReady() {
        return ready;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = new HashMap<>(localExtra);
    }

    protected void fill(Runnable loaded, Consumer<AdError> failed) {
        AdError error = ATSDK.loadError(context, placementId);
        post(() -> {
            ready = error == null;
            if (ready) {
                loaded.run();
            } else {
                failed.accept(error);
            }
        });
    }

    /** Uses up the fill for one show: its info, or null when nothing is filled. */
    protected ATAdInfo consume() {
        if (!ready) {
            return null;
        }
        ready = false;
        return new ATAdInfo(placementId);
    }
}
