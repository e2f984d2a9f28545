package app.cyrania.bridge

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.cyrania.R
import app.cyrania.ui.host.WebViewHostActivity

object OriginNotifications {
    private const val CHANNEL = "webapp_notify"

    fun post(context: Context, webAppId: String, title: String, body: String, url: String? = null) {
        val nm = NotificationManagerCompat.from(context)
        // Creating an existing channel again does not duplicate it, so this runs on every post.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notify_channel)).build()
        )
        // Route a tap to the WebView host, opening the given URL.
        val open = WebViewHostActivity.intent(context, webAppId, url)
        // The request code hashes webAppId, title and URL. Only posts that open the same URL share
        // one PendingIntent, so an older notification keeps its own tap target.
        val pending = PendingIntent.getActivity(
            context,
            (webAppId + title + url).hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The time in the id makes each post a separate notification. An exception from notify is
        // discarded.
        runCatching { nm.notify((webAppId + System.currentTimeMillis()).hashCode(), n) }
    }
}
