/*
 * Base for one ad provider's view. A subclass builds its SDK view and adds it to parentLayout,
 * requestAd starts loading, and the SDK callback reports back through notifyAdLoaded or
 * notifyAdFailed to the single registered AdListener. The type is fixed at construction, and only
 * BANNER or RECT is accepted.
 */
package com.quaviro.ads;

import android.view.View;
import android.view.ViewGroup;

abstract class AdAdapter {
    
    public final static int BANNER = 0;
    public final static int RECT = 1;
    
    protected ViewGroup parentLayout;
    protected int type;
    
    /**
     * Holds at most one listener. Setting null silences later notifications, which AdAgent uses to
     * detach an adapter that has failed.
     */
    private AdListener listener;
    
    public AdAdapter(ViewGroup adViewParent, int adType) {
        if (adType != BANNER && adType != RECT) {
            throw new RuntimeException("AdAdapter: bad ad type");
        }
        
        type = adType;
        parentLayout = adViewParent;
    }
    
    public void setListener(AdListener listener) {
        this.listener = listener;
    }
    
    protected void notifyAdLoaded() {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }
    
    protected void notifyAdFailed() {
        if (listener != null) {
            listener.onAdFailed();
        }
    }
    
    public void resume() {
    }
    
    public void pause() {
    }
    
    public void destroy() {
    }
    
    public abstract void requestAd();
    
    protected abstract View getView();
    
    public interface AdListener {
        public void onAdLoaded();
        public void onAdFailed();
    }
}
