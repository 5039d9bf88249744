/*
 * Keeps two lists of ROM names per emulator, favourites and recently played. Each is stored as a
 * file with one name per line, named through RomListManager. A list is read from its file on first
 * use and then cached in memory, and every change rewrites the whole file from that cache. The
 * cache belongs to this instance and is never reloaded, so changes written by another instance for
 * the same emulator are not seen.
 */
package com.quaviro.game_list;

import android.content.Context;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class FavouriteManager {
    
    private static final String LOG_TAG = FavouriteManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    /**
     * Cap on the recent list; addRecent drops the oldest entries beyond it.
     */
    private static final int MAX_RECENT_COUNT = 50;
    
    private String emulator;
    private Context context;
    private ArrayList<String> favoriteList;
    private ArrayList<String> recentList;
    
    public FavouriteManager(Context context, String emulator) {
        this.context = context;
        this.emulator = emulator;
    }
    
    public void addFavourite(String rom) {
        ArrayList<String> list = getFavouriteList();
        // Duplicates are ignored, and the file is only rewritten when the list actually changed;
        // removeFavourite does the same.
        if (!list.contains(rom)) {
            list.add(rom);
            saveList(list, RomListManager.LIST_FAVOURITE);
        }
    }
    
    public void removeFavourite(String rom) {
        ArrayList<String> list = getFavouriteList();
        if (list.remove(rom)) {
            saveList(list, RomListManager.LIST_FAVOURITE);
        }
    }
    
    public void addRecent(String rom) {
        ArrayList<String> list = getRecentList();
        // Removing first moves an existing entry to the front instead of duplicating it. With 50
        // entries and a new ROM, the list grows to 51 and the loop drops the last, oldest one.
        list.remove(rom);
        list.add(0, rom);
        while (list.size() > MAX_RECENT_COUNT) {
            list.remove(list.size() - 1);
        }
        saveList(list, RomListManager.LIST_RECENT);
    }
    
    public void removeRecent(String rom) {
        ArrayList<String> list = getRecentList();
        if (list.remove(rom)) {
            saveList(list, RomListManager.LIST_RECENT);
        }
    }
    
    public boolean isFavourite(String rom) {
        ArrayList<String> list = getFavouriteList();
        return list.contains(rom);
    }
    
    /**
     * Favourites use catalog LIST_FAVOURITE and recents use catalog LIST_RECENT. Loading and saving
     * must pass the same catalog for the same list.
     */
    private ArrayList<String> getFavouriteList() {
        if (favoriteList == null) {
            favoriteList = new ArrayList<String>();
            loadList(favoriteList, RomListManager.LIST_FAVOURITE);
        }
        return favoriteList;
    }
    
    private ArrayList<String> getRecentList() {
        if (recentList == null) {
            recentList = new ArrayList<String>();
            loadList(recentList, RomListManager.LIST_RECENT);
        }
        return recentList;
    }
    
    /**
     * Lines are trimmed and blank ones skipped, matching the newline-terminated format that
     * saveList writes. A null reader leaves the list empty, and a read error keeps whatever lines
     * were already added.
     */
    private void loadList(ArrayList<String> list, int catalog) {
        BufferedReader in = RomListManager.getRomListReader(context, emulator, catalog);
        if (in != null) {
            try {
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    line = line.trim();
                    if (line.length() != 0) {
                        list.add(line);
                    }
                }
                in.close();
            } catch (Exception e) {
            }
        }
    }
    
    private void saveList(ArrayList<String> list, int catalog) {
        String filename = RomListManager.getRomListFilename(emulator, catalog);
        OutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file's previous content. Names are written in the platform
            // default charset, each followed by a newline.
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            for (String line : list) {
                out.write(line.getBytes());
                out.write('\n');
            }
            out.flush();
            out.close();
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e1) {
                }
            }
        }
    }
}
