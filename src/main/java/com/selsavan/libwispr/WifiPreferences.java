/*
 * Reads the autoconnect flag from the default shared preferences; ExampleVisit.autoconnect writes
 * the same key.
 */
package com.selsavan.libwispr;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's wifi settings, kept in its default shared preferences.
 */
public class WifiPreferences {

	public static final String KEY_AUTOCONNECT = "autoconnect";

	/**
	 * True when unset.
	 */
	public static boolean GetAutoConnect(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTOCONNECT, true);
	}
}
