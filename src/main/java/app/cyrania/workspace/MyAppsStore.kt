/*
 * Manages a folder of small web apps in shared Documents storage and file operations inside
 * whichever folder is currently active. Each project is a slug-named directory holding a
 * manifest.json, and a slug counts as a project only while that manifest exists. The open slug is
 * kept in a file under filesDir and published through a StateFlow, which create, open, close and
 * deleteProject keep in step. Every file operation passes through resolve, so paths are taken
 * relative to the open project or, when none is open, to Downloads. The companion validates slugs
 * and derives the local https origin and ids for each app.
 */
package app.cyrania.workspace

import android.content.Context
import android.os.Environment

import app.cyrania.catalog.Capability
import app.cyrania.registry.WebAppManifest

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Paths
import java.util.regex.Pattern

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * On-device storage for "My Apps", backed by shared public storage.
 *
 * Layout: `<Documents>/myapps/<slug>/` — `manifest.json`, `index.html`, and assets.
 *
 * Security: every path is resolved against the active root and rejected if it escapes it
 * (no `..`).
 */
class MyAppsStore(private val context: Context) {
    /**
     * ignoreUnknownKeys lets manifests carry fields that WebAppManifest does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** `Documents/myapps` in shared storage. */
    fun root(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "myapps").canonicalFile

    /**
     * requireSlug allows only lowercase letters, digits and hyphens, so a slug cannot add path
     * separators or dots to the path.
     */
    fun projectDir(slug: String): File = File(root(), requireSlug(slug)).canonicalFile

    /** The open project, persisted in `filesDir`. */
    private val currentFile = File(context.filesDir, "config/myapp.current")
    /**
     * Runs during construction and reads currentFile, so currentFile must stay declared above this
     * property or it will still be null here.
     */
    private val _currentSlug = MutableStateFlow(readCurrent())
    val currentSlug: StateFlow<String?> = _currentSlug.asStateFlow()

    /**
     * Null when nothing is open; the stored slug has already passed the slug check in open or
     * readCurrent.
     */
    fun currentProjectDir(): File? = _currentSlug.value?.let(::projectDir)

    /**
     * Where the file operations below work: the open project, otherwise the shared
     * `Downloads` directory.
     */
    fun activeRoot(): File =
        currentProjectDir() ?: Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS,
        ).canonicalFile

    /**
     * An invalid slug makes projectDir throw, and runCatching turns that into false.
     */
    fun hasProject(slug: String): Boolean =
        runCatching { File(projectDir(slug), "manifest.json").isFile }.getOrDefault(false)

    /** Display name of the open project, falling back to its slug. */
    fun currentName(): String? {
        val slug = _currentSlug.value ?: return null
        // Any manifest failure, such as missing file, bad JSON, no name or an unknown capability,
        // falls back to showing the slug.
        return runCatching { readManifest(slug).name }.getOrNull() ?: slug
    }

    /**
     * Directories whose names fail the slug pattern or lack a manifest are skipped, and the result
     * is sorted by slug.
     */
    fun listProjects(): List<ProjectInfo> {
        val r = root()
        if (!r.isDirectory) return emptyList()
        return r.listFiles()
            ?.filter { it.isDirectory && SLUG.matches(it.name) && File(it, "manifest.json").isFile }
            ?.map { dir ->
                val slug = dir.name
                ProjectInfo(
                    slug = slug,
                    name = runCatching { readManifest(slug).name }.getOrNull() ?: slug,
                    dir = dir,
                )
            }
            ?.sortedBy { it.slug }
            .orEmpty()
    }

    /** Create a new Hello-World project, open it and return its info. */
    fun create(slug: String): ProjectInfo {
        val s = requireSlug(slug)
        val dir = projectDir(s)
        if (dir.exists()) throw IllegalArgumentException("app $s already exists")
        // mkdirs returns false if it cannot create the folder, typically because storage
        // permission is missing.
        check(dir.mkdirs()) { "could not create ${dir.path} (grant all-files access?)" }
        // Putting the slug straight into JSON and HTML works because its characters never need
        // escaping there.
        File(dir, "manifest.json").writeText(
            """
            {
              "name": "$s",
              "start_url": "./",
              "requiredCapabilities": ["storage"]
            }
            """.trimIndent() + "\n",
        )
        File(dir, "index.html").writeText(
            """
            <!DOCTYPE html>
            <html lang="en">
            <head>
              <meta charset="utf-8" />
              <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover" />
              <title>$s</title>
            </head>
            <body>
              <h1>$s</h1>
              <p>Edit this app from the launcher agent.</p>
            </body>
            </html>
            """.trimIndent() + "\n",
        )
        // The manifest was just written, so open's manifest check passes and the new project
        // becomes current.
        open(s)
        // The manifest name is the slug, so the slug serves as both slug and name.
        return ProjectInfo(s, s, dir)
    }

    /** Make [slug] the open project and persist that choice. */
    fun open(slug: String) {
        val s = requireSlug(slug)
        val dir = projectDir(s)
        if (!File(dir, "manifest.json").isFile) throw IllegalArgumentException("unknown app $s")
        // The choice is written to disk before the flow changes, so a failed write leaves the
        // state unchanged.
        currentFile.parentFile?.mkdirs()
        currentFile.writeText(s)
        _currentSlug.value = s
    }

    /** Close the open project. */
    fun close() {
        if (currentFile.exists()) currentFile.delete()
        _currentSlug.value = null
    }

    /** Delete an app's whole folder — the inverse of [create]. Refuses an unknown slug;
     *  closes the app first if it's the open one. */
    fun deleteProject(slug: String) {
        val s = requireSlug(slug)
        val dir = projectDir(s)
        if (!dir.exists()) throw IllegalArgumentException("unknown app $s")
        // Closes first so the current slug never points at a folder that is being removed.
        if (_currentSlug.value == s) close()
        // deleteRecursively returns false after a partial failure, and some files may already be
        // gone by then.
        check(dir.deleteRecursively()) { "could not delete ${dir.path}" }
    }

    /** Read the slice of `manifest.json` the runtime needs. Without `requiredCapabilities`
     * the app requires storage only. */
    fun readManifest(slug: String): ParsedManifest {
        val f = File(projectDir(slug), "manifest.json")
        if (!f.isFile) throw IllegalArgumentException("missing manifest.json")
        val m = json.decodeFromString(WebAppManifest.serializer(), f.readText())
        val name = m.name ?: m.short_name ?: throw IllegalArgumentException("manifest.json is missing name")
        // An empty capability list is treated as storage only.
        val capStrings = m.requiredCapabilities.ifEmpty { listOf(Capability.STORAGE.id) }
        // parseManifestList returns a Result, and getOrThrow rethrows its failure to the caller.
        val required = Capability.parseManifestList(capStrings).getOrThrow()
        return ParsedManifest(
            name,
            m.start_url ?: "./",
            required,
        )
    }

    /** Resolve [relative] against the active root, rejecting any path that escapes it. */
    fun resolve(relative: String): File {
        val r = activeRoot()
        val clean = relative.trim()
        // Rejects any ".." substring, including names such as "a..b", not only parent steps.
        require(!clean.contains("..")) { "invalid path" }
        // Blank or "." resolves to the root itself; canonicalFile follows symlinks, so the prefix
        // check below sees the real location.
        val target = File(r, if (clean == "." || clean.isEmpty()) "" else clean).canonicalFile
        require(target.path.startsWith(r.path)) { "path escapes workspace" }
        return target
    }

    /** Newline-separated names in a directory (blank = workspace root). */
    fun list(relative: String): String {
        // A blank argument lists the active root.
        val dir = resolve(relative.ifBlank { "." })
        require(dir.isDirectory) { "not a directory" }
        // listFiles returns null on an I/O error, which gives an empty string.
        return dir.listFiles()?.map { it.name }?.sorted()?.joinToString("\n") ?: ""
    }

    fun read(relative: String): String {
        val f = resolve(relative)
        require(f.isFile) { "not a file" }
        // The size is checked before reading; MAX_BYTES is 524288 bytes (512 KiB).
        require(f.length() <= MAX_BYTES) { "file too large" }
        return f.readText()
    }

    fun write(relative: String, content: String) {
        val f = resolve(relative)
        // Missing parent directories are created, and an existing file is overwritten.
        f.parentFile?.mkdirs()
        f.writeText(content)
    }

    /** Replace the unique occurrence of [old] with [new] in a file. */
    fun edit(relative: String, old: String, new: String) {
        require(old.isNotEmpty()) { "old_string required" }
        val f = resolve(relative)
        require(f.isFile) { "not a file" }
        val content = f.readText()
        val first = content.indexOf(old)
        require(first >= 0) {
            "old_string not found in $relative (${content.length}B). " +
                "Copy the snippet from files.read/grep exactly; shorter unique blocks work better."
        }
        // The second search starts after the first match, so overlapping hits are not counted:
        // "aa" in "aaa" matches at 0, then searching from 2 finds nothing, and the edit goes
        // ahead.
        val second = content.indexOf(old, first + old.length)
        require(second < 0) {
            "old_string matches more than once in $relative. " +
                "Add surrounding lines so it matches once."
        }
        // replaceFirst with String arguments matches literally and replaces the occurrence found
        // at index first.
        f.writeText(content.replaceFirst(old, new))
    }

    fun delete(relative: String) {
        val f = resolve(relative)
        val r = activeRoot()
        // Comparing the canonical path with the root stops "" or "." from deleting the active
        // root.
        require(f.canonicalFile != r) { "cannot delete workspace root" }
        if (!f.exists()) throw IllegalArgumentException("not found")
        if (f.isDirectory) {
            val children = f.listFiles()
            // Only empty directories are removed; nothing here deletes recursively.
            require(children.isNullOrEmpty()) { "directory not empty" }
            check(f.delete()) { "delete failed" }
        } else {
            check(f.delete()) { "delete failed" }
        }
    }

    /** Matching lines as `relative/path:lineNo:line`, newline-separated. */
    fun grep(pattern: String, glob: String?): String {
        // A malformed pattern is reported as IllegalArgumentException rather than
        // PatternSyntaxException.
        val re = runCatching { Pattern.compile(pattern) }
            .getOrElse { throw IllegalArgumentException("invalid regex") }
        val root = activeRoot()
        val out = StringBuilder()
        walk(root, glob) { rel, file ->
            if (!file.isFile || file.length() > MAX_BYTES) return@walk
            val lines = runCatching { file.readText().lineSequence() }.getOrNull() ?: return@walk
            lines.forEachIndexed { i, line ->
                if (re.matcher(line).find()) {
                    if (out.isNotEmpty()) out.append('\n')
                    // Line numbers start at 1, and each line is cut to 400 characters.
                    out.append(rel).append(':').append(i + 1).append(':').append(line.take(400))
                }
            }
        }
        return out.toString()
    }

    /** Workspace-relative paths matching a glob, newline-separated. */
    fun glob(pattern: String): String {
        val matches = ArrayList<String>()
        // Directories are walked but only files are listed.
        walk(activeRoot(), pattern) { rel, file -> if (file.isFile) matches.add(rel) }
        return matches.sorted().joinToString("\n")
    }

    private fun walk(root: File, glob: String?, each: (String, File) -> Unit) {
        // A null glob means every entry matches.
        val matcher = glob?.let { FileSystems.getDefault().getPathMatcher("glob:$it") }
        root.walkTopDown().forEach { file ->
            val rel = file.relativeTo(root).path.replace('\\', '/')
            // Skips the root entry, whose relative path is empty.
            if (rel == "." || rel.isEmpty()) return@forEach
            // Both the native relative path and the slash form are tried against the glob.
            if (matcher == null ||
                matcher.matches(file.relativeTo(root).toPath()) ||
                matcher.matches(Paths.get(rel))
            ) {
                each(rel, file)
            }
        }
    }

    private fun readCurrent(): String? {
        if (!currentFile.isFile) return null
        val s = currentFile.readText().trim()
        // A stale or malformed stored slug makes the app start with no project open.
        return s.takeIf { it.matches(SLUG) && File(projectDir(it), "manifest.json").isFile }
    }

    companion object {
        /**
         * webAppId prefixes this, giving for example "myapp:notes".
         */
        const val ID_PREFIX = "myapp:"

        /** Host suffix for My Apps's secure local origins. */
        const val HOST_SUFFIX = ".myapps.local"

        /**
         * Upper size limit in bytes for read and grep.
         */
        const val MAX_BYTES = 524288
        private val SLUG = Regex("[a-z0-9-]{1,40}")

        /**
         * Trims and lowercases before checking, so " My-App " becomes "my-app".
         */
        fun requireSlug(raw: String): String {
            val s = raw.trim().lowercase()
            require(s.matches(SLUG)) { "slug must be 1-40 chars [a-z0-9-]" }
            return s
        }

        fun webAppId(slug: String) = ID_PREFIX + requireSlug(slug)

        /** A slug's secure origin. */
        fun origin(slug: String) = "https://${requireSlug(slug)}$HOST_SUFFIX"

        fun startUrl(slug: String) = "${origin(slug)}/"

        fun manifestUrl(slug: String) = "${origin(slug)}/manifest.json"

        /** The slug behind a My Apps host, or null if [host] isn't one of ours. */
        fun slugFromHost(host: String?): String? {
            // Lowercasing makes "Notes.MYAPPS.local" give "notes".
            val h = host?.lowercase() ?: return null
            if (!h.endsWith(HOST_SUFFIX)) return null
            // A host such as "a.b.myapps.local" leaves "a.b", which fails the slug pattern and
            // gives null.
            return h.removeSuffix(HOST_SUFFIX).takeIf { it.matches(SLUG) }
        }
    }
}
