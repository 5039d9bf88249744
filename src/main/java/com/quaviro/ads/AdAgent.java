/*
 * Runs an ad waterfall: providers are tried one at a time in a configured order, and each failure
 * moves on to the next until one loads or the list runs out. The order comes from an AppBrain
 * setting holding space-separated provider names, with a built-in default for each ad type.
 * Adapters are created lazily by an AdAdapterFactory and kept in adapterList by position, so index
 * i matches providerOrder[i]; the agent registers itself as their listener. The static init must
 * run once per process before any agent is constructed.
 */
package com.quaviro.ads;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.appbrain.AppBrain;

import java.util.ArrayList;

public class AdAgent implements AdAdapter.AdListener {
    
    private final static String LOG_TAG = AdAgent.class.getSimpleName();
    
    public final static int BANNER = AdAdapter.BANNER;
    public final static int RECT = AdAdapter.RECT;
    
    private static final String KEY_BANNER_AD_PROVIDER_ORDER = "banner_ad_order";
    private static final String KEY_RECT_AD_PROVIDER_ORDER = "rect_ad_order";
    private static final String[] DEFAULT_BANNER_AD_PROVIDER_ORDER = {
        AdAdapterFactory.PROVIDER_AMAZON,
        AdAdapterFactory.PROVIDER_MMEDIA,
        AdAdapterFactory.PROVIDER_APPBRAIN,
    };
    /**
     * The rectangle order leaves out AppBrain, whose adapter builds the same banner view for
     * either type.
     */
    private static final String[] DEFAULT_RECT_AD_PROVIDER_ORDER = {
        AdAdapterFactory.PROVIDER_AMAZON,
        AdAdapterFactory.PROVIDER_MMEDIA,
    };
    private static final String PROVIDER_SEPERATOR = " ";
    
    /**
     * Set by init(Application). The instance init refuses to run until it is true.
     */
    private static boolean initialized = false;
    
    private String[] providerOrder;
    /**
     * Index into providerOrder of the provider being tried. It only grows, so calling requestAd
     * again after a load retries that same adapter.
     */
    private int currentProvider;
    private AdAdapterFactory factory;
    private ArrayList<AdAdapter> adapterList = new ArrayList<AdAdapter>();
    
    public static void init(Application app) {
        if (!initialized) {
            AdAdapterFactory.init(app);
            initialized = true;
        }
    }
    
    public AdAgent(Activity activity, ViewGroup adViewParent, int adType) {
        init(activity, adViewParent, adType);
    }
    
    /**
     * Any type other than RECT is treated as a banner. A setting such as "mmedia amazon" splits
     * into two names, tried in that order. Consecutive spaces give an empty name, which the
     * factory turns into Amazon.
     */
    public void init(Activity activity, ViewGroup adViewParent, int adType) {
        if (!initialized) {
            throw new RuntimeException("AdAgent.init() should be called firstly!");
        }
        
        if (adType == RECT) {
            factory = new AdAdapterFactory(activity, RECT, adViewParent);
            String s = AppBrain.getSettings().get(KEY_RECT_AD_PROVIDER_ORDER, null);
            if (s == null || s.length() == 0) {
                providerOrder = DEFAULT_RECT_AD_PROVIDER_ORDER;
            } else {
                providerOrder = s.split(PROVIDER_SEPERATOR);
            }
        } else {
            factory = new AdAdapterFactory(activity, BANNER, adViewParent);
            String s = AppBrain.getSettings().get(KEY_BANNER_AD_PROVIDER_ORDER, null);
            if (s == null || s.length() == 0) {
                providerOrder = DEFAULT_BANNER_AD_PROVIDER_ORDER;
            } else {
                providerOrder = s.split(PROVIDER_SEPERATOR);
            }
        }
        currentProvider = 0;
    }
    
    public void requestAd() {
        // Once every provider has failed, currentProvider equals the length and the request is
        // dropped without notice.
        if (currentProvider < providerOrder.length) {
            AdAdapter adapter;
            if (currentProvider >= adapterList.size()) {
                adapter = factory.createAdAdapter(providerOrder[currentProvider]);
                adapterList.add(adapter);
                adapter.setListener(this);
            } else {
                adapter = adapterList.get(currentProvider);
            }
            adapter.requestAd();
        }
    }
    
    public void resume() {
        for (AdAdapter adapter : adapterList) {
            adapter.resume();
        }
    }
    
    public void pause() {
        for (AdAdapter adapter : adapterList) {
            adapter.pause();
        }
    }
    
    public void destroy() {
        for (AdAdapter adapter : adapterList) {
            adapter.destroy();
        }
    }
    
    @Override
    public void onAdLoaded() {
    }
    
    @Override
    public void onAdFailed() {
        // The listener is cleared before moving on, so a later callback from the failed adapter
        // cannot advance the index a second time.
        AdAdapter adapter = adapterList.get(currentProvider);
        if (adapter != null) {
            adapter.setListener(null);
        }
        currentProvider++;
        requestAd();
    }
}
