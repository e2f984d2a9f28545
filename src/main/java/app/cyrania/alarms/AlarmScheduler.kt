package app.cyrania.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import app.cyrania.data.AlarmEntity

import java.util.UUID

/**
 * Schedules alarms via [AlarmManager.setExactAndAllowWhileIdle] when permitted, falling back
 * to the inexact [AlarmManager.setAndAllowWhileIdle] otherwise — so a denied exact alarm
 * degrades to an inexact wake rather than a missed one.
 */
object AlarmScheduler {

    /**
     * Schedule [alarm] to deliver [AlarmReceiver] at its `triggerAt`. Returns `true` if an
     * exact alarm was set, `false` if it fell back to an inexact alarm.
     */
    fun schedule(context: Context, alarm: AlarmEntity): Boolean {
        // Without an AlarmManager nothing is scheduled and false is returned.
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        val intent = AlarmReceiver.intent(context, alarm.webAppId, alarm.id)
        val pending = pendingIntent(context, alarm.id, intent)
        val exact = canScheduleExact(am)

        if (exact) {
            // Exact + allow-while-idle wakes the device from Doze at triggerAt.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.triggerAt, pending)
        } else {
            // Graceful fallback — never skip the fire.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.triggerAt, pending)
        }
        return exact
    }

    /** Exact alarms are checked from API 31 on; earlier platforms always allow them. */
    fun canScheduleExact(am: AlarmManager): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true

    /**
     * Jump the user to the system "alarms & reminders" settings page so they can flip the
     * special SCHEDULE_EXACT_ALARM (API 31+) permission on. Best-effort: if no screen can
     * handle the intent it is simply ignored.
     */
    fun requestExactAlarmAccess(context: Context) {
        // The settings action and canScheduleExactAlarms exist only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        if (am.canScheduleExactAlarms()) return
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no activity handles the intent, the failure is swallowed.
        runCatching { context.startActivity(intent) }
    }

    /** Cancel a pending alarm by its id (no-op if nothing was scheduled). */
    fun cancel(context: Context, alarmId: String) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, AlarmReceiver::class.java)
        // No extras are needed here, because matching uses only the request code and the
        // component.
        val pending = pendingIntent(context, alarmId, intent)
        am.cancel(pending)
        // This also cancels the PendingIntent itself, so a later lookup will not reuse it.
        pending.cancel()
    }

    /**
     * A stable 32-bit request code from the alarm's UUID, falling back to the id's
     * hash code when it is not a UUID.
     */
    fun requestCode(alarmId: String): Int {
        // XOR folds the 128-bit UUID to 64 bits, and toInt keeps the low 32. A non-UUID id like
        // "abc" falls back to hashCode, giving 96354.
        return try {
            val uuid = UUID.fromString(alarmId)
            (uuid.mostSignificantBits xor uuid.leastSignificantBits).toInt()
        } catch (_: Throwable) {
            alarmId.hashCode()
        }
    }

    /**
     * The request code plus the intent, with extras ignored, identify the PendingIntent;
     * FLAG_UPDATE_CURRENT lets rescheduling the same id replace its extras.
     */
    private fun pendingIntent(context: Context, alarmId: String, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode(alarmId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
