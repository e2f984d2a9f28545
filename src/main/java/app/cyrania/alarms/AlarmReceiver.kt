package app.cyrania.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.cyrania.bridge.BridgeService

/**
 * Receives the alarm broadcast and hands it to [BridgeService] — a thin delegate
 * so the scheduling logic and the broadcast target stay separate.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A broadcast missing either extra is dropped without firing anything.
        val webAppId = intent?.getStringExtra(EXTRA_WEB_APP_ID) ?: return
        val alarmId = intent.getStringExtra(EXTRA_ALARM_ID) ?: return
        BridgeService.alarmFired(context, webAppId, alarmId)
    }

    companion object {
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_ALARM_ID = "alarmId"

        /**
         * PendingIntent matching ignores extras, so AlarmScheduler.cancel can match this intent
         * without them.
         */
        fun intent(context: Context, webAppId: String, alarmId: String): Intent =
            Intent(context, AlarmReceiver::class.java)
                .putExtra(EXTRA_WEB_APP_ID, webAppId)
                .putExtra(EXTRA_ALARM_ID, alarmId)
    }
}
