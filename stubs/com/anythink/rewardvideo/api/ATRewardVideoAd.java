// Stand-in for the Taku ad SDK's rewarded ad (see com.anythink.core.api.ATSDK): a show plays at
// once, grants the reward and closes.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAd;

public class ATRewardVideoAd extends StandInAd {
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        fill(() -> listener.onRewardedVideoAdLoaded(), error -> listener.onRewardedVideoAdLoadFailed(error));
    }

    public void show(Activity activity) {
        ATAdInfo info = consume();
        if (info == null) {
            return;
        }
        post(() -> {
            listener.onRewardedVideoAdPlayStart(info);
            listener.onReward(info);
            listener.onRewardedVideoAdClosed(info);
        });
    }
}
