/*
 * Applies the user's orientation lock preference to an activity. The stored choice maps 0 to
 * landscape, 1 to portrait, and anything else to free sensor rotation. updateOrientation compares
 * the choice with the caller's cached value and the activity's requested orientation, and applies
 * it when any of them differ. The caller keeps the returned value and passes it back on the next
 * call.
 */
package org.valnoria.bom.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Field;

import org.valnoria.bom.App;

public class ActivityDisplayUtil {
	private static final String TAG = App.Companion.createTag(ActivityDisplayUtil.class);

    public static int updateOrientation(Activity act, int currentOrientation) {
		SharedPreferences readerPrefs = PreferenceManager.getDefaultSharedPreferences(act);
		// The preference is kept as a string and defaults to -1 when absent; a non-numeric value
		// makes parseInt throw.
		int selectedOrientation = Integer.parseInt(readerPrefs.getString("lock_orientation", String.valueOf(-1)));
		
		// For example, stored 1, cached 1 and a requested orientation of
		// SCREEN_ORIENTATION_PORTRAIT (also 1) return at once without changes.
		if( !(selectedOrientation == currentOrientation && currentOrientation == act.getRequestedOrientation()) ) {
			setActivityOrientation(act, selectedOrientation);
			currentOrientation = selectedOrientation;
		}
		
		return currentOrientation;
	}

	private static void setActivityOrientation(Activity act, int orientation) {
        // The SDK level is parsed from the string Build.VERSION.SDK.
        int SDK = Integer.parseInt(Build.VERSION.SDK);
		if( orientation == 0 ) {
			// Only a fixed landscape request short-circuits here, so an activity already on sensor
			// landscape has it requested again.
			if( act.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ) {
    			if (SDK >= Build.VERSION_CODES.GINGERBREAD) {		// min SDK for sensor orientations
    				try {
						// The sensor constant is looked up by reflection; any failure falls back
						// to fixed landscape.
						Field SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.class.getField("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
    					act.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE.getInt(null));
    				} catch (Exception e) {
    					Log.e(TAG, "Exception", e);
    					act.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    				}
    			} else {
			    	act.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    			}
			}
		} else if( orientation == 1 ) {
    		if( act.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
    			if (SDK >= Build.VERSION_CODES.GINGERBREAD) {		// min SDK for sensor orientations
    				try {
    					// As in the landscape branch, a failed lookup falls back to fixed
    					// portrait.
    					Field SCREEN_ORIENTATION_SENSOR_PORTRAIT = ActivityInfo.class.getField("SCREEN_ORIENTATION_SENSOR_PORTRAIT");
    					act.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT.getInt(null));
    				} catch (Exception e) {
    					Log.e(TAG, "Exception", e);
    					act.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    				}
    			} else {
        			act.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    			}
			}
		} else {
			// Every value other than 0 and 1, including the -1 default, lets the sensor choose the
			// orientation.
			if( act.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR ) {
				act.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
			}
		}
	}
}
