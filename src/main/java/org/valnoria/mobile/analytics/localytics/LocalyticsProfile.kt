/*
 * Holds the profile attribute name and the two string values used to turn in-app notifications on
 * or off.
 */
package org.valnoria.mobile.analytics.localytics

class LocalyticsProfile {

    object AllowInAppNotifications {
        const val ATTRIBUTE = "Allow In-App Notifications"

    object Values {
            const val FALSE = "false"
            const val TRUE = "true"
        }
    }
}
