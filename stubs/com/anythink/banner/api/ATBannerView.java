// Stand-in for the Taku ad SDK's banner view (see com.anythink.core.api.ATSDK): once loaded it holds
// a plain orange 50 dp placeholder, and reports shown while attached to a window.
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;
import java.util.HashMap;
import java.util.Map;

public class ATBannerView extends FrameLayout {
    private static final int HEIGHT_DP = 50;

    private String placementId;
    private ATBannerListener listener;
    private ATShowConfig showConfig;
    private Map<String, Object> localExtra = new HashMap<>();
    private boolean loaded;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = new HashMap<>(localExtra);
    }

    public void setShowConfig(ATShowConfig showConfig) {
        this.showConfig = showConfig;
    }

    public void loadAd() {
        AdError error = ATSDK.loadError(getContext(), placementId);
        StandInAd.post(() -> {
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onBannerFailed(error);
                return;
            }
            // Unlike the Taku SDK, which renders an ad network's creative, a load here fills the
            // view with a plain orange block 50 dp tall, and the show config and local extras set
            // above are never read.
            removeAllViews();
            View creative = new View(getContext());
            creative.setBackgroundColor(Color.rgb(0xFB, 0x8C, 0x00));
            int height = (int) (HEIGHT_DP * getResources().getDisplayMetrics().density);
            addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            loaded = true;
            listener.onBannerLoaded();
            if (isAttachedToWindow()) {
                reportShown();
            }
        });
    }

    public void destroy() {
        loaded = false;
        listener = null;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportShown();
        }
    }

    private void reportShown() {
        ATAdInfo info = new ATAdInfo(placementId);
        StandInAd.post(() -> {
            if (listener != null) {
                listener.onBannerShow(info);
            }
        });
    }
}
