// Stand-in for the Taku ad SDK's splash (see com.anythink.core.api.ATSDK): a show fills the given
// container with a plain blue placeholder, which stays until the app removes it.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAd;

public class ATSplashAd extends StandInAd {
    private ATSplashAdListener listener;

    public ATSplashAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(ATSplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        fill(() -> listener.onSplashAdLoaded(), error -> listener.onSplashAdLoadFail(error));
    }

    public void show(Activity activity, ViewGroup container) {
        ATAdInfo info = consume();
        if (info == null) {
            return;
        }
        View creative = new View(activity);
        creative.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        container.addView(creative, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(() -> listener.onSplashAdShow(info));
    }
}
