/*
 * Reads the frame interval preference, stored as a string with "1" as the default, and parses it;
 * a non-numeric value throws NumberFormatException.
 */
package com.quaratec.videoFilters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefsUtils {

    public static int getFramesFrequency(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String valStr = sharedPref.getString("pref_FrameDeltaTime", "1");
        return Integer.parseInt(valStr);
    }
}
