/*
 * Application object that holds app-wide state: a lazily built database, the main thread and its
 * Handler, and timestamps that throttle repeated error toasts. The instance initializer sets up
 * the injector at construction, so it exists before onCreate injects this object. Language updates
 * run on a background thread that refreshes languages, updates the language preference, reloads
 * the database and then broadcasts UPDATE_LANGUAGES_COMPLETE. The toast helpers go through
 * runOnUiThread, so worker threads can call them once onCreate has recorded the UI thread and
 * handler.
 */
package org.valnoria.bom

import android.content.Intent
import android.os.Handler
import android.preference.PreferenceManager
import android.text.format.DateUtils
import android.util.Log
import android.widget.Toast
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import org.valnoria.bom.api.utils.LanguageManagerJob
import org.valnoria.bom.domain.MLDatabase
import org.valnoria.bom.inject.Injector
import org.valnoria.bom.ui.notifications.NotificationChannels
import org.valnoria.bom.util.LanguageUtil
import org.valnoria.bom.util.WebServiceException
import org.valnoria.mobile.util.LdsTagUtil

class App : MultiDexApplication() {

    /**
     * Built on first access, so the database is not created until something reads this property;
     * refreshDatabase reloads this same instance.
     */
    val mlDatabase: MLDatabase by lazy {
        MLDatabase(this)
    }

    @Volatile private var uiHandler: Handler? = null
    @Volatile private var uiThread: Thread? = null

    /**
     * Epoch milliseconds of the last free-space toast; the starting value of 0 lets the first call
     * show at once.
     */
    private var lastFreeSpaceToast: Long = 0

    private var lastNoNetworkToast: Long = 0

    fun isDevelopmentMode(): Boolean {
        return developmentMode
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())

        Injector.get().inject(this)

        // A Handler built without a Looper binds to the calling thread's looper, here the main
        // thread, so actions posted by runOnUiThread run there.
        uiHandler = Handler()
        uiThread = Thread.currentThread()
        uiThread!!.priority = Thread.MAX_PRIORITY

        NotificationChannels.registerAllChannels(this)
    }

    private val updateLanguagesRunnable = Runnable {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key reads as 0 and counts as never refreshed. DAY_IN_MILLIS is 24 h, so a
        // refresh stored at T runs again only after T + 24 h.
        val lastRefreshDate = sharedPreferences.getLong("last_refresh_date", 0)
        val languageManagerJob = LanguageManagerJob.getInstance(this)
        // refresh at most once a day
        if (lastRefreshDate == 0L || lastRefreshDate + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
            // These steps run in sequence on the worker thread, so the completion broadcast goes
            // out only after the refresh, the preference update and the database reload have all
            // returned.
            languageManagerJob.refreshLanguages()
            LanguageUtil.setLanguagePreference(this)
            refreshDatabase()
            sendBroadcast(UPDATE_LANGUAGES_COMPLETE)
        }
    }

    /**
     * Runs when the object is constructed, before onCreate, so Injector.init always comes before
     * the inject call there.
     */
    init {
        Injector.init(this)
    }

    /**
     * Removing the timestamp makes the runnable read 0 and refresh whatever the daily limit.
     * apply() writes to disk later, but the in-memory preferences lose the key at once, so the new
     * thread already sees it missing.
     */
    fun updateLanguages(force: Boolean) {
        if (force) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("last_refresh_date")
                .apply()
        }

        // Starts a new thread on each call, so the refresh work stays off the caller's thread.
        Thread(updateLanguagesRunnable).start()
    }

    private fun sendBroadcast(action: String) {
        sendBroadcast(Intent(action))
    }

    /**
     * Runs the action inline when called on the thread recorded in onCreate; otherwise it posts
     * the action to that thread's queue to run later.
     */
    fun runOnUiThread(action: Runnable) {
        if (Thread.currentThread() != uiThread) {
            uiHandler!!.post(action)
        } else {
            action.run()
        }
    }

    fun refreshDatabase() {
        mlDatabase.reload()
    }

    fun showNotEnoughFreeSpaceToast() {
        val now = System.currentTimeMillis()
        // Shows at most one toast per 30 000 ms. With the last toast at t=10 000, a call at 35 000
        // is dropped because only 25 000 ms have passed, and a call at 41 000 shows.
        if (now - lastFreeSpaceToast > (1000 * 30)) {
            lastFreeSpaceToast = now
            showToast(R.string.error_free_space_message, Toast.LENGTH_SHORT)
        }
    }

    fun showNetworksAreDownToast() {
        val now = System.currentTimeMillis()
        // Uses the same 30-second window with its own timestamp, so a recent free-space toast does
        // not hold this one back.
        if (now - lastNoNetworkToast > (1000 * 30)) {
            lastNoNetworkToast = now
            showToast(R.string.error_lost_connection, Toast.LENGTH_SHORT)
        }
    }

    fun showToast(message: String, duration: Int) {
        runOnUiThread(Runnable { Toast.makeText(this, message, duration).show() })
    }

    fun showToast(resId: Int, duration: Int) {
        runOnUiThread(Runnable { Toast.makeText(this, resId, duration).show() })
    }

    fun showWebServiceExceptionToast(e: WebServiceException?) {
        // A null exception, or any error type other than NO_NETWORK, gets the generic message;
        // both messages use the long duration.
        showToast(
                if (e != null && e.errorType === WebServiceException.ErrorType.NO_NETWORK)
                    R.string.network_required
                else
                    R.string.webservice_generic_error,
                Toast.LENGTH_LONG)
    }

    companion object {

        private val TAG = "bom.App"

        private val developmentMode = "debug".equals("release", ignoreCase = true)

        var DEBUG = true
            private set

        private var DEFAULT_TAG_PREFIX = "bm."
        var UPDATE_LANGUAGES_COMPLETE = "org.valnoria.lds.bom.UpdateLanguagesComplete"
            private set

        /**
         * Utility method for escaping debug log messages if debugging
         * is turned off for the application
         *
         * @param tag     tag name for the log message
         * @param message log message
         */
        fun LogDebug(tag: String, message: String) {
            if (DEBUG) {
                Log.d(tag, message)
            }
        }

        fun createTag(clazz: Class<*>): String {
            return LdsTagUtil.createTag(DEFAULT_TAG_PREFIX, clazz)
        }
    }
}
