/*
 * Fetches an MMS, stores it in the system MMS provider and reports it to the bridge. startDownload
 * creates an empty cache file and exposes it through a FileProvider URI. SmsManager writes the
 * retrieved PDU into that file, then fires a PendingIntent carrying the file path, sender and
 * subject back to onReceive. onReceive reads and deletes the file, parses it with
 * MmsPdu.parseRetrieve and passes a parsed message to insertInbox. It calls
 * BridgeService.incomingMms unless the action, the path or the file read fails.
 */
package app.cyrania.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.FileProvider
import app.cyrania.bridge.BridgeService
import java.io.File

/**
 * Receives the result of [MmsDownloadReceiver.startDownload], parses the
 * downloaded PDU, writes it into the system MMS provider, and notifies the bridge.
 */
class MmsDownloadReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_DOWNLOADED = "app.cyrania.MMS_DOWNLOADED"
        const val EXTRA_PATH = "path"
        const val EXTRA_FROM = "from"
        const val EXTRA_SUBJECT = "subject"

        fun startDownload(context: Context, notification: MmsNotification) {
            // The file name comes from the current time in milliseconds, and its hash becomes the
            // PendingIntent request code below.
            val file = File(context.cacheDir, "mms_in_${System.currentTimeMillis()}.pdu")
            // The file exists, empty, before its URI is handed to the platform downloader, which
            // writes the PDU into it.
            file.writeBytes(ByteArray(0))
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
            val intent = Intent(context, MmsDownloadReceiver::class.java).apply {
                action = ACTION_DOWNLOADED
                putExtra(EXTRA_PATH, file.absolutePath)
                putExtra(EXTRA_FROM, notification.from)
                putExtra(EXTRA_SUBJECT, notification.subject)
            }
            // Distinct request codes keep separate downloads from sharing one PendingIntent, where
            // FLAG_UPDATE_CURRENT would replace the earlier download's extras.
            val pi = PendingIntent.getBroadcast(
                context, file.name.hashCode(), intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val mm = SmsManager.getDefault()
            try {
                // A null config bundle is passed. On success, the outcome arrives later in
                // onReceive as resultCode.
                mm.downloadMultimediaMessage(context, notification.contentLocation, uri, null, pi)
            } catch (e: Throwable) {
                Log.w("MmsDownload", "download failed", e)
                BridgeService.incomingMms(context, notification.from, notification.subject)
            }
        }

        /**
         * The message row is inserted first. Its id, taken from the returned URI, keys the address
         * and part rows. A null URI or a missing id stops all further writes.
         */
        fun insertInbox(context: Context, from: String, subject: String, parsed: RetrievedMms) {
            val values = ContentValues().apply {
                put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX)
                // The provider's date column is in seconds, so milliseconds are divided by 1000.
                put("date", System.currentTimeMillis() / 1000)
                put("read", 0)
                // A blank subject is omitted. A longer one keeps only its first 100 characters.
                if (subject.isNotBlank()) put("sub", subject.take(100))
            }
            val uri = context.contentResolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values) ?: return
            val id = uri.lastPathSegment ?: return
            if (from.isNotBlank()) {
                val a = ContentValues().apply {
                    put("address", from)
                    put("type", 137)
                    put("msg_id", id.toLong())
                    put("charset", 106)
                }
                context.contentResolver.insert(Uri.parse("content://mms/$id/addr"), a)
            }
            for (p in parsed.parts) {
                val pv = ContentValues().apply {
                    put("mid", id.toLong())
                    put("ct", p.mime)
                    put("fn", p.name)
                    put("name", p.name)
                    if (p.text != null) put("text", p.text)
                }
                val partUri = context.contentResolver.insert(Uri.parse("content://mms/$id/part"), pv)
                // Parts without text stream their bytes into the new part's URI. Empty binary
                // parts get a row but no data.
                if (p.text == null && partUri != null && p.bytes.isNotEmpty()) {
                    context.contentResolver.openOutputStream(partUri)?.use { it.write(p.bytes) }
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DOWNLOADED) return
        val path = intent.getStringExtra(EXTRA_PATH) ?: return
        val fromFallback = intent.getStringExtra(EXTRA_FROM).orEmpty()
        val subjectFallback = intent.getStringExtra(EXTRA_SUBJECT).orEmpty()
        val f = File(path)
        // A failed download stores nothing; the bridge still hears of the MMS from its notification.
        if (resultCode != Activity.RESULT_OK) {
            f.delete()
            BridgeService.incomingMms(context, fromFallback, subjectFallback)
            return
        }
        // If the file cannot be read, the method returns without notifying the bridge.
        val body = runCatching {
            f.readBytes()
        }.getOrNull() ?: return
        f.delete()
        val parsed = MmsPdu.parseRetrieve(body)
        // A non-blank parsed value wins. For example, a parsed sender of "" falls back to the
        // notification's sender.
        val from = parsed?.from?.takeIf { it.isNotBlank() } ?: fromFallback
        val subject = parsed?.subject?.takeIf { it.isNotBlank() } ?: subjectFallback
        // An unparseable PDU stores nothing, but the bridge still hears of the message.
        if (parsed != null) {
            insertInbox(context, from, subject, parsed)
        }
        BridgeService.incomingMms(context, from, subject)
    }
}
