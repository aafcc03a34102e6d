/*
 * Loads a sorted list of featured apps on a background thread through an Android support loader.
 * loadInBackground decides whether the list cached in default shared preferences is stale, meaning
 * older than the check interval or saved for another language. If it is stale, fetchAppList
 * downloads a language index and then that language's list, and stores the list with its language
 * and fetch time. Whatever JSON is then stored, or the built-in list when none is stored, goes
 * through loadApps, which drops incomplete entries and the running app's own package. The result
 * is kept in data so a restarted loader can redeliver it without reloading.
 */
package org.valnoria.mobile.about.loader

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.util.Log
import androidx.loader.content.AsyncTaskLoader
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.valnoria.mobile.about.FeaturedApp

class AppListLoader(context: Context) : AsyncTaskLoader<List<FeaturedApp>>(context) {
    /**
     * Package of the running app, set once in init; isNotCurrentPackage compares list entries
     * against it.
     */
    private val packageName: String?
    private var data: List<FeaturedApp>? = null
    private val connectivityManager: ConnectivityManager

    private fun isConnected(): Boolean {
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Redelivers a cached list at once, then starts a background load only if there is no list yet
     * or a content change was flagged.
     */
    override fun onStartLoading() {
        if (data != null) {
            deliverResult(data)
        }

        if (takeContentChanged() || data == null) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    /**
     * A cancelled load discards the cached list, so the next start loads again.
     */
    override fun onCanceled(apps: List<FeaturedApp>?) {
        data = null
    }

    override fun loadInBackground(): List<FeaturedApp> {
        Log.d(TAG, "Loading other apps")
        val sp = PreferenceManager.getDefaultSharedPreferences(context)

        // Three-letter ISO 639-2 code of the device locale, e.g. "eng"; it is compared with the
        // cached language and put into the list URL.
        val lang = Locale.getDefault().isO3Language
        val lastCheck = sp.getLong(KEY_APP_LIST_LAST_CHECK, 0)
        val cachedLang = sp.getString(KEY_APP_LIST_LANG, DEFAULT_LANG)
        // With lastCheck at its default of 0 (never fetched), the first test is true. After a
        // fetch, the next one waits 8 days unless the locale language changes.
        if (System.currentTimeMillis() > lastCheck + CHECK_INTERVAL
            || lang != cachedLang
        ) {
            fetchAppList(lang, sp)
        }

        // Falls back to DEFAULT_APP_LIST when nothing is stored, e.g. on a first run while
        // offline, or just after fetchAppList cleared the cache.
        val jsonString = sp.getString(KEY_APP_LIST, DEFAULT_APP_LIST)!!
        return loadApps(jsonString)
    }

    override fun onReset() {
        super.onReset()

        // Ensure the loader is stopped
        onStopLoading()

        // Together with the stop above, this leaves a reset loader with no running load and no
        // cached list.
        data = null
    }

    /**
     * Ignores results after a reset. Otherwise it caches the list and passes it on only while
     * started, so a stopped loader still has it for the next onStartLoading.
     */
    override fun deliverResult(list: List<FeaturedApp>?) {
        if (isReset) {
            return
        }

        data = list

        if (isStarted) {
            super.deliverResult(list)
        }
    }

    private fun fetchAppList(lang: String, sp: SharedPreferences) {
        var langTemp = lang
        // The cache is cleared before connectivity is checked, so when offline after a language
        // change, loadInBackground shows the built-in list instead of a list in the old language.
        if (langTemp != sp.getString(KEY_APP_LIST_LANG, DEFAULT_LANG)) {
            // Invalidate cache
            sp.edit().remove(KEY_APP_LIST_LANG).remove(KEY_APP_LIST)
                .remove(KEY_APP_LIST_LAST_CHECK)
                .apply()
        }
        // Offline, the stored list and check time stay as they are, so the next load tries again.
        if (!isConnected()) {
            return
        }

        try {
            val indexUrl = URL(System.getProperty(LANG_URL_PROPERTY, LANG_URL_STRING))
            val jsonLangIndex = indexUrl.readBytes().toString(Charsets.UTF_8)

            // Make sure lang is supported, otherwise revert to the default
            val availableLangs = JSONObject(jsonLangIndex).getJSONArray(JSON_CODES)
            // A locale missing from the index, such as "xyz", falls back to DEFAULT_LANG, and that
            // fallback is the language saved below.
            if (!availableLangs.toStringList().contains(langTemp)) {
                langTemp = DEFAULT_LANG
            }

            // The %s in the URL template becomes the language code, e.g. "eng".
            val appUrl = URL(System.getProperty(APP_URL_PROPERTY, APP_URL_STRING).format(langTemp))
            val jsonApps = appUrl.readBytes().toString(Charsets.UTF_8)
            // A response that is not a JSON object throws here, and the catch skips the save, so
            // it never replaces the cached list.
            JSONObject(jsonApps) // Test Parse

            sp.edit()
                .putString(KEY_APP_LIST, jsonApps)
                .putString(KEY_APP_LIST_LANG, langTemp)
                .putLong(KEY_APP_LIST_LAST_CHECK, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            // The check time is not updated on failure, so the next load retries.
            Log.e(TAG, "Failed to get apps", e)
            // We'll still use the cached data
        }
    }

    /**
     * Any parse error, including one array element that is not an object, makes the whole result
     * an empty list.
     */
    private fun loadApps(jsonString: String): List<FeaturedApp> {
        return try {
            val jsonObj = JSONObject(jsonString)

            val jsonApps = jsonObj.getJSONArray(JSON_APPS)

            (0 until jsonApps.length()).map { index -> jsonApps.getJSONObject(index) }
                .filter { jsonObject -> validateApp(jsonObject) }
                .map { jsonObject ->
                    FeaturedApp(
                        jsonObject.getString(JSON_NAME),
                        jsonObject.getString(JSON_PACKAGE),
                        jsonObject.getString(JSON_ICON)
                    )
                }
                .filter { app -> isNotCurrentPackage(app.packageName) }
                .sortedBy { app -> app.name }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse App List", e)
            listOf()
        }
    }

    /**
     * Keeps only entries that have all three keys, which loadApps then reads with getString.
     */
    private fun validateApp(json: JSONObject?): Boolean {
        return json != null
                && json.optString(JSON_NAME, null) != null
                && json.optString(JSON_PACKAGE, null) != null
                && json.optString(JSON_ICON, null) != null
    }

    // Keeps the running app out of the list
    private fun isNotCurrentPackage(pkg: String?): Boolean {
        // Package prefixes are excluded too. For example, entry "org.valnoria.ldssa" is hidden when
        // running as "org.valnoria.ldssa.beta".
        return packageName != pkg && pkg?.let { packageName?.startsWith(it) } != true
    }

    companion object {
        private val TAG = AppListLoader::class.java.simpleName
        private const val KEY_APP_LIST = "KEY_APP_LIST"
        private const val KEY_APP_LIST_LANG = "KEY_APP_LIST_LANG"
        private const val KEY_APP_LIST_LAST_CHECK = "KEY_APP_LIST_LAST_CHECK"

        private const val DEFAULT_LANG = "eng"
        private const val LANG_URL_STRING =
            "https://mirror.cdn.example/mobile/config/apps/android/index.json"
        private const val APP_URL_STRING =
            "https://mirror.cdn.example/mobile/config/apps/android/%s.json"
        /** Settings (system properties) that replace LANG_URL_STRING and APP_URL_STRING. */
        const val LANG_URL_PROPERTY = "about.apps.index.url"
        const val APP_URL_PROPERTY = "about.apps.url"
        /**
         * Minimum age of the cached list before a refetch: 8 days, in milliseconds.
         */
        private val CHECK_INTERVAL = TimeUnit.DAYS.toMillis(8)

        private const val JSON_APPS = "apps"
        private const val JSON_CODES = "codes"
        private const val JSON_NAME = "name"
        private const val JSON_PACKAGE = "package"
        private const val JSON_ICON = "icon"

        /**
         * Built-in list used when preferences hold none; it has the same "apps" layout that a
         * downloaded list must have.
         */
        private const val DEFAULT_APP_LIST = """{"apps":[
        {"name":"Bible Videos","package":"org.valnoria.biblevideos","icon":"http://mirror.cdn.example/mobile/config/apps/android/bible_videos.png"},
        {"name":"Book of Mormon","package":"org.valnoria.bom","icon":"http://mirror.cdn.example/mobile/config/apps/android/bm.png"},
        {"name":"Gospel Library","package":"org.valnoria.ldssa","icon":"http://mirror.cdn.example/mobile/config/apps/android/gl.png"},
        {"name":"Music","package":"org.valnoria.ldsmusic","icon":"http://mirror.cdn.example/mobile/config/apps/android/music.png"},
        {"name":"Tools","package":"org.valnoria.ldstools","icon":"http://mirror.cdn.example/mobile/config/apps/android/lds_tools.png"},
        {"name":"Channel","package":"org.valnoria.mormonchannel.client.android","icon":"http://mirror.cdn.example/mobile/config/apps/android/mc.png"},
        {"name":"Doctrinal Mastery","package":"org.valnoria.sm","icon":"http://mirror.cdn.example/mobile/config/apps/android/dm.png"},
        {"name":"Media Library","package":"org.valnoria.medialibrary","icon":"http://mirror.cdn.example/mobile/config/apps/android/lml.png"}]}"""
    }

    init {
        packageName = context.applicationInfo.packageName
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
}

/**
 * Reads each element with getString; used to list the language codes from the index.
 */
private fun JSONArray.toStringList(): List<String> = (0 until length()).map { index -> getString(index) }
