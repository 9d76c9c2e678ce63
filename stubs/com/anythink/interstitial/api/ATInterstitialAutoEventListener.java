// Stand-in for the Taku ad SDK's auto interstitial show listener (see com.anythink.core.api.ATSDK).
package com.anythink.interstitial.api;

import com.anythink.core.api.ATAdInfo;

public interface ATInterstitialAutoEventListener {
    void onInterstitialAdShow(ATAdInfo info);

    void onInterstitialAdClose(ATAdInfo info);
}
