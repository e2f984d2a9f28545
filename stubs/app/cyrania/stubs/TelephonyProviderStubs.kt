// Stand-ins for the telephony providers that Robolectric lacks: SMS (content://sms), MMS
// (content://mms, with addr and part rows and part files) and the call log (content://call_log),
// with only the columns the app uses.
package app.cyrania.stubs

import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class SmsProviderStub : TableProvider(
    listOf(
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, " +
            "date INTEGER, type INTEGER, read INTEGER DEFAULT 0)",
        // One thread per address; the snippet is its newest message.
        "CREATE VIEW conversations AS SELECT thread_id, (SELECT body FROM sms s2 WHERE s2.thread_id = s.thread_id " +
            "ORDER BY date DESC LIMIT 1) AS snippet, COUNT(*) AS msg_count, MAX(date) AS date FROM sms s GROUP BY thread_id",
    ),
) {
    override fun table(uri: Uri): String? = when (uri.pathSegments.firstOrNull()) {
        "conversations" -> "conversations"
        else -> "sms"
    }

    /** content://sms/inbox and /sent set the message type; the thread follows the address. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        when (uri.pathSegments.firstOrNull()) {
            "inbox" -> v.put("type", 1)
            "sent" -> v.put("type", 2)
        }
        val address = v.getAsString("address").orEmpty()
        // Threads are matched on the exact address string, and a new address gets the highest
        // thread id plus one, so two spellings of one number land in two threads; the platform SMS
        // provider instead gets thread ids from its threads table, comparing phone numbers
        // loosely.
        val thread = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1", arrayOf(address)).use {
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: (db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null).use { it.moveToFirst(); it.getLong(0) })
        v.put("thread_id", thread)
        val id = db.insert("sms", null, v)
        changed(uri)
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id)
    }
}

class MmsProviderStub : TableProvider(
    listOf(
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, msg_box INTEGER, date INTEGER, " +
            "read INTEGER DEFAULT 0, sub TEXT)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, fn TEXT, name TEXT, text TEXT)",
    ),
) {
    override fun table(uri: Uri): String? = when (uri.pathSegments.getOrNull(1)) {
        "addr" -> "addr"
        "part" -> "part"
        else -> if (uri.pathSegments.firstOrNull() == "part") "part" else "pdu"
    }

    /** `<id>/addr` and `<id>/part` are the rows of one message. */
    private fun message(uri: Uri): String? = uri.pathSegments.takeIf { it.size == 2 && it[1] in setOf("addr", "part") }?.get(0)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val msg = message(uri) ?: return super.query(uri, projection, selection, args, sort)
        val key = if (table(uri) == "addr") "msg_id" else "mid"
        val where = listOfNotNull(selection?.let { "($it)" }, "$key = ?").joinToString(" AND ")
        return db.query(table(uri)!!, projection?.map { it }?.toTypedArray(), where, ((args?.toList() ?: emptyList()) + msg).toTypedArray(), null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        when (uri.pathSegments.firstOrNull()) {
            "inbox" -> v.put("msg_box", 1)
            "sent" -> v.put("msg_box", 2)
        }
        val t = table(uri)!!
        message(uri)?.let { v.put(if (t == "addr") "msg_id" else "mid", it) }
        val id = db.insert(t, null, v)
        changed(uri)
        return if (t == "part") Uri.parse("content://mms/part/$id") else ContentUris.withAppendedId(Uri.parse("content://mms"), id)
    }

    /** Binary part data lives in a file per part. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.cacheDir, "mms-part-${uri.lastPathSegment}")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    fun partFile(partId: Long): File = File(context!!.cacheDir, "mms-part-$partId")
}

class CallLogProviderStub : TableProvider(
    listOf("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER, duration INTEGER)"),
) {
    override fun table(uri: Uri): String? = "calls"
}
