package app.cyrania.sms

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.cyrania.bridge.BridgeService

/**
 * Takes the recipient from the intent's data URI (anything after '?' dropped) and the text from
 * EXTRA_TEXT, hands both to the bridge to compose, and stops.
 */
class RespondViaMessageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // For "smsto:123?body=x" the scheme-specific part is "123?body=x", which yields "123"; a
        // null intent gives empty strings.
        val to = intent?.data?.schemeSpecificPart?.substringBefore('?').orEmpty()
        val body = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        BridgeService.compose(this, to, body)
        stopSelf()
        // A killed service is not restarted with a null intent.
        return START_NOT_STICKY
    }
}
