/*
 * Decides whether daily check-in reminders may be shown and posts them on a single notification
 * channel. post checks authorization first, then creates or refreshes the channel with a localized
 * name. It then builds a notification that opens the app's launch activity and posts it under the
 * caller's tag.
 */
package ai.ralvolia.appcore.platform

import ai.ralvolia.appcore.DailyCheckIn
import ai.ralvolia.appcore.DailyReminderAuthorization

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.Locale

/** App-local daily reminder authorization and platform notification delivery. */
internal object DailyReminderNotifications {
    const val CHANNEL_ID: String = "ralvolia.daily-check-ins"
    const val NOTIFICATION_ID: Int = 1

    /**
     * With notifications on, only a channel set to no importance counts as denied, and a channel
     * not created yet still counts as authorized. With notifications off, API 33+ without
     * POST_NOTIFICATIONS is NotDetermined, and every other case is Denied.
     */
    fun authorization(context: Context): DailyReminderAuthorization {
        val manager = NotificationManagerCompat.from(context)
        if (manager.areNotificationsEnabled()) {
            val channel = manager.getNotificationChannel(CHANNEL_ID)
            if (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE) {
                return DailyReminderAuthorization.Authorized
            }
            return DailyReminderAuthorization.Denied
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            DailyReminderAuthorization.NotDetermined
        } else {
            DailyReminderAuthorization.Denied
        }
    }

    /**
     * Re-creating an existing channel updates its name, so calling this after a locale change
     * relabels the channel.
     */
    fun ensureChannel(context: Context) {
        val text = DailyReminderText.forLocale(currentLocale(context))
        val channel = NotificationChannel(
            CHANNEL_ID,
            text.channelName,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun post(context: Context, tag: String, kind: DailyCheckIn) {
        if (authorization(context) != DailyReminderAuthorization.Authorized) return
        ensureChannel(context)
        val text = DailyReminderText.forLocale(currentLocale(context))
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val contentIntent = launchIntent?.let {
            // Using the kind's ordinal as the request code keeps a separate PendingIntent for each
            // kind instead of one shared between them.
            PendingIntent.getActivity(
                context,
                kind.ordinal,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_popup_reminder)
            .setContentTitle(text.title(kind))
            .setContentText(text.body(kind))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text.body(kind)))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
        contentIntent?.let { builder.setContentIntent(it) }
        val notification = builder.build()
        // Permission can be revoked between the authorization check and this call, and the call
        // then throws SecurityException.
        try {
            // With the fixed ID, a later post with the same tag replaces the earlier notification.
            NotificationManagerCompat.from(context).notify(tag, NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Posting notifications is not permitted.
        }
    }

    /**
     * Uses the first locale of the resource configuration, which is the user's top preference.
     */
    private fun currentLocale(context: Context): Locale =
        context.resources.configuration.locales[0]
}
