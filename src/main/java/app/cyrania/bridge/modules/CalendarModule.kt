/*
 * Exposes the device calendar to bridge callers through the CalendarContract provider. invoke
 * first checks that both calendar permissions are granted, then routes by method name to one
 * handler per operation. Each handler parses its own arguments from request.args and turns a
 * missing or unparsable required value into an invalid_args error. The list handlers copy cursor
 * rows into JSON arrays with a row cap. create, update and delete map to insert, update and delete
 * on the Events table. No state is kept between calls beyond the context.
 */
package app.cyrania.bridge.modules

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.TimeZone

/** `calendar.*` — events via CalendarContract. Every handled call requires
 *  both READ_CALENDAR and WRITE_CALENDAR to be granted to the launcher. */
class CalendarModule(private val context: Context) : BridgeModule {

    /**
     * The permission check runs before dispatch, so a call with an unknown method name still gets
     * os_permission_missing rather than unsupported when access is lacking.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (!hasCalendarAccess()) {
            return BridgeOutcome.Err(
                "os_permission_missing",
                "Calendar permission not granted to the launcher",
            )
        }
        return when (request.method) {
            "calendar.create" -> create(request)
            "calendar.delete" -> delete(request)
            "calendar.listCalendars" -> listCalendars()
            "calendar.listEvents" -> listEvents(request)
            "calendar.update" -> update(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    /**
     * True only when READ_CALENDAR and WRITE_CALENDAR are both granted; one alone is not enough,
     * even for the read-only list calls.
     */
    private fun hasCalendarAccess(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    private fun listCalendars(): BridgeOutcome {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        )
        val items = buildJsonArray {
            // A null cursor from the provider leaves the array empty, so the caller gets Ok with
            // no items rather than an error.
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI, projection, null, null, null,
            )?.use { c ->
                val iId = c.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
                val iName = c.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                var n = 0
                // Rows past the 200th are dropped silently, and the result gives the caller no
                // sign that the list was cut.
                while (c.moveToNext() && n < 200) {
                    add(
                        buildJsonObject {
                            put("id", JsonPrimitive(c.getLong(iId)))
                            // A null display name is sent as an empty string, so every item has
                            // the same shape.
                            put("name", JsonPrimitive(c.getString(iName).orEmpty()))
                        },
                    )
                    n++
                }
            }
        }
        return BridgeOutcome.Ok(items)
    }

    private fun listEvents(request: BridgeRequest): BridgeOutcome {
        // Reading the primitive's content and then parsing it accepts both a JSON number and a
        // numeric string, such as 5000 or "5000"; anything else is rejected.
        val start = request.args["start"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "start required (epoch ms)")
        val end = request.args["end"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "end required (epoch ms)")
        // Defaults to 100 and is clamped to 1..100, so limit 0 becomes 1 and limit 500 becomes
        // 100; a non-integer value falls back to the default.
        val limit = (request.args["limit"]?.jsonPrimitive?.intOrNull ?: 100).coerceIn(1, 100)
        // Optional; when it is absent or not numeric, no selection is applied and events from all
        // calendars are returned.
        val calendarId = jsonArg(request.args, "calendarId")?.toLongOrNull()

        // The Instances table takes the time window as two path segments, start then end in epoch
        // ms. It expands recurring events, so one eventId can appear once per occurrence in the
        // window.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also {
                ContentUris.appendId(it, start)
                ContentUris.appendId(it, end)
            }
            .build()
        // selection and args are either both null or both set, which keeps the single placeholder
        // and its argument in step.
        val selection = calendarId?.let { "${CalendarContract.Instances.CALENDAR_ID} = ?" }
        val args = calendarId?.let { arrayOf(it.toString()) }
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.DESCRIPTION,
        )
        val items = buildJsonArray {
            // Sorting by BEGIN ascending means the limit keeps the earliest occurrences in the
            // window.
            context.contentResolver.query(uri, projection, selection, args, "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
                val iEventId = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
                val iTitle = c.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
                val iBegin = c.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
                val iEnd = c.getColumnIndexOrThrow(CalendarContract.Instances.END)
                val iCalId = c.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID)
                val iDesc = c.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION)
                var n = 0
                while (c.moveToNext() && n < limit) {
                    add(
                        buildJsonObject {
                            put("eventId", JsonPrimitive(c.getLong(iEventId)))
                            put("title", JsonPrimitive(c.getString(iTitle).orEmpty()))
                            put("dtStart", JsonPrimitive(c.getLong(iBegin)))
                            put("dtEnd", JsonPrimitive(c.getLong(iEnd)))
                            put("calendarId", JsonPrimitive(c.getLong(iCalId)))
                            put("description", JsonPrimitive(c.getString(iDesc).orEmpty()))
                        },
                    )
                    n++
                }
            }
        }
        return BridgeOutcome.Ok(items)
    }

    private fun create(request: BridgeRequest): BridgeOutcome {
        // All four fields are required and are checked in this order, so the error returned names
        // the first missing one.
        val calendarId = jsonArg(request.args, "calendarId")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "calendarId required")
        val title = jsonArg(request.args, "title")
            ?: return BridgeOutcome.Err("invalid_args", "title required")
        val dtStart = request.args["dtStart"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "dtStart required (epoch ms)")
        val dtEnd = request.args["dtEnd"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "dtEnd required (epoch ms)")

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, dtStart)
            put(CalendarContract.Events.DTEND, dtEnd)
            // Event times are stored with the device's current default time zone id.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            // A blank or absent description is left out of the row rather than stored as empty
            // text.
            jsonArg(request.args, "description")?.takeIf { it.isNotBlank() }?.let { put(CalendarContract.Events.DESCRIPTION, it) }
        }
        // A null URI from insert, such as when the provider rejects the values, is reported as
        // invalid_args.
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: return BridgeOutcome.Err("invalid_args", "could not create event")
        // parseId reads the trailing numeric segment of the returned row URI, which is the new
        // event id.
        val id = ContentUris.parseId(uri)
        return BridgeOutcome.Ok(buildJsonObject { put("eventId", JsonPrimitive(id)) })
    }

    private fun update(request: BridgeRequest): BridgeOutcome {
        val eventId = jsonArg(request.args, "eventId")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "eventId required")
        // Each field is optional and only the present ones are written, but at least one of the
        // four must be given. The description is written as given, with no blank check like the
        // one in create.
        val title = jsonArg(request.args, "title")
        val dtStart = request.args["dtStart"]?.jsonPrimitive?.content?.toLongOrNull()
        val dtEnd = request.args["dtEnd"]?.jsonPrimitive?.content?.toLongOrNull()
        val description = jsonArg(request.args, "description")
        if (title == null && dtStart == null && dtEnd == null && description == null) {
            return BridgeOutcome.Err("invalid_args", "nothing to update")
        }
        val values = ContentValues().apply {
            title?.let { put(CalendarContract.Events.TITLE, it) }
            dtStart?.let { put(CalendarContract.Events.DTSTART, it) }
            dtEnd?.let { put(CalendarContract.Events.DTEND, it) }
            description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            // The time zone is rewritten only when a time changes, so an update that only edits
            // the title keeps the event's stored zone.
            if (dtStart != null || dtEnd != null) {
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
        }
        // Targeting the row URI with no selection confines the update to that single event; zero
        // rows changed means no event has that id.
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val rows = context.contentResolver.update(uri, values, null, null)
        if (rows == 0) return BridgeOutcome.Err("invalid_args", "event not found")
        return BridgeOutcome.Ok(buildJsonObject { put("eventId", JsonPrimitive(eventId)) })
    }

    private fun delete(request: BridgeRequest): BridgeOutcome {
        val eventId = jsonArg(request.args, "eventId")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "eventId required")
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val rows = context.contentResolver.delete(uri, null, null)
        if (rows == 0) return BridgeOutcome.Err("invalid_args", "event not found")
        // Success carries no payload, whereas create and update return the eventId.
        return BridgeOutcome.Ok()
    }
}
