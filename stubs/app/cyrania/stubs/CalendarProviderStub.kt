// Stand-in for the calendar provider (com.android.calendar): calendars, events, and the instances
// of events that overlap a time range (one instance per event; no recurrence).
package app.cyrania.stubs

import android.database.Cursor
import android.net.Uri

class CalendarProviderStub : TableProvider(
    listOf(
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, " +
            "dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, description TEXT)",
    ),
) {
    override fun table(uri: Uri): String? = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "calendars"
        "events" -> "events"
        else -> null
    }

    /** `instances/when/<begin>/<end>` lists the events overlapping that range. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val seg = uri.pathSegments
        if (seg.firstOrNull() != "instances") return super.query(uri, projection, selection, args, sort)
        val begin = seg[seg.size - 2]
        val end = seg.last()
        val inner = "SELECT _id AS event_id, title, dtstart AS begin, dtend AS end, calendar_id, description FROM events " +
            "WHERE dtstart < ? AND dtend > ?"
        val where = selection?.let { " WHERE $it" }.orEmpty()
        val order = sort?.let { " ORDER BY $it" }.orEmpty()
        val cols = projection?.joinToString() ?: "*"
        return db.rawQuery("SELECT $cols FROM ($inner)$where$order", arrayOf(end, begin) + (args?.map { it } ?: emptyList()))
    }
}
