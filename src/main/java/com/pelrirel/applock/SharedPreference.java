/*
 * Persists a list of strings as a Gson JSON array under the "locked_app" key of the private
 * "MyPreferences" file. addLocked and removeLocked each read the whole list through getLocked,
 * change it, and write all of it back through saveLocked with a synchronous commit. A missing key
 * reads as null, not as an empty list, so callers must handle null.
 */
package com.pelrirel.applock;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {
    public static final String LOCKED_APP = "locked_app";
    public void saveLocked(Context context, List<String> locked) {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String jsonLocked = new Gson().toJson(locked);
        editor.putString(LOCKED_APP, jsonLocked);
        editor.commit();
    }
    /**
     * There is no duplicate check: adding "a" to ["a"] stores ["a","a"]. When no key is stored
     * yet, a new list is started.
     */
    public void addLocked(Context context, String locked) {
        List<String> lockedApps = getLocked(context);
        if (lockedApps == null)
            lockedApps = new ArrayList<>();
        lockedApps.add(locked);
        saveLocked(context, lockedApps);
    }
    /**
     * Removes only the first equal entry, so ["a","a"] becomes ["a"]. When no key is stored,
     * nothing is written.
     */
    public void removeLocked(Context context, String locked) {
        ArrayList<String> lockedApps = getLocked(context);
        if (lockedApps != null) {
            lockedApps.remove(locked);
            saveLocked(context, lockedApps);
        }
    }
    public ArrayList<String> getLocked(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        List<String> locked;
        if (settings.contains(LOCKED_APP)) {
            String jsonLocked = settings.getString(LOCKED_APP, null);
            Gson gson = new Gson();
            String[] lockedItems = gson.fromJson(jsonLocked,String[].class);
            locked = Arrays.asList(lockedItems);
            // The list is copied because Arrays.asList returns a fixed-size list, and add or
            // remove on it would throw.
            locked = new ArrayList<>(locked);
        } else
            return null;
        return (ArrayList<String>) locked;
    }
}
