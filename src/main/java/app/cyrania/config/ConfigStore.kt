package app.cyrania.config

import android.content.Context
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the live config and owns the on-disk config directory.
 *
 * On first run the bundled assets/config tree is copied to
 * filesDir/config — that tree IS the runtime source of truth afterwards.
 * A FileObserver re-parses on change so a write becomes a live
 * restyle with no restart.
 *
 * Layout: <files>/config/{colors,shell,home,agent}.toml,
 *         <files>/config/theme.name, <files>/config/themes/<name>/colors.toml.
 */
class ConfigStore(private val context: Context) {
    private val _config = MutableStateFlow(defaults())
    val config: StateFlow<FreedomConfig> = _config.asStateFlow()

    private val main = Handler(Looper.getMainLooper())
    private var observer: FileObserver? = null

    val root: File get() = File(context.filesDir, "config")

    /** Call once on activity create: install assets if needed, parse,
     *  and start watching for edits. */
    fun start() {
        ensureUserTree()
        reload()
        watch()
    }

    fun reload() {
        val next = load()
        if (Looper.myLooper() == Looper.getMainLooper()) _config.value = next else main.post { _config.value = next }
    }

    /** All editable files under the config root (relative paths). */
    fun listFiles(): List<String> {
        ensureUserTree()
        return root.walkTopDown()
            .filter { it.isFile && it.extension == "toml" }
            .map { it.relativeTo(root).path }
            .sorted()
            .toList()
    }

    fun read(relative: String): String = resolve(relative).let {
        require(it.isFile) { "missing config file: $relative" }
        it.readText()
    }

    fun write(relative: String, content: String) {
        val file = resolve(relative)
        file.parentFile?.mkdirs()
        file.writeText(content)
        // Reparse even if the FileObserver already fired.
        reload()
    }

    /** Back up the current tree, then reset either the whole user config
     *  (relative == null) or a single file to the bundled defaults. */
    fun reset(relative: String? = null) {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        val backup = File(context.filesDir, "config.bak.$stamp")
        if (root.exists()) root.copyRecursively(backup, overwrite = true)
        if (relative == null) {
            root.deleteRecursively()
            copyAssets("config", root)
            File(root, "theme.name").writeText("tokyo-night")
        } else {
            val dest = resolve(relative)
            val asset = "config/" + relative
            val bytes = try {
                context.assets.open(asset).use { it.readBytes() }
            } catch (e: Throwable) { throw IllegalArgumentException("no default for $relative") }
            dest.parentFile?.mkdirs()
            dest.writeBytes(bytes)
        }
        watch()
        reload()
    }

    /** Theme presets (from assets/config/themes + any user-added). */
    fun themes(): List<String> {
        val names = linkedSetOf<String>()
        File(root, "themes").listFiles()?.forEach { if (it.isDirectory) names.add(it.name) }
        try {
            context.assets.list("config/themes")?.forEach { names.add(it) }
        } catch (_: Throwable) {}
        return names.sorted()
    }

    /** Switch to a theme preset: its colors.toml becomes the live
     *  palette and theme.name updates (remembered across restarts). */
    fun setTheme(name: String) {
        val col = File(root, "themes/$name/colors.toml")
        val text = if (col.isFile) col.readText() else {
            try { context.assets.open("config/themes/$name/colors.toml").use { it.reader().readText() } }
            catch (e: Throwable) { throw IllegalArgumentException("unknown theme: $name") }
        }
        write("colors.toml", text)
        File(root, "theme.name").writeText(name)
        reload()
    }

    /** Resolve a relative path to a file, rejecting escapes. */
    fun resolve(relative: String): File {
        val clean = relative.trim()
        require(clean.isNotEmpty() && !clean.contains("..") && !File(clean).isAbsolute) { "invalid path" }
        require(clean.endsWith(".toml") || clean == "theme.name") { "only .toml (or theme.name) allowed" }
        val file = File(root, clean).canonicalFile
        require(file.path.startsWith(root.canonicalFile.path)) { "path escapes config root" }
        return file
    }

    private fun load(): FreedomConfig {
        ensureUserTree()
        val colors = parseColors(readMap("colors.toml"))
        val shell = parseShell(readMap("shell.toml"))
        val home = parseHome(readMap("home.toml"))
        val agent = parseAgent(readMap("agent.toml"))
        val theme = File(root, "theme.name")
        val currentTheme = theme.takeIf { it.isFile }?.readText()?.trim().orEmpty().ifBlank { "tokyo-night" }
        return FreedomConfig(colors, shell, home, agent, currentTheme)
    }

    private fun readMap(relative: String): Map<String, String> {
        val file = File(root, relative)
        return if (file.isFile) Toml.parse(file.readText()) else emptyMap()
    }

    /** First run: copy the bundled tree into filesDir/config. An
     *  existing tree is left untouched. */
    private fun ensureUserTree() {
        if (root.exists()) return
        copyAssets("config", root)
        // New install: start on the default preset.
        File(root, "theme.name").writeText("tokyo-night")
    }

    private fun copyAssets(assetDir: String, dest: File) {
        dest.mkdirs()
        context.assets.list(assetDir)?.forEach { name ->
            val sub = "$assetDir/$name"
            val children = context.assets.list(sub)
            if (children.isNullOrEmpty()) {
                FileOutputStream(File(dest, name)).use { out ->
                    context.assets.open(sub).use { it.copyTo(out) }
                }
            } else {
                copyAssets(sub, File(dest, name))
            }
        }
    }

    private fun watch() {
        observer?.stopWatching()
        @Suppress("DEPRECATION")
        observer = object : FileObserver(
            root,
            MODIFY or CLOSE_WRITE or MOVED_FROM or MOVED_TO or CREATE or DELETE,
        ) {
            override fun onEvent(event: Int, path: String?) {
                // Skip IN_IGNORED (0x8000) notifications.
                if (event and 0x8000 == 0) reload()
            }
        }.also { it.startWatching() }
    }

    companion object {
        /** Built-in fallbacks for keys missing from the files. */
        fun defaults() = FreedomConfig(
            parseColors(emptyMap()),
            parseShell(emptyMap()),
            parseHome(emptyMap()),
            parseAgent(emptyMap()),
            "tokyo-night",
        )
    }
}
