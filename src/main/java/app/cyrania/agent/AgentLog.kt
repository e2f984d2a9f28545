package app.cyrania.agent

import android.content.Context
import app.cyrania.CyraNiaApp
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Structured JSONL log for one agent session. One line per event in
 * `files/agent/sessions/<id>/events.jsonl`. Tool outputs are also written whole to
 * `tool-out/<tool_call_id>.txt`.
 *
 * Rotation: when `events.jsonl` exceeds 256 KB it rolls to `events.prev.jsonl`.
 */
class AgentLog(val sessionId: String, val dir: File) {

    private val file = File(dir, "events.jsonl")
    private val lock = Any()

    /** Append one event: `ts`, `type`, plus extra fields. Rotates at 256 KB. */
    fun event(type: String, extra: JsonObject = JsonObject(emptyMap())) {
        val line = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("ts", System.currentTimeMillis())
                put("type", type)
                // Extra fields are put after ts and type, so an extra key named "ts" or "type"
                // overwrites them.
                extra.forEach { (k, v) -> put(k, v) }
            },
        ) + "\n"
        // Rotation and append share one lock, so events from this instance never interleave or
        // land in a file mid-rename.
        synchronized(lock) {
            dir.mkdirs()
            // Size is checked before appending, so the live file can pass 256 KB by one line
            // before it rolls on the next event.
            if (file.isFile && file.length() > MAX_BYTES) {
                val prev = File(dir, "events.prev.jsonl")
                // Only one rotated generation is kept; the older events.prev.jsonl is discarded.
                if (prev.exists()) prev.delete()
                file.renameTo(prev)
            }
            file.appendText(line)
        }
    }

    /** Write a full tool output to `tool-out/<id>.txt`. Returns the file (for the in-context pointer). */
    fun writeToolOut(callId: String, body: String): File {
        val d = File(dir, "tool-out").apply { mkdirs() }
        val f = File(d, "${AgentContext.safeId(callId)}.txt")
        f.writeText(body)
        return f
    }

    /** Append an error event with code + message + optional http/finish_reason/context size. */
    fun error(err: AgentError) {
        event("error", buildJsonObject {
            put("code", err.code)
            // Messages are cut to 500 characters to bound each log line.
            put("message", err.message.take(500))
            err.http?.let { put("http", it) }
            err.finishReason?.let { put("finishReason", it) }
            err.contextBytes?.let { put("contextBytes", it) }
        })
    }

    companion object {
        private const val MAX_BYTES = 256 * 1024L
        private val json = Json { encodeDefaults = false }

        /** Start a fresh session: new UUID, new dir, write meta.json, remember it as current. */
        fun create(context: Context): AgentLog {
            val id = UUID.randomUUID().toString()
            val dir = File(context.filesDir, "agent/sessions/$id").apply { mkdirs() }
            // Overwritten on every create, so it always names the newest session.
            File(context.filesDir, "agent/current").writeText(id)
            val cfg = CyraNiaApp.instance.configStore.config.value.agent
            val meta = buildJsonObject {
                put("id", id)
                put("startedAt", System.currentTimeMillis())
                put("model", cfg.model)
                put("maxTokens", cfg.maxTokens)
                put("contextWindow", cfg.contextWindow)
                put("currentSlug", CyraNiaApp.instance.myApps.currentSlug.value ?: "")
            }
            File(dir, "meta.json").writeText(json.encodeToString(JsonObject.serializer(), meta) + "\n")
            return AgentLog(id, dir).apply { event("session_start") }
        }
    }
}
