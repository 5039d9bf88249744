/*
 * Adapts an AppBrainBanner to AdAdapter. The banner is added centred to the parent layout,
 * requestAd asks AppBrain for an ad, and the single done callback is split into a loaded or failed
 * notification.
 */
package com.quaviro.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.appbrain.AppBrainBanner;
import com.appbrain.BannerListener;

class AppBrainAdAdapter extends AdAdapter implements BannerListener {
    
    private static final String LOG_TAG = AppBrainAdAdapter.class.getSimpleName();
    
    private AppBrainBanner appbrainAd;
    
    /**
     * adType is only checked by the superclass; the same banner view is built for BANNER and RECT.
     */
    public AppBrainAdAdapter(Activity context, ViewGroup adViewParent, int adType) {
        super(adViewParent, adType);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        appbrainAd = new AppBrainBanner(context);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parentLayout.addView(appbrainAd, lp);
    }
    
    @Override
    public void requestAd() {
        appbrainAd.setBannerListener(this);
        appbrainAd.requestAd();
    }
    
    @Override
    protected View getView() {
        return appbrainAd;
    }

    @Override
    public void onAdRequestDone(boolean success) {
        if (success) {
            notifyAdLoaded();
        } else {
            // Removing the failed banner first keeps the parent free for the next provider's view.
            parentLayout.removeView(getView());
            notifyAdFailed();
        }
    }
    
    @Override
    public void onClick() {
    }
}
