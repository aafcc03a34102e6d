/*
 * Shows the preference screen loaded from R.xml.preferences and, while the activity lives, listens
 * to the default shared preferences so that a change to the lock-orientation key reapplies the
 * screen orientation. Static helpers give the text size, falling back to a larger default on
 * tablets.
 */
package org.valnoria.bom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.valnoria.bom.util.ActivityDisplayUtil;
import org.valnoria.bom.util.DeviceInfo;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public final static String KEY_CHAT_NAME = "chat_name";
	public final static String KEY_MANAGE_LIBRARY_LANGUAGE = "manage_library_language";
	public final static String KEY_LANGUAGES_NEED_UPDATED = "languages_need_update";
	public final static String KEY_LOCK_ORIENTATION = "lock_orientation";
	public final static String KEY_TEXT_SIZE = "font_size";
	public final static String KEY_CELLULAR_USE_MODE = "cellular_use_mode";
	public final static String KEY_USE_FASTSCROLL = "use_fastscroll";
	public final static String KEY_LAST_REFRESH_DATE = "last_refresh_date";
	public final static String KEY_LAST_CATALOG_SYNC_FAILED = "last_catalog_sync_failed";
	public static final String KEY_INSTALLED_LIBRARY_LOCATION = "installed_library_location";
	public static final String KEY_CURRENT_VERSION = "current_version";
	
	public static final int MIN_TEXT_SIZE = 11;
	public static final int MAX_TEXT_SIZE = 48;
	public static final int DEFAULT_TEXT_SIZE = 20;
	public static final int DEFAULT_TABLET_TEXT_SIZE = 24;
	public static final int DEFAULT_FASTSCROLL_THRESHOLD = 8;
	
	/**
	 * Static, so it is shared across activity instances. It starts at -1 and keeps whatever
	 * ActivityDisplayUtil.updateOrientation last returned, which is passed back in on the next
	 * change.
	 */
	private static int lockOrientation = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister call in onDestroy, so the listener stays registered only for
		// the activity's lifetime.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	public static int getDefaultTextSize(Context context) {
		return DeviceInfo.isTabletDevice(context) ? DEFAULT_TABLET_TEXT_SIZE : DEFAULT_TEXT_SIZE;
	}
	
	public static int getDefaultTextSizeFromPrefs(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the device default when no size is stored: on a tablet with no saved
		// font_size this returns 24, otherwise 20.
		return prefs.getInt(KEY_TEXT_SIZE, getDefaultTextSize(context));
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys are compared ignoring case, and every other key is ignored here.
		if(key.equalsIgnoreCase(KEY_LOCK_ORIENTATION)) {
			lockOrientation = ActivityDisplayUtil.updateOrientation(this, lockOrientation);
		}
	}
}
