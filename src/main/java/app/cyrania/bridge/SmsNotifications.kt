/*
 * Posts a high-importance notification for an incoming SMS or MMS that names only the sender and
 * opens the web app's host activity when tapped. Both functions register the same channel, build
 * an immutable PendingIntent keyed on the app id, and post under an id derived from the sender, so
 * no setup call is needed first.
 */
package app.cyrania.bridge

import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.cyrania.R
import app.cyrania.ui.host.WebViewHostActivity

object SmsNotifications {
    private const val CHANNEL = "incoming_sms"

    fun notify(context: Context, webAppId: String, from: String) {
        val nm = NotificationManagerCompat.from(context)
        // Registering on every call removes any separate setup step; for an existing channel
        // Android keeps the user's importance setting.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(
                CHANNEL,
                NotificationManagerCompat.IMPORTANCE_HIGH
            ).setName(context.getString(R.string.sms_channel)).build()
        )
        val open = WebViewHostActivity.intent(context, webAppId)
        // The request code keeps PendingIntents separate per web app, and FLAG_UPDATE_CURRENT
        // makes a later call for the same app update the earlier one.
        val pending = PendingIntent.getActivity(
            context,
            webAppId.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle("SMS from $from")
            .setContentText("Open the SMS web app to read it. Message body is not shown here.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The id is the sender's hash, so a newer SMS from the same sender replaces the older
        // notification; any exception from posting is dropped.
        runCatching { nm.notify(from.hashCode(), n) }
    }

    fun notifyMms(context: Context, webAppId: String, from: String) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(
                CHANNEL,
                NotificationManagerCompat.IMPORTANCE_HIGH
            ).setName(context.getString(R.string.sms_channel)).build()
        )
        val open = WebViewHostActivity.intent(context, webAppId)
        // The +1 keeps this apart from the SMS PendingIntent: for app id "x" (hash 120), SMS uses
        // 120 and MMS uses 121.
        val pending = PendingIntent.getActivity(
            context,
            webAppId.hashCode() + 1,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle("MMS from $from")
            .setContentText("Open the SMS web app to read it. Attachment is not shown here.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Appending "mms" gives an id different from notify's, so SMS and MMS notifications from
        // one sender can show together.
        runCatching { nm.notify((from + "mms").hashCode(), n) }
    }
}
