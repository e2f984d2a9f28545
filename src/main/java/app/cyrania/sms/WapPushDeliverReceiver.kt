package app.cyrania.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.cyrania.bridge.BridgeService

/**
 * Inbound MMS path. Receives the WAP push that carries the
 * m-notification.ind PDU and either starts the media download or, when
 * there is nothing to fetch, reports the MMS to BridgeService directly.
 */
class WapPushDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        val pending = goAsync()
        try {
            // A missing "data" extra becomes an empty array rather than null.
            val data = intent.getByteArrayExtra("data") ?: ByteArray(0)
            val note = MmsPdu.parseNotification(data)
            // A blank or absent sender falls back to the intent extras. After that it scans the
            // raw PDU for a 7 to 15 digit run such as "+4915112345678". ISO_8859_1 maps each byte
            // to one char.
            val from = note?.from?.takeIf { it.isNotBlank() } ?: extractSender(intent, data)
            val subject = note?.subject ?: ""
            // With no content location there is nothing to download, so the MMS is reported at
            // once with the subject only.
            if (note != null && note.contentLocation.isNotBlank()) {
                // Download the media first; the MMS is delivered after that.
                MmsDownloadReceiver.startDownload(context, note.copy(from = from, subject = subject))
            } else {
                BridgeService.incomingMms(context, from, subject)
            }
        } finally {
            pending.finish()
        }
    }

    /** Sender from the intent extras, else the first phone-number-like run in the raw PDU. */
    private fun extractSender(intent: Intent, data: ByteArray): String =
        intent.getStringExtra("address")
            ?: intent.getStringExtra("originating_address")
            ?: Regex("""\+?\d{7,15}""").find(String(data, Charsets.ISO_8859_1))?.value
            ?: ""
}
