/*
 * Home screen that lists the emulators by display name. Choosing one opens RomListActivity for
 * that emulator. An UpgradeManager started during creation reports any available upgrade, which is
 * offered in a confirm dialog. The activity unregisters itself from it and stops the check in
 * onDestroy.
 */
package com.quaviro.game_list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.appbrain.AppBrain;

public class EmulatorListActivity extends ListActivity implements UpgradeManager.UpgradeListener {
    
    private static final String LOG_TAG = EmulatorListActivity.class.getSimpleName();
    
    private static final int DIALOG_UPGRADE_CONFIRM = 0;
    
    private UpgradeManager upgradeManager;
    /**
     * The upgrade last reported by UpgradeManager; onCreateDialog and the Upgrade button read it.
     */
    private UpgradeManager.UpgradeInfo upgradeInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.emulator_list);
        init();
    }
    
    private void init() {
        initList();
        initAds();
        
        upgradeManager = new UpgradeManager(this);
        upgradeManager.setListener(this);
        upgradeManager.checkUpgrade();
    }
    
    private void initList() {
        ListView list = getListView();
        // Text filtering lets typing narrow the list. Click positions then refer to the filtered
        // entries, which getListAdapter().getItem resolves.
        list.setFastScrollEnabled(true);
        list.setTextFilterEnabled(true);
        
        setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item,
                Utils.DISPALY_EMULATORS));
    }
    
    private void initAds() {
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Utils utils = Utils.getInstance();

        Intent intent = new Intent(this, RomListActivity.class);
        // The list shows display names, so getEmulatorName converts the chosen name back before it
        // is passed as KEY_EMULATOR.
        String emulator = (String) getListAdapter().getItem(position);
        intent.putExtra(RomListActivity.KEY_EMULATOR, utils.getEmulatorName(emulator));
        startActivity(intent);
    }
    
    @Override
    protected void onDestroy() {
        upgradeManager.setListener(null);
        upgradeManager.stopUpgradeCheck();
        
        super.onDestroy();
    }
    
    @Override
    public void onUpgradeAvailable(UpgradeManager.UpgradeInfo upgrade) {
        upgradeInfo = upgrade;
        // A null upgrade is still stored in upgradeInfo, but no dialog is shown.
        if (upgrade != null) {
            showDialog(DIALOG_UPGRADE_CONFIRM);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Android builds a managed dialog once per id and reuses it on later showDialog calls.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_UPGRADE_CONFIRM:
            if (upgradeInfo != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon_small);
                
                // The parts are joined with spaces. For version "2.1" the title reads the app
                // name, then 2.1, then the is_available text.
                String title = getString(R.string.app_name);
                title += " ";
                title += upgradeInfo.version;
                title += " ";
                title += getString(R.string.is_available);
                builder.setTitle(title);
                
                // Each recent change becomes one line of the message. With no changes, the dialog
                // has only a title and buttons.
                if (upgradeInfo.recentChanges.size() > 0) {
                    String msg = "";
                    for (String change : upgradeInfo.recentChanges) {
                        msg += change;
                        msg += "\n";
                    }
                    builder.setMessage(msg);
                }
                builder.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Hands the stored upgrade back to UpgradeManager. The Later button only
                        // closes the dialog.
                        upgradeManager.upgrade(upgradeInfo);
                    }
                });
                builder.setNegativeButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialog = builder.create();
            }
            break;
        }
        
        return dialog;
    }
    
    @Override
    public void onBackPressed() {
        AppBrain.getAds().maybeShowInterstitial(this);
        finish();
    }
}
