package org.valnoria.bom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class NetworkUtil {
    /**
     * @param allowAnyNetwork - if true, any network will work
     */
    public static boolean areNetworksUp(Context context, boolean allowAnyNetwork) {
        if (!allowAnyNetwork) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            allowAnyNetwork = prefs.getBoolean("cellular_use_mode", false);
        }
        return isActiveNetworkUp(context, allowAnyNetwork);
    }

    private static boolean isActiveNetworkUp(final Context context, final boolean allowCellular) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                // Type WIFI or any type above WIMAX is accepted on its own; other types need
                // allowCellular. The network must also be connected. A missing manager or no
                // active network yields false.
                return (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() > ConnectivityManager.TYPE_WIMAX
                        || allowCellular) && info.isConnected();
            }
        }
        return false;
    }

}
