// Stand-in for the Taku ad SDK's ad info (see ATSDK): the getters TakuAdModule reads. The stand-in
// has no revenue to report.
package com.anythink.core.api;

import java.util.UUID;

public class ATAdInfo {
    private final String placementId;
    private final String showId = UUID.randomUUID().toString();

    public ATAdInfo(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getShowId() {
        return showId;
    }

    public String getNetworkName() {
        return "standin";
    }
}
