package app.cyrania.agent

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.cyrania.R
import app.cyrania.ui.home.HomeActivity

/** System notifications the agent raises, on its own channel. */
object AgentNotify {

    const val CHANNEL = "agent"

    /**
     * Stable ID for the single "request finished" notification.
     * All completions replace the previous one instead of stacking up.
     */
    private const val DONE_ID = 683591

    /** True when the keyguard is locked or the screen is not interactive. */
    fun screenLocked(context: Context): Boolean {
        val ctx = context.applicationContext
        val km = ctx.getSystemService(KeyguardManager::class.java)
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A missing system service counts as unlocked.
        return (km?.isKeyguardLocked == true) || (pm?.isInteractive == false)
    }

    fun post(context: Context, title: String, body: String, openAgent: Boolean = false, id: Int? = null) {
        val ctx = context.applicationContext
        val nm = NotificationManagerCompat.from(ctx)
        // Recreating an existing channel is harmless and does not reset its importance.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(ctx.getString(R.string.agent_channel))
                .build(),
        )

        // NEW_TASK is required when starting an activity from the application context. SINGLE_TOP
        // delivers to an existing top HomeActivity instead of stacking another.
        val open = Intent(ctx, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("openAgent", openAgent)
        // The request code comes from the title, and PendingIntent identity ignores extras. Two
        // posts with the same title share one intent, and FLAG_UPDATE_CURRENT makes both carry the
        // latest openAgent value.
        val pending = PendingIntent.getActivity(
            ctx,
            title.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // A MessagingStyle notification so the message shows as a chat-style line from a "bot" person.
        val icon = IconCompat.createWithResource(ctx, R.drawable.ic_agent_notify_color)
        val agent = Person.Builder()
            .setName(ctx.getString(R.string.agent_notify_title))
            .setIcon(icon)
            .setBot(true)
            .build()
        val style = NotificationCompat.MessagingStyle(agent)
            .addMessage(body, System.currentTimeMillis(), agent)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_agent_notify)
            .setLargeIcon(icon.toIcon(ctx))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(style)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // Without an id, the current millis modulo Int.MAX_VALUE gives each post its own slot. Any
        // failure to post is swallowed, so callers never see it.
        runCatching { nm.notify(id ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt(), n) }
    }

    /**
     * Notify the user that the current request is finished.
     *
     * Always posts with the fixed [DONE_ID], so a new completion replaces
     * the previous one instead of stacking.
     */
    fun postDone(context: Context, title: String, body: String) =
        post(context, title, body, openAgent = true, id = DONE_ID)
}
