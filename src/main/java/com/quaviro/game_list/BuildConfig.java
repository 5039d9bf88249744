package com.quaviro.game_list;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
