/*
 * Stand-in for the Amazon Mobile Ads SDK, which is an ad service: no ad network is reachable here.
 */
package com.amazon.device.ads;

public interface AdListener {
    void onAdCollapsed(AdLayout adview);

    void onAdExpanded(AdLayout adview);

    void onAdFailedToLoad(AdLayout adview, AdError error);

    void onAdLoaded(AdLayout adview, AdProperties prop);
}
