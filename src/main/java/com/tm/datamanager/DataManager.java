/*
 * Keeps one shared PreferencesManager: init builds or replaces it from a context, and the getter
 * returns null until init has run.
 */
package com.tm.datamanager;

import android.content.Context;

import com.tm.datamanager.preferencesmanager.PreferencesManager;

public class DataManager {

    private static PreferencesManager preferencesManager;

    public static void init(Context context) {
        preferencesManager = new PreferencesManager(context);
    }

    public static PreferencesManager getPreferencesManagerInstance() {
        return preferencesManager;
    }
}
