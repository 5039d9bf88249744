/*
 * Stand-in for the image callback of the ad SDK's common code (cmn), which is not served: it
 * receives the loaded image.
 */
package cmn;

public interface ImageCallback {
    void onBitmapLoaded(Object bitmap);
}
