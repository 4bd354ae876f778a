package com.pelrirel.applock;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores the locked-app list as a JSON string array under LOCKED_APP in "MyPreferences".
 */
public class SharedPreference {
    public static final String LOCKED_APP = "locked_app";
    public void saveLocked(Context context, List<String> locked) {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String jsonFavorites = new Gson().toJson(locked);
        editor.putString(LOCKED_APP, jsonFavorites);
        editor.commit();
    }
    /**
     * No duplicate check: adding the same name twice stores it twice.
     */
    public void addLocked(Context context, String locked) {
        List<String> favorites = getLocked(context);
        if (favorites == null)
            favorites = new ArrayList<>();
        favorites.add(locked);
        saveLocked(context, favorites);
    }
    public void removeLocked(Context context, String locked) {
        ArrayList<String> favorites = getLocked(context);
        if (favorites != null) {
            // Removes only the first matching entry.
            favorites.remove(locked);
            saveLocked(context, favorites);
        }
    }
    /**
     * Returns null when nothing was ever saved, otherwise a modifiable list.
     */
    public ArrayList<String> getLocked(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        List<String> locked;
        if (settings.contains(LOCKED_APP)) {
            String jsonFavorites = settings.getString(LOCKED_APP, null);
            Gson gson = new Gson();
            String[] favoriteItems = gson.fromJson(jsonFavorites,String[].class);
            // Arrays.asList is fixed-size. The ArrayList copy lets callers add and remove.
            locked = Arrays.asList(favoriteItems);
            locked = new ArrayList<>(locked);
        } else
            return null;
        return (ArrayList<String>) locked;
    }
}
