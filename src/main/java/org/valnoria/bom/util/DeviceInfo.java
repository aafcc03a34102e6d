/*
 * Static helpers that describe the running device and app. They build a user-agent string from the
 * app name, version and Build fields, and check for extra-large screens, landscape and the nook
 * brand. They also read the app's version name from the package manager. Several checks parse
 * Build.VERSION.SDK and use reflection, falling back to defaults when a lookup fails.
 */
package org.valnoria.bom.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.valnoria.bom.App;

public class DeviceInfo {
	private static final String TAG = App.Companion.createTag(DeviceInfo.class);

	public static String getUserAgent(String appName, String appVersion) {
		String androidRelease = Build.VERSION.RELEASE;
		String androidIncremental = Build.VERSION.INCREMENTAL;
		String androidManufacturer = "unknown";
		String androidModel = Build.MODEL;

        int SDK = Integer.parseInt(Build.VERSION.SDK);
        // MANUFACTURER is read reflectively only above Cupcake; on any failure it stays "unknown".
        if (SDK > Build.VERSION_CODES.CUPCAKE) {
            try {
        		Field manufacturer = Build.class.getDeclaredField("MANUFACTURER");
    			androidManufacturer = (String) manufacturer.get(null);
    		} catch (Exception e) { }
        }

		// For example, "Reader" and "1.2" give "Reader 1.2 / Android <release> <incremental> /
		// <manufacturer> <model>".
		return appName + " " + appVersion + " / Android " + androidRelease + " " + androidIncremental + " / " + androidManufacturer + " " + androidModel;
	}

	public static boolean isTabletDevice(Context context) {
        int SDK = Integer.parseInt(Build.VERSION.SDK);
        
		// Only extra-large layouts count as tablets; earlier SDKs and reflection failures return
		// false.
		if ( SDK >= Build.VERSION_CODES.HONEYCOMB ) {
			Configuration config = context.getResources().getConfiguration();
			try {
				Method isLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				return (Boolean)isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception e) { Log.e(TAG, "Exception", e); }
		}

		return false;
	}
	
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @return true if the device brand is "nook", false otherwise
	 */
	public static boolean isNook() {
        return Build.BRAND.equalsIgnoreCase("nook");
	}
	
	public static String getAppVersion(Context context) {
		String versionName = "unknown";
		
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		return versionName;
	}

    public static String getAppVersion(Context context, boolean formatIt) {
        String versionName = getAppVersion(context);
        // Lower-casing before the replace strips the suffix in any letter case; for example,
        // "2.3.0-SNAPSHOT" becomes "2.3.0".
        if(formatIt) {
            // lower case
            versionName = versionName.toLowerCase();
            // remove -snapshot
            versionName = versionName.replace("-snapshot", "");
        }
        return versionName;
    }
}
