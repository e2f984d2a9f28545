package app.cyrania.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.cyrania.CyraNiaApp
import app.cyrania.bridge.BridgeService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Re-installs persisted alarms after a reboot, on BOOT_COMPLETED.
 *
 * Strictly-future alarms get re-scheduled, and any alarm whose time already passed
 * fires immediately so it is not lost.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action delivered here is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        // goAsync() keeps the receiver alive while the async DB read runs.
        val pending = goAsync()
        // Each broadcast gets a fresh scope, and its work outlives onReceive until finish releases
        // the broadcast.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repo = CyraNiaApp.instance.repository
                val now = System.currentTimeMillis()
                val appContext = context.applicationContext
                repo.pendingAlarms().forEach { alarm ->
                    if (alarm.triggerAt > now) {
                        AlarmScheduler.schedule(appContext, alarm)
                    } else {
                        // Slept past its time — fire now so it isn't lost.
                        BridgeService.alarmFired(appContext, alarm.webAppId, alarm.id)
                    }
                }
            } finally {
                // This runs even if the read throws, so the broadcast is always released.
                pending.finish()
            }
        }
    }
}
