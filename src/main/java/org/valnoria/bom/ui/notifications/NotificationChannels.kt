/*
 * Lists the app's notification channels, each with an id, a title string resource and an
 * importance. Registers every channel with the NotificationManager on Android O and newer.
 */
package org.valnoria.bom.ui.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.StringRes

import org.valnoria.bom.R

enum class NotificationChannels(val channelId: String,
                                @param:StringRes val textResId: Int,
                                val importance: Int) {

    GENERAL("general_channel", R.string.notification_channel_general, NotificationManager.IMPORTANCE_DEFAULT),
    /**
     * Low importance shows the notification without sound.
     */
    MEDIA_PLAYBACK("media_playback_channel", R.string.notification_channel_media_playback, NotificationManager.IMPORTANCE_LOW);



    companion object {

        @JvmStatic
        fun registerAllChannels(context: Context) {
            // Below API 26 there is no channel API, so the method does nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                for (channel in values()) {
                    // The title is resolved in the context's current locale. Creating a channel
                    // whose id already exists updates its name.
                    val notificationChannel = NotificationChannel(channel.channelId, context.getString(channel.textResId), channel.importance)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }
        }

    }

}
