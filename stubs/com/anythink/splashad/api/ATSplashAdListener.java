// Stand-in for the Taku ad SDK's splash listener (see com.anythink.core.api.ATSDK).
package com.anythink.splashad.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface ATSplashAdListener {
    void onSplashAdLoaded();

    void onSplashAdLoadFail(AdError error);

    void onSplashAdShow(ATAdInfo info);
}
