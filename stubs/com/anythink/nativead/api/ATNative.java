// Stand-in for the Taku ad SDK's native loader (see com.anythink.core.api.ATSDK): getNativeAd hands
// out the filled ad once, and a show without a config shows that ad.
package com.anythink.nativead.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.StandInAd;

public class ATNative extends StandInAd {
    private ATNativeAdListener listener;

    public ATNative(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(ATNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        fill(() -> listener.onNativeAdLoaded(), error -> listener.onNativeAdLoadFail(error));
    }

    public NativeAd getNativeAd(ATShowConfig showConfig) {
        ATAdInfo info = consume();
        return info == null ? null : new NativeAd(info, listener);
    }

    public void show(Activity activity) {
        NativeAd ad = getNativeAd(null);
        if (ad != null) {
            ad.show(activity);
        }
    }
}
