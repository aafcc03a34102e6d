package org.valnoria.mobile.util

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

/**
 * Device details for feedback reports.
 */
class LdsDeviceUtil(private val application: Application) {

    /** The display size in pixels, e.g. "1080x1920". */
    fun getDisplaySizeText(context: Context): String {
        val metrics = context.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /** The active network's type and state, e.g. "WIFI CONNECTED", or "none". */
    val networkInfoText: String
        get() {
            val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivityManager.activeNetworkInfo ?: return "none"
            return "${info.typeName} ${info.state}"
        }
}
