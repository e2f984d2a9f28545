/*
 * Exposes SMS and MMS to the bridge: reads run through the Telephony content provider, sends go
 * through SmsManager on the default SMS subscription, and each send writes a local sent row. SMS
 * and MMS messages share one JSON row shape, and MMS ids carry an mms: prefix that markRead and
 * delete use to pick the table. listMessages fills the list from SMS first, then from the MMS
 * inbox and sent boxes, and sorts the merged rows by date.
 */
package app.cyrania.bridge.modules

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Base64
import androidx.core.content.FileProvider
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg
import app.cyrania.sms.MmsPdu
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * SMS/MMS bridge over the Telephony provider.
 *
 * Reads via `Telephony.Sms.*` and `Telephony.Mms.*`. Sends via the framework
 * `SmsManager` on the default SMS subscription.
 *
 * Sends deliberately refuse MMI/USSD-looking numbers (anything containing
 * `*` or `#`).
 */
class SmsModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "sms.listThreads" -> listThreads()
        "sms.listMessages" -> listMessages(request)
        "sms.send" -> send(request)
        "sms.sendMms" -> sendMms(request)
        "sms.markRead" -> markRead(request)
        "sms.delete" -> delete(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    /**
     * Returns at most 100 conversations, newest first, and a null cursor yields an empty array.
     * Thread ids are sent as strings, and null columns become empty strings.
     */
    private fun listThreads(): BridgeOutcome {
        val uri = Telephony.Sms.Conversations.CONTENT_URI
        val projection = arrayOf(
            Telephony.Sms.Conversations.THREAD_ID, Telephony.Sms.Conversations.SNIPPET,
            Telephony.Sms.Conversations.MESSAGE_COUNT,
        )
        val rows = buildJsonArray {
            context.contentResolver.query(uri, projection, null, null, "date DESC")?.use { c ->
                var n = 0
                while (c.moveToNext() && n < 100) {
                    add(buildJsonObject {
                        put("threadId", JsonPrimitive(c.getString(0).orEmpty()))
                        put("snippet", JsonPrimitive(c.getString(1).orEmpty()))
                        put("count", JsonPrimitive(c.getInt(2)))
                    })
                    n++
                }
            }
        }
        return BridgeOutcome.Ok(rows)
    }

    private fun listMessages(request: BridgeRequest): BridgeOutcome {
        val threadId = jsonArg(request.args, "threadId")
        // A missing or non-integer limit becomes 50, then it is clamped to 1..100, so 0 becomes 1
        // and 500 becomes 100.
        val limit = (request.args["limit"]?.jsonPrimitive?.intOrNull ?: 50).coerceIn(1, 100)
        // A null or blank threadId lists every thread. Selection and its argument are null
        // together, so the placeholder count always matches.
        val selection = if (threadId.isNullOrBlank()) null else "thread_id=?"
        val selectionArgs = if (threadId.isNullOrBlank()) null else arrayOf(threadId)
        val rows = ArrayList<JsonObject>()
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ, Telephony.Sms.THREAD_ID,
            ),
            selection, selectionArgs, "date DESC",
        )?.use { c ->
            var n = 0
            while (c.moveToNext() && n < limit) {
                rows.add(buildJsonObject {
                    put("id", JsonPrimitive(c.getString(0).orEmpty()))
                    put("address", JsonPrimitive(c.getString(1).orEmpty()))
                    put("body", JsonPrimitive(c.getString(2).orEmpty()))
                    put("date", JsonPrimitive(c.getLong(3)))
                    put("type", JsonPrimitive(c.getInt(4)))
                    put("read", JsonPrimitive(c.getInt(5) == 1))
                    put("threadId", JsonPrimitive(c.getString(6).orEmpty()))
                    put("isMms", JsonPrimitive(false))
                })
                n++
            }
        }
        // Merge MMS inbox and sent rows, each with half the budget.
        val half = (limit / 2).coerceAtLeast(1)
        rows.addAll(queryMmsRows(Telephony.Mms.MESSAGE_BOX_INBOX, half, threadId))
        rows.addAll(queryMmsRows(Telephony.Mms.MESSAGE_BOX_SENT, half, threadId))
        // Rows without a parsable date sort as 0, that is, last. SMS and MMS dates are both in
        // milliseconds here, so the two kinds interleave by time.
        if (rows.size > 1) rows.sortByDescending { (it["date"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L }
        // Trimming after the sort keeps the newest rows across both kinds, so with limit 50 up to
        // 100 candidates shrink to the 50 latest.
        return BridgeOutcome.Ok(JsonArray(rows.take(limit)))
    }

    /** MMS rows of one message box in the SMS row shape (address via content://mms/<id>/addr). */
    private fun queryMmsRows(box: Int, limit: Int, threadId: String?): List<JsonObject> {
        val out = ArrayList<JsonObject>()
        val uri = Telephony.Mms.CONTENT_URI
        val proj = arrayOf(
            Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.READ,
            Telephony.Mms.SUBJECT, Telephony.Mms.THREAD_ID,
        )
        // The box placeholder is always bound. The thread clause and its second argument are added
        // only for a non-blank threadId, which keeps the arguments in placeholder order.
        val selection = "${Telephony.Mms.MESSAGE_BOX}=?" +
            if (threadId.isNullOrBlank()) "" else " AND ${Telephony.Mms.THREAD_ID}=?"
        val args = if (threadId.isNullOrBlank()) arrayOf(box.toString())
            else arrayOf(box.toString(), threadId)
        context.contentResolver.query(uri, proj, selection, args, "${Telephony.Mms.DATE} DESC")
            ?.use { c ->
                var n = 0
                while (c.moveToNext() && n < limit) {
                    // Rows with a null id are skipped and do not count toward the limit.
                    val id = c.getString(0) ?: continue
                    // Each row costs one or two extra address queries.
                    val address = mmsAddress(id)
                    out.add(buildJsonObject {
                        put("id", JsonPrimitive("mms:$id"))
                        put("address", JsonPrimitive(address))
                        // The MMS subject column fills the body field; message parts are not read
                        // here.
                        put("body", JsonPrimitive(c.getString(3).orEmpty()))
                        // MMS date is epoch seconds → match the SMS millis.
                        put("date", JsonPrimitive(c.getLong(1) * 1000L))
                        // 1 and 2 are the SMS inbox and sent type values, so callers can treat
                        // both kinds alike. Only the inbox and sent boxes are ever queried.
                        put("type", JsonPrimitive(if (box == Telephony.Mms.MESSAGE_BOX_INBOX) 1 else 2))
                        put("read", JsonPrimitive(c.getInt(2) == 1))
                        put("threadId", JsonPrimitive(c.getString(4).orEmpty()))
                        put("isMms", JsonPrimitive(true))
                    })
                    n++
                }
            }
        return out
    }

    /**
     * Returns the first sender address. If the sender query has no cursor or no row, it returns
     * the first address of any type, and an empty string when there is none. A sender row whose
     * address is null yields an empty string without falling back.
     */
    private fun mmsAddress(messageId: String): String {
        val addrUri = Uri.parse("content://mms/$messageId/addr")
        // Prefer the sender addr (type=137); fall back to any.
        val sender = context.contentResolver.query(
            addrUri, arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
            "${Telephony.Mms.Addr.TYPE}=?", arrayOf(MMS_ADDR_TYPE_FROM.toString()), null,
        )?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else null }
        if (sender != null) return sender
        return context.contentResolver.query(addrUri, arrayOf(Telephony.Mms.Addr.ADDRESS), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }.orEmpty()
    }

    /**
     * Sends an M-Send.req MMS with a text body and/or one attachment to one
     * number. The attachment arrives as base64 so binary data stays intact.
     */
    private fun sendMms(request: BridgeRequest): BridgeOutcome {
        val to = jsonArg(request.args, "to") ?: return BridgeOutcome.Err("invalid_args", "to required")
        val body = jsonArg(request.args, "body")
        val attachB64 = jsonArg(request.args, "base64")
        val contentType = jsonArg(request.args, "mime")
        // Checked before decoding, so an MMI-like number is refused without touching the
        // attachment.
        if (to.any { it == '*' || it == '#' }) return BridgeOutcome.Err("invalid_args", "refusing MMI")
        if (body.isNullOrBlank() && attachB64.isNullOrBlank()) {
            return BridgeOutcome.Err("invalid_args", "body or base64 required")
        }
        // A blank base64 value means no attachment. A decode failure becomes an invalid base64
        // error instead of an exception.
        val attachment = if (attachB64.isNullOrBlank()) null else
            runCatching { Base64.decode(attachB64, Base64.DEFAULT) }
                .getOrElse { return BridgeOutcome.Err("invalid_args", "invalid base64") }
        // Attachments are capped at 512KB.
        if (attachment != null && attachment.size > MmsPdu.MAX_ATTACHMENT_BYTES) {
            return BridgeOutcome.Err("invalid_args", "MMS attachment larger than 512KB")
        }
        // Any encoder exception is reported as invalid_args with its message.
        val pdu = runCatching { MmsPdu.encodeSendReq(to, body, contentType, attachment) }
            .getOrElse { return BridgeOutcome.Err("invalid_args", it.message ?: "could not build MMS") }

        // The PDU is written to the cache dir under a millisecond-timestamp name and shared
        // through FileProvider. getUriForFile needs a provider with this authority whose paths
        // cover that file.
        val file = File(context.cacheDir, "mms_out_${System.currentTimeMillis()}.pdu")
        file.writeBytes(pdu)
        val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val sub = SubscriptionManager.getDefaultSmsSubscriptionId()
        // No sent intent is passed, so Ok only means the message was handed to SmsManager, not
        // that it was sent.
        smsManager(sub).sendMultimediaMessage(context, contentUri, null, null, null)
        // Best-effort local record of the sent message.
        insertSentMms(to, body)
        return BridgeOutcome.Ok()
    }

    /**
     * Every step runs inside runCatching, so any failure is swallowed. The date is stored in
     * seconds, as listMessages expects for MMS. The body is stored as the subject, cut to 100
     * characters, and that is what listMessages reads back as body. If the insert returns no uri,
     * no address row is written.
     */
    private fun insertSentMms(to: String, body: String?) {
        runCatching {
            val values = ContentValues().apply {
                put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT)
                put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L)
                put(Telephony.Mms.READ, 1)
                if (!body.isNullOrBlank()) put(Telephony.Mms.SUBJECT, body.take(100))
            }
            val msgUri = context.contentResolver.insert(Telephony.Mms.Sent.CONTENT_URI, values)
            val id = msgUri?.lastPathSegment ?: return@runCatching
            val addr = ContentValues().apply {
                put(Telephony.Mms.Addr.ADDRESS, to)
                // 151 = recipient ("To") address, 106 = UTF-8 charset.
                put(Telephony.Mms.Addr.TYPE, MMS_ADDR_TYPE_TO)
                // The address row is linked to the new message through its id, both in MSG_ID and
                // in the insert uri.
                put(Telephony.Mms.Addr.MSG_ID, id.toLong())
                put(Telephony.Mms.Addr.CHARSET, 106)
            }
            context.contentResolver.insert(
                Uri.parse("content://mms/$id/addr"), addr,
            )
        }
    }

    /**
     * API 31 and later take the service from the context and bind it to the subscription; older
     * versions use the deprecated static factory. The !! throws if the service is unavailable.
     */
    @Suppress("DEPRECATION")
    private fun smsManager(subId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(subId)
        } else {
            SmsManager.getSmsManagerForSubscriptionId(subId)
        }

    // Plain SMS send. Refuses MMI-looking numbers, splits long messages, and
    // inserts the local sent record.
    private fun send(request: BridgeRequest): BridgeOutcome {
        val to = jsonArg(request.args, "to")
            ?: return BridgeOutcome.Err("invalid_args", "to required")
        val body = jsonArg(request.args, "body")
            ?: return BridgeOutcome.Err("invalid_args", "body required")
        if (to.any { it == '*' || it == '#' }) {
            return BridgeOutcome.Err("invalid_args", "refusing MMI")
        }
        val sub = SubscriptionManager.getDefaultSmsSubscriptionId()
        val manager = smsManager(sub)
        // divideMessage splits the body into parts that each fit one SMS. A single part goes as a
        // plain text message, several go as a multipart send.
        val parts = manager.divideMessage(body)
        if (parts.size <= 1) {
            manager.sendTextMessage(to, null, body, null, null)
        } else {
            manager.sendMultipartTextMessage(to, null, parts, null, null)
        }
        // Log the sent message locally.
        context.contentResolver.insert(
            Telephony.Sms.Sent.CONTENT_URI,
            ContentValues().apply {
                put(Telephony.Sms.ADDRESS, to)
                put(Telephony.Sms.BODY, body)
                // Stored in milliseconds, matching the SMS dates that listMessages reads.
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
                put(Telephony.Sms.READ, 1)
            },
        )
        return BridgeOutcome.Ok()
    }

    /**
     * An mms: id updates the MMS table with the prefix removed, and any other id updates the SMS
     * table. Both tables use the same read column. Ok is returned even when no row matched.
     */
    private fun markRead(request: BridgeRequest): BridgeOutcome {
        val id = jsonArg(request.args, "id")
            ?: return BridgeOutcome.Err("invalid_args", "id required")
        val values = ContentValues().apply { put(Telephony.Sms.READ, 1) }
        if (id.startsWith("mms:")) {
            context.contentResolver.update(Telephony.Mms.CONTENT_URI, values, "_id=?", arrayOf(id.removePrefix("mms:")))
        } else {
            context.contentResolver.update(Telephony.Sms.CONTENT_URI, values, "_id=?", arrayOf(id))
        }
        return BridgeOutcome.Ok()
    }

    /**
     * Uses the same id routing as markRead, and Ok is returned whether or not a row was deleted.
     */
    private fun delete(request: BridgeRequest): BridgeOutcome {
        val id = jsonArg(request.args, "id")
            ?: return BridgeOutcome.Err("invalid_args", "id required")
        if (id.startsWith("mms:")) {
            context.contentResolver.delete(Telephony.Mms.CONTENT_URI, "_id=?", arrayOf(id.removePrefix("mms:")))
        } else {
            context.contentResolver.delete(Telephony.Sms.CONTENT_URI, "_id=?", arrayOf(id))
        }
        return BridgeOutcome.Ok()
    }
}

/**
 * Filters the sender row in mmsAddress.
 */
private const val MMS_ADDR_TYPE_FROM = 137
/**
 * Tags the address row written for a sent MMS.
 */
private const val MMS_ADDR_TYPE_TO = 151
