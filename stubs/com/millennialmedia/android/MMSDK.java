/*
 * Stand-in for the Millennial Media Android SDK, which is an ad service: no ad network is reachable
 * here.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {

    private static final int DEFAULT_AD_ID = 0x4d4d0001;

    public static void initialize(Context context) {
    }

    public static int getDefaultAdId() {
        return DEFAULT_AD_ID;
    }
}
