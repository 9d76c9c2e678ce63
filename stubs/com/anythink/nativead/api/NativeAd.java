// Stand-in for the Taku ad SDK's filled native ad (see com.anythink.core.api.ATSDK): a show reports
// its impression.
package com.anythink.nativead.api;

import android.app.Activity;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAd;

public class NativeAd {
    private final ATAdInfo info;
    private final ATNativeAdListener listener;

    NativeAd(ATAdInfo info, ATNativeAdListener listener) {
        this.info = info;
        this.listener = listener;
    }

    public void show(Activity activity) {
        StandInAd.post(() -> listener.onNativeAdImpressed(info));
    }
}
