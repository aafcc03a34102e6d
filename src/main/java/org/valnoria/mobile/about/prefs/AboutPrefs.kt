/*
 * Keeps a random identifier for this install in a private preferences file, creating and storing
 * it the first time it is read. reset clears the whole file, so the next read produces a new
 * identifier.
 */
package org.valnoria.mobile.about.prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class AboutPrefs(val context: Context) {

    private val preferences : SharedPreferences

    init {
        preferences = context.getSharedPreferences(ABOUT_NAMESPACE, Context.MODE_PRIVATE)
    }

    fun reset() {
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Synchronized on this instance so two threads that both find no stored value do not each
     * generate a different identifier. An absent or blank value counts as missing.
     */
    @Synchronized
    fun getAppInstanceId() : String {
        val appInstanceId = preferences.getString(PREF_APP_INSTANCE_ID, "")
        return if (appInstanceId.isNullOrBlank()) {
            UUID.randomUUID().toString().also { setAppInstanceId(it) }
        }
        else {
            appInstanceId
        }
    }

    private fun setAppInstanceId(appInstanceId : String)
    {
        val editor = preferences.edit()
        editor.putString(PREF_APP_INSTANCE_ID, appInstanceId)
        editor.apply()
    }

    companion object {

        private const val ABOUT_NAMESPACE = "about"
        private const val PREF_APP_INSTANCE_ID = "app_instance_id"
    }
}
