/*
 * Sends analytics events, screens and errors to the Localytics SDK and decides when to push queued
 * data with an upload. The constructor integrates the SDK, with or without lifecycle
 * auto-integration, and can register push. Each log call increments a pending counter, tags the
 * item with Localytics and, when uploadOnLogEvent is set, calls upload(false). upload asks
 * shouldUpload about elapsed time and pending count, then resets both. Console output passes
 * through the level filter set by setLogLevel and is written with Timber.
 */
package org.valnoria.mobile.analytics.localytics

import android.app.Activity
import android.app.Application
import android.content.Intent

import com.localytics.android.Localytics

import org.valnoria.mobile.analytics.LDSAnalytics

import timber.log.Timber

class LocalyticsStrategy(application: Application,
                             logLifecycle: Boolean = true,
                             private val pushEnabled: Boolean = false,
                             private val uploadMinInterval: Long = DEFAULT_MIN_UPLOAD_INTERVAL,
                             private val uploadMaxPendingEvents: Int = DEFAULT_MAX_PENDING_EVENTS,
                             private val uploadOnLogEvent: Boolean = true) : LDSAnalytics.Strategy() {

    /**
     * Zero means no upload yet from this instance, so the first shouldUpload sees a gap of the
     * whole epoch time and uploads at once.
     */
    private var lastUploadTime: Long = 0
    /**
     * Counts items tagged since the last upload; upload resets it to zero.
     */
    private var pendingEventCount: Int = 0

    private var logLevel = LDSAnalytics.LogLevel.NONE

    init {
        // Runs while logLevel still holds its initial NONE, since that property is declared above
        // this block.
        consoleLogMessage(LDSAnalytics.LogLevel.SESSION, "Localytics options must be configured in com.localytics.android.Constants")

        if (logLifecycle) {
            Localytics.autoIntegrate(application)
        } else {
            Localytics.integrate(application)
        }

        if (pushEnabled) {
            Localytics.registerPush()
        }
    }

    override fun logEvent(eventId: String, parameterMap: Map<String, String>) {
        consoleLogMessage(LDSAnalytics.LogLevel.EVENT, "logEvent($eventId)")
        consoleLogParameterMap(parameterMap)

        pendingEventCount++
        Localytics.tagEvent(eventId, parameterMap)

        if (uploadOnLogEvent) upload(false)
    }

    override fun logScreen(screenTitle: String, parameterMap: Map<String, String>) {
        consoleLogMessage(LDSAnalytics.LogLevel.EVENT, "logScreen($screenTitle)")
        consoleLogParameterMap(parameterMap)

        // The parameter map only goes to the console; tagScreen receives just the title.
        pendingEventCount++
        Localytics.tagScreen(screenTitle)

        if (uploadOnLogEvent) upload(false)
    }

    override fun logError(errorMessage: String, errorClass: String) {
        consoleLogMessage(LDSAnalytics.LogLevel.EVENT, "logError($errorMessage)")

        // Errors travel as an ordinary event named "Error" whose two attributes carry the class
        // and the message.
        pendingEventCount++
        val map = HashMap<String, String>()
        map.put("Error Class", errorClass)
        map.put("Error Message", errorMessage)
        Localytics.tagEvent("Error", map)

        if (uploadOnLogEvent) upload(false)
    }

    override fun setLogLevel(logLevel: LDSAnalytics.LogLevel, enableProviderLogging: Boolean) {
        this.logLevel = logLevel

        // Provider logging is switched separately from logLevel, which filters only this class's
        // Timber output.
        Localytics.setLoggingEnabled(enableProviderLogging)
    }

    fun setDimensions(dimensions: List<String>) {
        // The list position becomes the dimension slot, so ["a", "b"] sets dimension 0 to "a" and
        // dimension 1 to "b".
        for (i in dimensions.indices) {
            Localytics.setCustomDimension(i, dimensions[i])
        }
    }

    fun triggerInAppMessage(triggerName: String) {
        // Without push enabled the call does nothing.
        if (pushEnabled) Localytics.triggerInAppMessage(triggerName)
    }

    fun setProfileAttribute(attributeName: String, attributeValue: String) {
        Localytics.setProfileAttribute(attributeName, attributeValue)
    }

    fun setProfileAttribute(attributeName: String, attributeValue: String, attributeScope: Localytics.ProfileScope) {
        Localytics.setProfileAttribute(attributeName, attributeValue, attributeScope)
    }

    fun enableInAppNotifications(enable: Boolean) {
        // The attribute is stored as a string at application scope rather than as a boolean.
        val s = when (enable) {
            true -> LocalyticsProfile.AllowInAppNotifications.Values.TRUE
            false -> LocalyticsProfile.AllowInAppNotifications.Values.FALSE
        }
        setProfileAttribute(LocalyticsProfile.AllowInAppNotifications.ATTRIBUTE, s, Localytics.ProfileScope.APPLICATION)
    }

    fun onNewIntent(activity: Activity, intent: Intent) {
        Localytics.onNewIntent(activity, intent)
    }

    /**
     * force skips the shouldUpload checks; any upload resets the pending count and records now as
     * the last upload time.
     */
    fun upload(force: Boolean) {
        val now = System.currentTimeMillis()

        consoleLogMessage(LDSAnalytics.LogLevel.VERBOSE, "upload() force=$force")

        if (force || shouldUpload(now)) {
            // "?" marks zero pending events or no earlier upload; seconds use integer division, so
            // 125900 ms ago prints 125.
            consoleLogMessage(LDSAnalytics.LogLevel.UPLOAD, "Uploading: ${if (pendingEventCount == 0) "?" else pendingEventCount} event(s); Last upload: ${if (lastUploadTime == 0L) "?" else (now - lastUploadTime) / 1000} seconds ago")

            Localytics.upload()

            pendingEventCount = 0
            lastUploadTime = now
        }
    }

    private fun shouldUpload(now: Long): Boolean {
        // A zero interval or a zero event limit makes every call upload.
        var uploadNow = uploadMinInterval == 0L || uploadMaxPendingEvents == 0
        // Strictly greater: with the default 300000 ms, a call 300001 ms after the last upload
        // triggers one.
        if (!uploadNow && now - lastUploadTime > uploadMinInterval) {
            consoleLogMessage(LDSAnalytics.LogLevel.UPLOAD, "Uploading now because uploadMinInterval [${uploadMinInterval}ms] has been exceeded")
            uploadNow = true
        }
        // Strictly greater: with the default limit of 100, the 101st pending event triggers an
        // upload.
        if (!uploadNow && pendingEventCount > uploadMaxPendingEvents) {
            consoleLogMessage(LDSAnalytics.LogLevel.UPLOAD, "Uploading now because uploadMaxPendingEvents [${uploadMaxPendingEvents}] has been exceeded")
            uploadNow = true
        }

        return uploadNow
    }

    private fun consoleLogMessage(level: LDSAnalytics.LogLevel, message: String) {
        // Filtering compares enum ordinals, so a message shows only when its level is declared no
        // later than the current logLevel.
        if (level.ordinal <= logLevel.ordinal) {
            Timber.d(message)
        }
    }

    private fun consoleLogParameterMap(parameterMap: Map<String, String>) {
        // Parameter lines appear only when logLevel is VERBOSE or declared after it.
        if (logLevel.ordinal >= LDSAnalytics.LogLevel.VERBOSE.ordinal) {
            for (s in parameterMap.keys) {
                consoleLogMessage(LDSAnalytics.LogLevel.VERBOSE, "  $s:${parameterMap[s]}")
            }
        }
    }

    companion object {
        private const val DEFAULT_MAX_PENDING_EVENTS = 100
        /**
         * Milliseconds, matching System.currentTimeMillis in upload.
         */
        private const val DEFAULT_MIN_UPLOAD_INTERVAL = 5 * 60 * 1000L // 5 minutes
    }
}
