/*
 * Shows transparency until the image at the URL loads, then shows the bitmap; onLevelChange pins
 * the level to the one this code last chose, so outside level changes cannot switch layers.
 */
package com.appbrain.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;

import cmn.ImageCallback;
import cmn.ImageLoader;

/**
 * A convenience wrapper to create a Drawable that displays the image at the URL
 * if it exists, and otherwise displays transparency.
 */
public final class DeferredBitmapDrawable extends LevelListDrawable {
    private Context context;
    private int startLevel;
    private int level;
    private Runnable onLoaded;

    public DeferredBitmapDrawable(Context context, String url) {
        this.context = context;
        startLevel = 0;
        // Levels 0 to 2 show a transparent color; level 1 falls inside that range, so the
        // placeholder displays first.
        addLevel(0, 2, new ColorDrawable(0));
        level = 1;
        setLevel(level);
        ImageLoader.load(null, url, new ImageCallback() {
            @Override
            public final void onBitmapLoaded(Object object) {
                Bitmap bitmap = (Bitmap) object;
                // Levels 9 to 11 stay apart from the placeholder range, so setting level 10 shows
                // the bitmap.
                addLevel(9, 11, new BitmapDrawable(DeferredBitmapDrawable.this.context.getResources(), bitmap));
                level = 10;
                setLevel(level);
                if (DeferredBitmapDrawable.this.onLoaded != null) {
                    DeferredBitmapDrawable.this.onLoaded.run();
                }
            }
        });
    }

    @Override
    protected final boolean onLevelChange(int level) {
        if (level != this.level) {
            // An outside value, say 5, is replaced by the tracked 1 before loading or 10 after.
            level = this.level;
            setLevel(level);
        }
        return super.onLevelChange(level);
    }
}
