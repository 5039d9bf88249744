/*
 * Application start-up: initialises the ad SDKs once via AdAgent and creates the Utils singleton,
 * then aborts with an exception when the package name is not com.quaviro.game_list.
 */
package com.quaviro.game_list;

import android.app.Application;

import com.quaviro.ads.AdAgent;

public class GameList extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        AdAgent.init(this);
        Utils.createInstance(this);
        
        String sign = this.getPackageName();
        if (!"com.quaviro.game_list".equals(sign)) {
            throw new RuntimeException("Fuck you! Haha");
        }
    }
}
