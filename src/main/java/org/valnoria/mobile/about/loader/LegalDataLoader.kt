package org.valnoria.mobile.about.loader

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.loader.content.AsyncTaskLoader
import java.io.IOException
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import org.valnoria.mobile.about.LegalData

class LegalDataLoader(context: Context) : AsyncTaskLoader<LegalData>(context) {
    private var data: LegalData? = null
    private val connectivityManager: ConnectivityManager

    private fun isConnected(): Boolean {
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Redelivers cached data at once, and loads only when there is none or a content change was
     * flagged.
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
     * A cancelled load discards cached data, so the next start fetches again.
     */
    override fun onCanceled(legalData: LegalData?) {
        data = null
    }

    /**
     * Returns null only when offline. A failed fetch or parse still returns LegalData, keeping the
     * fields read so far (terms, then privacy, then copyright year) and defaults for the rest: "" and 0.
     */
    override fun loadInBackground(): LegalData? {
        // Offline returns null before any network attempt, which a caller can tell apart from a
        // failed fetch.
        if (!isConnected()) {
            return null
        }

        Log.d(TAG, "Fetching Legal Data...")
        var copyrightYear = 0L
        var privacy = ""
        var terms = ""

        try {
            val url = URL(System.getProperty(URL_PROPERTY, URL_STRING))
            val jsonString = url.readBytes().toString(Charsets.UTF_8)
            val jsonObj = JSONObject(jsonString)
            terms = jsonObj.getString(TERMS)
            privacy = jsonObj.getString(PRIVACY)
            copyrightYear = jsonObj.getLong(COPYRIGHT)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to get dates", e)
        } catch (e: JSONException) {
            Log.e(TAG, "Failed to parse json", e)
        } catch (e: ParseException) {
            Log.e(TAG, "Failed to parse time", e)
        }

        // Taken even when the fetch failed, so the stamp marks the last attempt rather than the
        // last success.
        val lastCheckTime = System.currentTimeMillis()

        return LegalData(terms, privacy, copyrightYear, lastCheckTime)
    }

    /**
     * Stops any running load and drops cached data, so a reset loader starts from nothing.
     */
    override fun onReset() {
        super.onReset()

        // Ensure the loader is stopped
        onStopLoading()

        data = null
    }

    /**
     * Ignores results after a reset. Otherwise it caches them and passes them on only while
     * started, keeping them for a later onStartLoading.
     */
    override fun deliverResult(legalData: LegalData?) {
        if (isReset) {
            return
        }

        data = legalData

        if (isStarted) {
            super.deliverResult(legalData)
        }
    }

    companion object {
        private val TAG = LegalDataLoader::class.java.simpleName

        private const val TERMS = "terms"
        private const val PRIVACY = "privacy"
        private const val COPYRIGHT = "copyright"

        private const val URL_STRING = "https://cdn.example/mobile/config/legal/dates.json"
        /** Setting (a system property) that replaces URL_STRING, e.g. to reach a local server. */
        const val URL_PROPERTY = "about.legal.url"
        @SuppressLint("SimpleDateFormat")
        private val format = SimpleDateFormat("yyyy-MM-dd")
    }

    init {
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The formatter is in the companion object, so each new loader sets UTC on the same shared
        // instance.
        format.timeZone = TimeZone.getTimeZone("UTC")
    }
}
