/*
 * Stand-in for the Amazon Mobile Ads SDK, which is an ad service: no ad network is reachable here.
 */
package com.amazon.device.ads;

public class AdRegistration {

    public static void setAppKey(String key) {
    }
}
