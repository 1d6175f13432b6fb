/*
 * Reads booleans from the app's default shared preferences through the context that KonyMain
 * keeps, so it works only after KonyMain.onCreate has run.
 */
package com.solvavo.android;

import android.preference.PreferenceManager;

/**
 * The app's shared preferences.
 */
public final class KonyPreferences {

	public static final KonyPreferences instance = new KonyPreferences();

	public boolean getBoolean(String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(KonyMain.getAppContext()).getBoolean(key, defaultValue);
	}
}
