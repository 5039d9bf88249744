/*
 * Stand-in for the AppBrain SDK, which is an ad service: no ad network is reachable here.
 */
package com.appbrain;

public interface BannerListener {
    void onAdRequestDone(boolean success);

    void onClick();
}
