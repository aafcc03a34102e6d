package org.valnoria.mobile.about

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object AboutDeviceUtil {

    /** True on a television, where the about screens open their TV variants. */
    @JvmStatic
    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
