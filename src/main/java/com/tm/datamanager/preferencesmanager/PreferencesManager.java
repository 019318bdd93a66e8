/*
 * Stores int values under string keys in an app-private shared preferences file, opened through
 * the application context.
 */
package com.tm.datamanager.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private static final String PREFERENCES = "DATAMANAGER";

    private SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        // A key never written reads as 0, so 0 and absent look the same.
        return preferences.getInt(key, 0);
    }

    public void setValue(int value, String key) {
        preferences.edit().putInt(key, value).apply();
    }
}
