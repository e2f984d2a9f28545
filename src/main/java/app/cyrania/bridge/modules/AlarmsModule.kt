/*
 * Serves three bridge calls that let a web app schedule, cancel and list alarms, dispatching on
 * request.method. Every handler is scoped to request.webAppId: new rows are stamped with it,
 * cancel refuses rows stamped with another id, and list queries only that id. Each change is
 * written to the repository first and then mirrored to AlarmScheduler, and results or errors go
 * back as BridgeOutcome values.
 */
package app.cyrania.bridge.modules

import android.content.Context

import app.cyrania.CyraNiaApp
import app.cyrania.alarms.AlarmScheduler
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg
import app.cyrania.data.AlarmEntity
import app.cyrania.data.originOf

import java.util.UUID

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bridge module that lets web apps schedule, cancel and list their own alarms.
 */
class AlarmsModule(private val context: Context) : BridgeModule {

    /**
     * This is resolved through the application singleton on every access rather than captured once
     * at construction.
     */
    private val repo get() = CyraNiaApp.instance.repository

    /**
     * Any other method name yields an unsupported error that carries that name.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "alarms.schedule" -> schedule(request)
        "alarms.cancel" -> cancel(request)
        "alarms.list" -> list(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private suspend fun schedule(request: BridgeRequest): BridgeOutcome {
        // This reads the primitive's text, so both 1700000000000 and "1700000000000" parse, while
        // a missing value, null or "12.5" gives invalid_args.
        val triggerAt = request.args["triggerAt"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "triggerAt required (epoch ms)")
        val title = request.args.jsonArg("title")
            ?: return BridgeOutcome.Err("invalid_args", "title required")
        val body = request.args.jsonArg("body")
            ?: return BridgeOutcome.Err("invalid_args", "body required")
        val url = request.args.jsonArg("url")

        // The link is optional, but when given, its origin must match the origin stored for the
        // calling app.
        if (url != null) {
            val app = repo.getApp(request.webAppId)
                ?: return BridgeOutcome.Err("not_granted", "unknown app")
            if (originOf(url) != app.origin) {
                return BridgeOutcome.Err("invalid_args", "url must be same origin")
            }
        }
        // A time equal to the current clock is also rejected, and because this check runs after
        // the argument checks, missing arguments are reported first.
        if (triggerAt <= System.currentTimeMillis()) {
            return BridgeOutcome.Err("invalid_args", "triggerAt must be in the future")
        }

        val id = UUID.randomUUID().toString()
        val row = AlarmEntity(
            id = id,
            webAppId = request.webAppId,
            triggerAt = triggerAt,
            title = title,
            body = body,
            url = url,
        )
        repo.insertAlarm(row)
        // The returned flag goes back to the caller as exact; when it is false, the stored alarm
        // is kept, the caller gets a warning, and access to exact alarms is requested.
        val exact = AlarmScheduler.schedule(context, row)
        if (!exact) AlarmScheduler.requestExactAlarmAccess(context)
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("id", JsonPrimitive(id))
                put("exact", JsonPrimitive(exact))
                if (!exact) {
                    put(
                        "warning",
                        JsonPrimitive("inexact_fallback")
                    )
                }
            }
        )
    }

    private suspend fun cancel(request: BridgeRequest): BridgeOutcome {
        val id = request.args.jsonArg("id")
            ?: return BridgeOutcome.Err("invalid_args", "id required")
        val existing = repo.getAlarm(id)
            ?: return BridgeOutcome.Err("invalid_args", "alarm not found")
        // The ownership check stops one web app from cancelling another's alarm even if it knows
        // the id.
        if (existing.webAppId != request.webAppId) {
            return BridgeOutcome.Err("not_granted", "alarm belongs to another app")
        }
        repo.deleteAlarm(id)
        AlarmScheduler.cancel(context, id)
        return BridgeOutcome.Ok()
    }

    private suspend fun list(request: BridgeRequest): BridgeOutcome {
        val rows = repo.alarmsForApp(request.webAppId)
        return BridgeOutcome.Ok(
            buildJsonArray {
                rows.forEach { row ->
                    add(
                        buildJsonObject {
                            put("id", JsonPrimitive(row.id))
                            put("triggerAt", JsonPrimitive(row.triggerAt))
                            put("title", JsonPrimitive(row.title))
                            put("body", JsonPrimitive(row.body))
                            // Null links are left out rather than sent as JSON null.
                            if (row.url != null) {
                                put("url", JsonPrimitive(row.url))
                            }
                        }
                    )
                }
            }
        )
    }
}
