// Base of the content-provider stand-ins (contacts, calendar, telephony, call log), which
// Robolectric lacks: each keeps its tables in an in-memory SQLite database, with only the columns
// the app's modules use, and notifies observers on every change.
package app.cyrania.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class TableProvider(private val schema: List<String>) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    /** The table a URI addresses, or null for one this provider does not keep. */
    protected abstract fun table(uri: Uri): String?

    /** The row id at the end of `<table>/<id>` URIs, or null. */
    protected fun rowId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val id = rowId(uri) ?: return selection to args?.map { it }?.toTypedArray()
        val clause = if (selection.isNullOrBlank()) "_id = ?" else "($selection) AND _id = ?"
        return clause to ((args?.toList() ?: emptyList()) + id.toString()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val t = table(uri) ?: return null
        val (w, a) = where(uri, selection, args)
        return db.query(t, projection?.map { it }?.toTypedArray(), w, a, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val t = table(uri) ?: return null
        val id = db.insert(t, null, values ?: ContentValues())
        if (id < 0) return null
        changed(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val t = table(uri) ?: return 0
        val (w, a) = where(uri, selection, args)
        return db.update(t, values, w, a).also { if (it > 0) changed(uri) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val t = table(uri) ?: return 0
        val (w, a) = where(uri, selection, args)
        return db.delete(t, w, a).also { if (it > 0) changed(uri) }
    }

    override fun getType(uri: Uri): String? = null

    protected open fun changed(uri: Uri) {
        context?.contentResolver?.notifyChange(uri, null)
    }
}
