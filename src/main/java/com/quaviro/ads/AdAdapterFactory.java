/*
 * Maps a provider name to the matching AdAdapter subclass. Every adapter it builds uses the same
 * activity, parent view and ad type given to the constructor. AdAgent calls init once for the
 * application before it builds any factory.
 */
package com.quaviro.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.amazon.device.ads.AdRegistration;
import com.appbrain.AppBrain;
import com.millennialmedia.android.MMSDK;

public class AdAdapterFactory {
    
    public final static String PROVIDER_AMAZON = "amazon";
    public final static String PROVIDER_MMEDIA = "mmedia";
    public final static String PROVIDER_APPBRAIN = "appbrain";
    
    public final static String DEFAULT_PROVIDER = PROVIDER_AMAZON;
    
    private ViewGroup parent;
    private int type;
    private Activity activity;
    
    public static void init(Context context) {
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        MMSDK.initialize(context);
        AppBrain.addTestDevice("YOUR_TEST_DEVICE_ID");
        AppBrain.initApp(context);
    }
    
    public AdAdapterFactory(Activity activity, int type, ViewGroup parent) {
        this.activity = activity;
        this.parent = parent;
        this.type = type;
    }
    
    /**
     * Name matching ignores case. Any name other than mmedia or appbrain, including null or an
     * empty string, yields an Amazon adapter, so an unknown entry in a configured order still
     * produces an ad view.
     */
    public AdAdapter createAdAdapter(String provider) {
        if (PROVIDER_MMEDIA.equalsIgnoreCase(provider)) {
            return new MMediaAdAdapter(activity, parent, type);
        } else if (PROVIDER_APPBRAIN.equalsIgnoreCase(provider)) {
            return new AppBrainAdAdapter(activity, parent, type);
        } else {
            return new AmazonAdAdapter(activity, parent, type);
        }
    }
}
