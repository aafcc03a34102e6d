/*
 * Declares the analytics operations used across the app: event, screen and dimension logging,
 * uploads, in-app notifications and new-intent handling.
 */
package org.valnoria.bom.analytics

import android.app.Activity
import android.content.Intent

@Suppress("unused")
interface Analytics {

    fun upload()

    fun setDimensions(dimensions: List<String>)

    fun logEvent(eventId: String, attributes: Map<String, String>)

    fun logEvent(eventId: String)

    fun logScreen(screen: String)

    fun enableInAppNotifications(enable: Boolean)

    fun onNewIntent(activity: Activity, intent: Intent)

}
