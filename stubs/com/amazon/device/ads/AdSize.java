/*
 * Stand-in for the Amazon Mobile Ads SDK, which is an ad service: no ad network is reachable here.
 */
package com.amazon.device.ads;

public class AdSize {

    public static final AdSize SIZE_320x50 = new AdSize();
    public static final AdSize SIZE_300x250 = new AdSize();

    private AdSize() {
    }
}
