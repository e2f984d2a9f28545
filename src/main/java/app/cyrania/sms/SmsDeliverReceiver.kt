package app.cyrania.sms

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.cyrania.bridge.BridgeService

/**
 * Inbound SMS path. Only the default SMS app receives SMS_DELIVER, so the
 * message is stored in the provider here and then handed to BridgeService.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        // goAsync keeps the broadcast alive after onReceive returns. The finally block releases it
        // on every path, including the early return.
        val pending = goAsync()
        try {
            val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
            // A long SMS arrives as several parts. The sender comes from the first part, and the
            // bodies are joined in their original order.
            val from = msgs.firstOrNull()?.displayOriginatingAddress.orEmpty()
            val body = msgs.joinToString("") { it.displayMessageBody.orEmpty() }
            // Persist to the provider as an unread inbox message.
            val values = ContentValues().apply {
                put(Telephony.Sms.ADDRESS, from)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 0)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
            }
            // The message is written to the provider before BridgeService hears of it.
            context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
            BridgeService.incomingSms(context, from, body)
        } finally {
            pending.finish()
        }
    }
}
