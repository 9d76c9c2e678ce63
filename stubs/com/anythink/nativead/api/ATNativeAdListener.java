// Stand-in for the Taku ad SDK's native listener (see com.anythink.core.api.ATSDK).
package com.anythink.nativead.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface ATNativeAdListener {
    void onNativeAdLoaded();

    void onNativeAdLoadFail(AdError error);

    void onNativeAdImpressed(ATAdInfo info);
}
