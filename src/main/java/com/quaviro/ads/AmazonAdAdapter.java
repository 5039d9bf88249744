/*
 * Wraps the Amazon AdLayout. The constructor sizes it by type and adds it, centred horizontally,
 * to the parent layout. requestAd loads an ad with default targeting options, and the load
 * callbacks are forwarded to the base listener.
 */
package com.quaviro.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

class AmazonAdAdapter extends AdAdapter implements com.amazon.device.ads.AdListener {
    
    private static final String LOG_TAG = AmazonAdAdapter.class.getSimpleName();
    
    private AdLayout amazonAd;
    
    public AmazonAdAdapter(Activity context, ViewGroup adViewParent, int adType) {
        super(adViewParent, adType);
        
        switch (adType) {
        case BANNER:
            amazonAd = new AdLayout(context, AdSize.SIZE_320x50);
            break;
            
        case RECT:
            amazonAd = new AdLayout(context, AdSize.SIZE_300x250);
            break;
            
        default:
            amazonAd = new AdLayout(context);
        }
        
        // The centring rule only takes effect when the parent is a RelativeLayout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parentLayout.addView(amazonAd, lp);
    }
    
    @Override
    public void destroy() {
        if (amazonAd != null) {
            amazonAd.destroy();
        }
    }
    
    @Override
    public void requestAd() {
        // The listener is attached per request, so callbacks start only after the first requestAd.
        amazonAd.setListener(this);
        AdTargetingOptions adOptions = new AdTargetingOptions();
        amazonAd.loadAd(adOptions);
    }
    
    @Override
    protected View getView() {
        return amazonAd;
    }
    
    @Override
    public void onAdCollapsed(AdLayout adview) {
    }

    @Override
    public void onAdExpanded(AdLayout adview) {
    }

    @Override
    public void onAdFailedToLoad(AdLayout adview, AdError error) {
        // The view is removed before notifying. When AdAgent then builds the next provider's view
        // in the same parent, the failed one is already gone.
        parentLayout.removeView(getView());
        notifyAdFailed();
    }

    @Override
    public void onAdLoaded(AdLayout adview, AdProperties prop) {
        notifyAdLoaded();
    }
}
