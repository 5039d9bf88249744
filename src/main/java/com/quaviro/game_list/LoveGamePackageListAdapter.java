/*
 * Turns a list of resolved activities into list rows, each a TextView showing the activity's label
 * with its icon drawn to the left. getView reuses a recycled TextView row when one is passed in
 * and otherwise inflates a new one. It sizes every icon to the platform app icon dimension, which
 * is read once and cached in a static field shared by all instances.
 */
package com.quaviro.game_list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class LoveGamePackageListAdapter extends BaseAdapter {
	/**
	 * Icon side in pixels. A value of 0 means it has not been read yet, and getView fills it from
	 * the resources on first use.
	 */
	private static int ICON_WIDTH = 0;

	private List<ResolveInfo> apps;
	private LayoutInflater inflater;
	private Context context;

	public LoveGamePackageListAdapter(Context context, List<ResolveInfo> apps) {
		this.context = context;
		this.apps = apps;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public ResolveInfo getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextView item;

	    if (convertView != null && convertView instanceof TextView) {
	    	item = (TextView)convertView;
	    } else {
	    	item = (TextView)inflater.inflate(R.layout.share_app_list_item, null);
	    }
	    
	    ResolveInfo app = getItem(position);
	    PackageManager pm = context.getPackageManager();
	    
	    // Text
	    item.setText(app.activityInfo.loadLabel(pm));
	    
	    // Icon
	    Drawable icon = app.activityInfo.loadIcon(pm);
	    if (ICON_WIDTH == 0) {
	    	ICON_WIDTH = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
	    }
	    // setCompoundDrawables draws with the drawable's own bounds, so they are set to an
	    // ICON_WIDTH square before the icon is attached.
	    icon.setBounds(0, 0, ICON_WIDTH, ICON_WIDTH);
	    item.setCompoundDrawables(icon, null, null, null);
		
	    return item;
	}
}
