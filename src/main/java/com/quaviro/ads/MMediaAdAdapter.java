/*
 * Adapts a Millennial Media MMAdView to AdAdapter. The constructor picks the placement id and
 * pixel size from the ad type, attaches a fresh MMRequest and adds the view centred to the parent
 * layout. requestAd starts the fetch, and requestCompleted or requestFailed report the outcome.
 */
package com.quaviro.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

class MMediaAdAdapter extends AdAdapter implements RequestListener {
    
    private static final String LOG_TAG = MMediaAdAdapter.class.getSimpleName();
    
    /**
     * Placement ids per ad type. RECT uses the rectangle id, and every other type uses the banner
     * one.
     */
    private static final String APID_RECT = "YOUR_MMEDIA_RECT_APID";
    private static final String APID_BANNER = "YOUR_MMEDIA_BANNER_APID";
    
    private static final int RECT_WIDTH = 300;
    private static final int RECT_HEIGHT = 250;
    private static final int BANNER_WIDTH = 320;
    private static final int BANNER_HEIGHT = 50;
    
    private MMAdView mmAdView;
    
    public MMediaAdAdapter(Activity activity, ViewGroup adViewParent, int adType) {
        super(adViewParent, adType);
        
        mmAdView = new MMAdView(activity);
        // Only RECT is matched explicitly. BANNER falls through to the default branch and gets 320
        // by 50.
        switch (adType) {
        case RECT:
            mmAdView.setApid(APID_RECT);
            mmAdView.setWidth(RECT_WIDTH);
            mmAdView.setHeight(RECT_HEIGHT);
            break;
            
        default:
            mmAdView.setApid(APID_BANNER);
            mmAdView.setWidth(BANNER_WIDTH);
            mmAdView.setHeight(BANNER_HEIGHT);
        }
        mmAdView.setMMRequest(new MMRequest());
        mmAdView.setId(MMSDK.getDefaultAdId());
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parentLayout.addView(mmAdView, lp);
    }
    
    @Override
    public void requestAd() {
        // The listener is set on each request, so no callback reaches this adapter before
        // requestAd.
        mmAdView.setListener(this);
        mmAdView.getAd();
    }
    
    @Override
    protected View getView() {
        return mmAdView;
    }

    @Override
    public void MMAdOverlayClosed(MMAd ad) {
    }

    @Override
    public void MMAdOverlayLaunched(MMAd ad) {
    }

    @Override
    public void MMAdRequestIsCaching(MMAd ad) {
    }

    @Override
    public void onSingleTap(MMAd ad) {
    }

    @Override
    public void requestCompleted(MMAd ad) {
        notifyAdLoaded();
    }

    @Override
    public void requestFailed(MMAd ad, MMException exception) {
        // The failed view leaves the parent before notifyAdFailed, so the next provider's view is
        // added to a layout without it. A completed request keeps its view in place.
        parentLayout.removeView(getView());
        notifyAdFailed();
    }
}
