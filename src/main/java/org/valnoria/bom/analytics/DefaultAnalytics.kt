/*
 * Implements Analytics on top of the LDSAnalytics facade. Construction registers a
 * LocalyticsStrategy. Event and screen logging go through the facade. Uploads, dimensions, in-app
 * notifications and new intents go to whichever LocalyticsStrategy is registered when the call is
 * made. If none is registered, those calls do nothing.
 */
package org.valnoria.bom.analytics

import android.app.Activity
import android.app.Application
import android.content.Intent

import org.valnoria.mobile.analytics.LDSAnalytics
import org.valnoria.mobile.analytics.localytics.LocalyticsStrategy

class DefaultAnalytics(application: Application) : Analytics {

    private var dimensions: List<String> = arrayListOf()

    /**
     * Registration happens on every construction; AppModule scopes this class as a singleton.
     */
    init {
        LDSAnalytics.register(LocalyticsStrategy(application))
        LDSAnalytics.setLogLevel(LDSAnalytics.LogLevel.UPLOAD)
    }

    override fun upload() {
        getLocalyticsStrategy()?.upload(true)
    }

    override fun setDimensions(dimensions: List<String>) {
        getLocalyticsStrategy()?.setDimensions(dimensions)
    }

    override fun logEvent(eventId: String, attributes: Map<String, String>) {
        LDSAnalytics.logEvent(eventId, attributes)
    }

    override fun logEvent(eventId: String) {
        LDSAnalytics.logEvent(eventId)
    }

    override fun logScreen(screen: String) {
        LDSAnalytics.logScreen(screen)
    }

    override fun enableInAppNotifications(enable: Boolean) {
        getLocalyticsStrategy()?.enableInAppNotifications(enable)
    }

    override fun onNewIntent(activity: Activity, intent: Intent) {
        getLocalyticsStrategy()?.onNewIntent(activity, intent)
    }

    /**
     * Searches the facade's registered strategies on each call and returns the first
     * LocalyticsStrategy, or null if there is none.
     */
    private fun getLocalyticsStrategy(): LocalyticsStrategy? {
        return LDSAnalytics.registered.filterIsInstance<LocalyticsStrategy>().firstOrNull()
    }

}
