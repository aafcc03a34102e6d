package org.valnoria.mobile.about

import android.content.Context
import android.content.res.Configuration

object AboutDeviceUtil {

    /** True on a television (UI mode type television), where the about screens open their TV variants. */
    @JvmStatic
    fun isTv(context: Context): Boolean {
        return context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
