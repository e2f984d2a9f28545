/*
 * Exposes a fixed catalog of agent tools, each with a JSON schema and a kind, and runs them by
 * name against the config store, the web-app repository, the my-apps workspace, Android intents,
 * alarms, notifications and HTTPS fetches. A caller lists tools with getSpecs, uses kindOf,
 * requiresApply and preview to classify and summarise a pending call, then hands the tool name and
 * raw JSON arguments to execute. execute returns a plain-text or JSON-string result, or throws
 * when an argument is missing or invalid. Argument parsing is lenient: unparsable JSON becomes an
 * empty object, and every value is read as its primitive string content. Long text reads are paged
 * by sliceForRead, which appends a hint naming the next offset to request.
 */
package app.cyrania.agent

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.cyrania.CyraNiaApp
import app.cyrania.alarms.AlarmScheduler
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.AlarmEntity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * sessionDir is only needed by skill.read for tool-out dumps; when it is null those reads fail
 * with "no session dir" while every other tool still works.
 */
class AgentTools(
    private val context: Context,
    private val sessionDir: File? = null,
) {
    /**
     * ignoreUnknownKeys only affects decoding into classes; for the parseToJsonElement calls here,
     * extra keys in the arguments are simply never read.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * store, repo and myApps are getters, so each access reads the current objects from the
     * application singleton instead of keeping a copy taken at construction.
     */
    private val store get() = CyraNiaApp.instance.configStore
    private val repo get() = CyraNiaApp.instance.repository
    private val myApps get() = CyraNiaApp.instance.myApps

    /**
     * Declaration order is the order getSpecs returns. A tool listed here also needs a branch in
     * execute, or calling it ends in "unknown tool".
     */
    private val specs = buildList {
        spec("config.list", "List relative paths of launcher config TOML files.", emptyMap(), kind = ToolKind.READ)
        spec("config.read", "Read a config file. Path is relative to the config root (e.g. colors.toml, shell.toml).",
            mapOf("path" to str("Relative path")), kind = ToolKind.READ, required = listOf("path"))
        spec("config.write", "Replace a config TOML file. Only .toml under the config root.",
            mapOf("path" to str("Relative path"), "content" to str("Full TOML")), kind = ToolKind.WRITE, required = listOf("path", "content"))
        spec("config.reset", "Reset config files to defaults (backs up first). Omit path to reset all.",
            mapOf("path" to str("Optional relative path")), kind = ToolKind.WRITE)
        spec("theme.list", "List theme names.", emptyMap(), kind = ToolKind.READ)
        spec("theme.set", "Apply a theme by copying its colors.toml to the active colors.toml.",
            mapOf("name" to str("Theme directory name")), kind = ToolKind.WRITE, required = listOf("name"))
        spec("webapps.list", "List installed Freedom web apps (not native APKs).", emptyMap(), kind = ToolKind.READ)
        spec("webapps.uninstall", "Uninstall a Freedom web app. Does not delete My Apps project files on disk.",
            mapOf("webAppId" to str("Web app id")), kind = ToolKind.WRITE, required = listOf("webAppId"))
        spec("webapps.grants", "List capability grants for a web app.",
            mapOf("webAppId" to str("Web app id")), kind = ToolKind.READ, required = listOf("webAppId"))
        // The description mentions CONFIRM_EACH, but execute passes the level string straight to
        // GrantLevel.valueOf, so any handling of that value happens in the repository.
        spec("grants.set", "Set a grant level for a web app capability (DENIED, WHILE_USING, ONCE). CONFIRM_EACH is accepted for old installs but is treated like WHILE_USING.",
            mapOf("webAppId" to str("Web app id"), "capability" to str("Capability id"), "level" to str("Grant level")),
            kind = ToolKind.WRITE, required = listOf("webAppId", "capability", "level"))
        spec("alarms.schedule", "Schedule a launcher reminder. triggerAt is epoch milliseconds.",
            mapOf("triggerAt" to num("Epoch ms"), "title" to str("Title"), "body" to str("Body")),
            kind = ToolKind.WRITE, required = listOf("triggerAt", "title", "body"))
        spec("notify.post", "Post a notification that opens the home screen.",
            mapOf("title" to str("Title"), "body" to str("Body")), kind = ToolKind.WRITE, required = listOf("title", "body"))
        spec("intents.open", "Open http(s), mailto, sms, geo, or tel via the system chooser.",
            mapOf("url" to str("URL")), kind = ToolKind.WRITE, required = listOf("url"))
        spec("apps.list", "List my-apps under Documents/myapps (slug and name).", emptyMap(), kind = ToolKind.READ)
        spec("apps.create", "Create a new my-app folder under Documents/myapps and set it as the current project.",
            mapOf("slug" to str("Folder name [a-z0-9-]{1,40}")), kind = ToolKind.WRITE, required = listOf("slug"))
        spec("apps.open", "Set the current my-app for file tools and the Preview button. Does not launch the app.",
            mapOf("slug" to str("Existing project slug")), kind = ToolKind.WRITE, required = listOf("slug"))
        spec("apps.close", "Clear the current my-app (hides Preview). Does not delete files.",
            emptyMap(), kind = ToolKind.WRITE)
        spec("files.list", "List files in the current my-app, or Download if no project is open.",
            mapOf("path" to str("Optional relative subdirectory")), kind = ToolKind.READ)
        spec("files.read", "Read a text file in the current my-app or Download. Large files are paged; pass offset to continue.",
            mapOf("path" to str("Relative path"), "offset" to num("Optional byte offset to continue a truncated read")), kind = ToolKind.READ, required = listOf("path"))
        spec("files.write", "Write a text file in the current my-app or Download (full overwrite).",
            mapOf("path" to str("Relative path"), "content" to str("Text")), kind = ToolKind.WRITE, required = listOf("path", "content"))
        spec("files.edit", "Replace one unique old_string with new_string in a file (prefer this over files.write). Runs immediately in the current my-app; needs Apply only if no project is open (Download).",
            mapOf("path" to str("Relative path"), "old_string" to str("Exact text to find (must match once)"), "new_string" to str("Replacement")),
            kind = ToolKind.WRITE, required = listOf("path", "old_string", "new_string"))
        spec("files.delete", "Delete one file or empty directory under the current my-app or Download.",
            mapOf("path" to str("Relative path")), kind = ToolKind.WRITE, required = listOf("path"))
        spec("files.grep", "Regex search file contents in the current my-app or Download.",
            mapOf("pattern" to str("Java regex"), "glob" to str("Optional glob like **/*.html")), kind = ToolKind.READ, required = listOf("pattern"))
        spec("files.glob", "Find files by glob in the current my-app or Download.",
            mapOf("pattern" to str("Glob such as **/*.js")), kind = ToolKind.READ, required = listOf("pattern"))
        // The 256 KiB limit stated here is enforced in httpsGet after the whole body has been
        // read.
        spec("webfetch", "HTTPS GET a URL and return text (max 256KiB). For docs and examples.",
            mapOf("url" to str("https URL")), kind = ToolKind.READ, required = listOf("url"))
        spec("skill.read", "Read a bundled agent skill/doc (e.g. js-bridge) or a truncated tool dump (tool-out/<id>). Optional offset is a byte index into the file.",
            mapOf("name" to str("Skill name (js-bridge) or tool-out/<id>"), "offset" to num("Optional byte offset to continue a truncated read")), kind = ToolKind.READ, required = listOf("name"))
        // options is the only property with an array schema; the others are built by the str and
        // num helpers.
        spec("question", "Ask the user a multiple-choice question before continuing.",
            mapOf(
                "header" to str("Short title"),
                "prompt" to str("Question"),
                "options" to buildJsonObject {
                    put("type", "array")
                    put("items", buildJsonObject { put("type", "string") })
                    put("description", "Choices")
                },
            ), kind = ToolKind.QUESTION, required = listOf("prompt", "options"))
        spec("system.androidSettings", "Open a specific Android Settings screen by action name (wifi, bluetooth, apps, date, notifications, default_apps, or a Settings.ACTION_* suffix).",
            mapOf("action" to str("wifi | bluetooth | apps | date | notifications | default_apps or ACTION_*")),
            kind = ToolKind.WRITE, required = listOf("action"))
    }

    /**
     * Returns the same list instance on every call.
     */
    fun getSpecs(): List<ToolSpec> = specs

    /**
     * Returns null for names not in specs, which makes requiresApply false for them.
     */
    fun kindOf(name: String): ToolKind? = specs.find { it.name == name }?.kind

    fun requiresApply(name: String): Boolean = kindOf(name) == ToolKind.WRITE &&
        !(name == "files.edit" && myApps.currentSlug.value != null) &&
        name != "apps.open" && name != "apps.close"
    /**
     * Builds a short human-readable label for a pending call from its arguments. Missing arguments
     * render as empty text rather than failing, and any tool without its own branch falls back to
     * its name and raw JSON, cut to 400 characters.
     */
    fun preview(name: String, argsJson: String): String {
        val args = runCatching { json.parseToJsonElement(argsJson).jsonObject }.getOrNull()
        return when (name) {
            "files.write" -> arg(args, "path")
            "files.read" -> arg(args, "path").let { p ->
                val off = arg(args, "offset")
                // Appends the paging offset only when one was given, e.g. "index.html @32512".
                if (off.isBlank()) p else "$p @$off"
            }
            "config.write" -> "${arg(args, "path")}\n${arg(args, "content").take(800)}"
            "config.reset" -> "reset ${arg(args, "path").ifBlank { "all config" }}"
            "theme.set" -> "theme ${arg(args, "name")}"
            "webapps.uninstall" -> arg(args, "webAppId")
            "grants.set" -> "${arg(args, "webAppId")} ${arg(args, "capability")}=${arg(args, "level")}"
            "apps.create" -> arg(args, "slug")
            "apps.open" -> arg(args, "slug")
            "question" -> arg(args, "prompt").ifBlank { arg(args, "header") }
            "files.edit" -> arg(args, "path")
            "files.delete" -> arg(args, "path")
            "skill.read" -> arg(args, "name")
            else -> "$name $argsJson".take(400)
        }
    }

    /**
     * Dispatches on the tool name. Required arguments go through req, which throws
     * IllegalArgumentException("<key> required") when they are absent or blank; failures are
     * reported only by throwing, never by a special return value.
     */
    suspend fun execute(name: String, argsJson: String): String {
        // A malformed or non-object argument string becomes an empty object, so the call fails on
        // its first required argument instead of on parsing.
        val args = runCatching { json.parseToJsonElement(argsJson).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        return when (name) {
            "config.list" -> store.listFiles().joinToString("\n")
            "config.read" -> store.read(req(args, "path"))
            "config.write" -> {
                store.write(req(args, "path"), req(args, "content"))
                "wrote ${req(args, "path")}"
            }
            "config.reset" -> {
                // A blank or missing path becomes null, which the spec describes as resetting all
                // config files.
                store.reset(arg(args, "path").takeIf { it.isNotBlank() })
                "reset"
            }
            "theme.list" -> store.themes().joinToString("\n")
            "theme.set" -> {
                store.setTheme(req(args, "name"))
                "theme ${req(args, "name")}"
            }
            "apps.list" -> myApps.listProjects().joinToString("\n") { "${it.slug}\t${it.name}" }
            "apps.create" -> {
                val project = myApps.create(req(args, "slug"))
                "created ${project.slug}"
            }
            "apps.open" -> {
                myApps.open(req(args, "slug"))
                "opened ${req(args, "slug")}"
            }
            "apps.close" -> {
                myApps.close()
                "closed"
            }
            "files.list" -> myApps.list(arg(args, "path").ifBlank { "." })
            "files.read" -> {
                val path = req(args, "path")
                val content = myApps.read(path)
                // A non-integer offset such as "12.5" falls back to 0, and the read restarts from
                // the beginning.
                val offset = arg(args, "offset").toIntOrNull() ?: 0
                sliceForRead(content, offset, path, "files.read path=\"$path\"")
            }
            "files.write" -> {
                myApps.write(req(args, "path"), req(args, "content"))
                "wrote ${req(args, "path")}"
            }
            "files.edit" -> {
                // new_string uses arg, not req, so an empty replacement is allowed and deletes
                // old_string.
                myApps.edit(req(args, "path"), req(args, "old_string"), arg(args, "new_string"))
                "edited ${req(args, "path")}"
            }
            "files.delete" -> {
                myApps.delete(req(args, "path"))
                "deleted ${req(args, "path")}"
            }
            "files.grep" -> myApps.grep(req(args, "pattern"), arg(args, "glob").takeIf { it.isNotBlank() })
            "files.glob" -> myApps.glob(req(args, "pattern"))
            "webfetch" -> httpsGet(req(args, "url"))
            "skill.read" -> {
                val name = req(args, "name")
                val offset = arg(args, "offset").toIntOrNull() ?: 0
                readSkill(name, offset)
            }
            "question" -> error("question is answered in the agent sheet")
            "webapps.list" -> buildJsonArray {
                repo.allApps().forEach { app ->
                    add(
                        buildJsonObject {
                            put("id", app.id)
                            put("name", app.name)
                            put("origin", app.origin)
                        },
                    )
                }
            }.toString()
            "webapps.uninstall" -> {
                val id = req(args, "webAppId")
                // Looks the id up before uninstalling so that an unknown id is reported as an
                // error.
                repo.getApp(id) ?: throw IllegalArgumentException("unknown web app")
                repo.uninstall(id)
                "uninstalled $id"
            }
            "webapps.grants" -> {
                val id = req(args, "webAppId")
                val app = repo.getApp(id) ?: throw IllegalArgumentException("unknown web app")
                buildJsonArray {
                    app.requiredCapabilities.forEach { cap ->
                        add(
                            buildJsonObject {
                                put("capability", cap.id)
                                put("level", repo.grantLevel(id, cap).name)
                            },
                        )
                    }
                }.toString()
            }
            "grants.set" -> {
                val id = req(args, "webAppId")
                val cap = Capability.fromId(req(args, "capability"))
                    ?: throw IllegalArgumentException("unknown capability")
                // valueOf is case-sensitive and throws on unknown names; runCatching turns that
                // into the clearer "unknown grant level" message.
                val level = runCatching { GrantLevel.valueOf(req(args, "level")) }.getOrNull()
                    ?: throw IllegalArgumentException("unknown grant level")
                repo.setGrant(id, cap, level)
                "ok"
            }
            "alarms.schedule" -> {
                // triggerAt is read as the primitive's text, so 1700000000000 parses but 1.7E12 or
                // 1700000000000.0 fails toLongOrNull and is rejected.
                val triggerAt = req(args, "triggerAt").toLongOrNull()
                    ?: throw IllegalArgumentException("triggerAt epoch ms required")
                // Times equal to or before now are rejected, so a scheduled reminder is always in
                // the future when it is stored.
                if (triggerAt <= System.currentTimeMillis()) throw IllegalArgumentException("triggerAt must be future")
                // The alarm is owned by AGENT_OWNER and gets a random UUID. It is stored before
                // scheduling, and its id is returned as the tool result.
                val alarm = AlarmEntity(UUID.randomUUID().toString(), AGENT_OWNER, triggerAt, req(args, "title"), req(args, "body"), null)
                repo.insertAlarm(alarm)
                AlarmScheduler.schedule(context, alarm)
                alarm.id
            }
            "notify.post" -> {
                // POST_NOTIFICATIONS is a runtime permission from Android 13; checking first gives
                // a clear error before anything is posted.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    error("POST_NOTIFICATIONS not granted")
                }
                AgentNotify.post(context, req(args, "title"), req(args, "body"), true)
                "posted"
            }
            "intents.open" -> {
                val uri = Uri.parse(req(args, "url"))
                val scheme = uri.scheme?.lowercase() ?: throw IllegalArgumentException("invalid url")
                if (scheme !in setOf("http", "https", "mailto", "geo", "tel", "sms")) {
                    throw IllegalArgumentException("scheme not allowed")
                }
                // FLAG_ACTIVITY_NEW_TASK is set on both the inner and the chooser intent so the
                // start works from a non-Activity context.
                val view = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(
                    Intent.createChooser(view, uri.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                "opened"
            }
            "system.androidSettings" -> {
                // The resolved action string is also returned as the result, so the caller sees
                // which screen was requested.
                val action = settingsAction(req(args, "action"))
                context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                action
            }
            else -> throw IllegalArgumentException("unknown tool $name")
        }
    }

    private fun readSkill(raw: String, offset: Int): String {
        // ".md" is removed before routing, so "js-bridge.md" and "js-bridge" name the same skill.
        val name = raw.trim().removeSuffix(".md")
        // A negative offset is clamped to 0 here, before either read path slices the text.
        val safeOffset = offset.coerceAtLeast(0)
        // Both slash styles route to tool-out dumps, but only the part after the last '/' is kept
        // as the id.
        if (name.startsWith("tool-out/") || name.startsWith("tool-out\\")) {
            return readToolOut(name.substringAfterLast('/'), safeOffset)
        }
        val skill = name.lowercase()
        // Allowing only lowercase letters, digits and hyphens keeps the name free of dots and
        // separators, so the asset path stays directly under agent/skills.
        if (!skill.matches(Regex("[a-z0-9][a-z0-9-]*"))) {
            throw IllegalArgumentException("invalid skill name")
        }
        val text = try {
            context.assets.open("agent/skills/$skill.md").bufferedReader().use { it.readText() }
        } catch (_: IOException) {
            // When the asset is missing, the error lists every .md skill name so the model can
            // retry with a valid one.
            val available = context.assets.list("agent/skills").orEmpty()
                .filter { it.endsWith(".md") }.joinToString(", ") { it.removeSuffix(".md") }
            throw IllegalArgumentException("unknown skill '$skill'. available: $available")
        }
        return sliceForRead(text, safeOffset, skill, "skill.read name=\"$skill\"")
    }

    private fun readToolOut(rawId: String, offset: Int): String {
        // Dumps live under the session directory, so without one there is nowhere to look.
        val dir = sessionDir ?: throw IllegalArgumentException("no session dir")
        val id = AgentContext.safeId(rawId.removeSuffix(".txt"))
        // The id is passed through AgentContext.safeId before it is joined into the path.
        val file = File(dir, "tool-out/$id.txt")
        if (!file.isFile) {
            // If the tool-out directory does not exist, list returns null and the available list
            // is empty.
            val available = File(dir, "tool-out").list()?.joinToString(", ") { it.removeSuffix(".txt") }.orEmpty()
            throw IllegalArgumentException("unknown tool-out '$id'. available: $available")
        }
        return sliceForRead(file.readText(), offset, "tool-out/$id", "skill.read name=\"tool-out/$id\"")
    }

    /** Slice a large document for chunked reads. offset is a UTF-16 index. */
    private fun sliceForRead(text: String, offset: Int, label: String, continueHint: String): String {
        // Reading at or past the end, including offset 0 on empty text, returns an end marker
        // instead of throwing.
        if (offset >= text.length) return "[end of $label]"
        // Chunk size in UTF-16 characters. For a 70000-character text, offset 0 returns 0–32512,
        // then 32512–65024, then the remaining 65024–70000 with no footer.
        val max = 32512
        val end = minOf(text.length, offset + max)
        val slice = text.substring(offset, end)
        // A footer is added only when text remains; its "Continue" hint repeats the call with
        // offset set to this chunk's end.
        return if (end < text.length) {
            "$slice\n\n[$label: bytes $offset-$end of ${text.length}. " +
                "Continue: $continueHint offset=$end]"
        } else {
            slice
        }
    }

    private fun httpsGet(raw: String): String {
        val uri = Uri.parse(raw)
        // Only https is accepted, checked on the parsed scheme before any connection is opened.
        if (uri.scheme?.lowercase() != "https") throw IllegalArgumentException("only https URLs")
        val conn = URL(raw).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        // HttpURLConnection follows redirects only within the same protocol.
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        return try {
            // Any non-2xx status, after redirects, becomes an error carrying the status code.
            if (conn.responseCode !in 200..299) throw IllegalArgumentException("HTTP ${conn.responseCode}")
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.size > 256 * 1024) throw IllegalArgumentException("response too large")
            // decodeToString decodes the body as UTF-8.
            bytes.decodeToString()
        } finally {
            // disconnect runs in finally, so the connection is released on error paths too.
            conn.disconnect()
        }
    }

    private fun settingsAction(raw: String): String {
        // Alias lookup ignores case, surrounding spaces and a leading "settings.", so " WiFi " and
        // "settings.wifi" both map to ACTION_WIFI_SETTINGS.
        val key = raw.trim().lowercase().removePrefix("settings.")
        settingsAliases[key]?.let { return it }
        // Non-alias input is used as given. "android.settings.DISPLAY_SETTINGS" passes through
        // unchanged, while "ACTION_DISPLAY_SETTINGS" and "display_settings" both become
        // "android.settings.DISPLAY_SETTINGS".
        val action = when {
            raw.startsWith("android.settings.") -> raw
            else -> "android.settings.${raw.removePrefix("ACTION_").uppercase()}"
        }
        if (!action.startsWith("android.settings.")) throw IllegalArgumentException("unknown settings action")
        return action
    }

    /**
     * Wraps the properties in an object schema with a required array, and adds the resulting
     * ToolSpec to the list being built.
     */
    private fun MutableList<ToolSpec>.spec(
        name: String,
        description: String,
        props: Map<String, JsonObject>,
        kind: ToolKind,
        required: List<String> = emptyList(),
    ) {
        val schema = buildJsonObject {
            put("type", "object")
            put("properties", JsonObject(props))
            put("required", buildJsonArray { required.forEach { add(it) } })
        }
        add(ToolSpec(name, description, schema, kind))
    }

    companion object {
        /**
         * Owner id stored with every alarm this class schedules.
         */
        const val AGENT_OWNER = "launcher-agent"

        private fun str(desc: String) = buildJsonObject {
            put("type", "string")
            put("description", desc)
        }

        private fun num(desc: String) = buildJsonObject {
            put("type", "number")
            put("description", desc)
        }

        /**
         * Keys are matched after settingsAction lowercases and trims the input.
         */
        private val settingsAliases = mapOf(
            "wifi" to Settings.ACTION_WIFI_SETTINGS,
            "bluetooth" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "apps" to Settings.ACTION_APPLICATION_SETTINGS,
            "date" to Settings.ACTION_DATE_SETTINGS,
            "notifications" to Settings.ACTION_SETTINGS,
            "default_apps" to Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            "settings" to Settings.ACTION_SETTINGS,
        )

        /**
         * Returns "" when the arguments are null, the key is absent or the value is JSON null. A
         * number or boolean is returned as its text, so numeric arguments are parsed from strings
         * later.
         */
        private fun arg(args: JsonObject?, key: String): String =
            args?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()

        /**
         * Treats blank the same as missing, so "   " fails as a required argument.
         */
        private fun req(args: JsonObject?, key: String): String =
            arg(args, key).ifBlank { throw IllegalArgumentException("$key required") }

        /** Parse question tool args into a [QuestionPrompt] without executing. */
        fun parseQuestion(argsJson: String): QuestionPrompt {
            // Uses its own Json instance because this function lives in the companion and has no
            // access to the instance field.
            val args = runCatching {
                Json { ignoreUnknownKeys = true }.parseToJsonElement(argsJson).jsonObject
            }.getOrNull()
            // A missing or non-array options value becomes an empty list, and null entries are
            // dropped.
            val options = (args?.get("options") as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                .orEmpty()
            // Falls back to the prompt "Choose one" and the options Yes and No, so the sheet
            // always has a question and at least two choices.
            return QuestionPrompt(
                header = args?.get("header")?.jsonPrimitive?.contentOrNull.orEmpty(),
                prompt = args?.get("prompt")?.jsonPrimitive?.contentOrNull.orEmpty().ifBlank { "Choose one" },
                options = options.ifEmpty { listOf("Yes", "No") },
            )
        }
    }
}
