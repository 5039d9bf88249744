/*
 * Lets the user pick an app through which to share that they love a given ROM. The emulator and
 * ROM arrive as intent extras, and ShareManager lists the candidate packages under a prompt
 * header. Tapping one shares through that package and closes the screen. A rectangle ad is shown
 * in the ads frame, and its agent follows the activity's pause, resume and destroy.
 */
package com.quaviro.game_list;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.ads.AdAgent;

import java.util.List;

public class LoveGamePackageChooserActivity extends ListActivity {
    
    private static String LOG_TAG = LoveGamePackageChooserActivity.class.getSimpleName();
    private static boolean DEBUG = false;
    
    /**
     * Intent extra keys that callers must set. A missing ROM extra makes the title end in "null".
     */
    public static final String KEY_EMULATOR = "emulator";
    public static final String KEY_ROM = "rom";
    
    private List<ResolveInfo> apps;
    private LoveGamePackageListAdapter adapter;
    private String emulator;
    private String rom;
    private ShareManager shareManager;
    private AdAgent adAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.share_app_list);
        
        // Get intent
        Intent intent = getIntent();
        emulator = intent.getStringExtra(KEY_EMULATOR);
        rom = intent.getStringExtra(KEY_ROM);
        
        // Set title and prompt.
        setTitle(getString(R.string.i_love) + rom);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView prompt = (TextView) inflater.inflate(R.layout.love_game_prompt, null);
        prompt.setText(R.string.love_game_prompt);
        // The header occupies list position 0, which is why clicks are shifted by one when reading
        // the adapter.
        getListView().addHeaderView(prompt);
        
        // Get packages.
        this.shareManager = new ShareManager(this);
        this.apps = this.shareManager.queryShareLoveGamePackages(this, emulator, rom);
        adapter = new LoveGamePackageListAdapter(this, apps);
        setListAdapter(adapter);
        
        // Add advertisement.
        initAds();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Ignore the prompt header item.
        if (position == 0) {
            return;
        }
        
        // Position 1 maps to the first package in apps, at adapter index 0.
        ResolveInfo resolveInfo = adapter.getItem(position - 1);
        shareManager.shareLoveGame(this, emulator, rom, resolveInfo.activityInfo.packageName);
        finish();
    }
    
    private void initAds() {
        // The frame is cast to RelativeLayout, which the ad adapters' centring layout parameters
        // rely on.
        RelativeLayout adsFrame = (RelativeLayout) findViewById(R.id.ads_frame);
        adAgent = new AdAgent(this, adsFrame, AdAgent.RECT);
        adAgent.requestAd();
    }
    
    @Override
    public void onPause() {
        // Ads are paused before the superclass pause and resumed after the superclass resume. The
        // null checks cover an agent that was never created.
        if (adAgent != null) {
            adAgent.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (adAgent != null) {
            adAgent.resume();
        }
    }
    
    @Override
    protected void onDestroy() {
        if (adAgent != null) {
            adAgent.destroy();
        }
        super.onDestroy();
    }
}
