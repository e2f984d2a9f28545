/*
 * Serves the files.* bridge methods for one installed web app: invoke looks the app up, routes the
 * method name to a handler, and every handler returns a BridgeOutcome holding JSON or an error
 * code such as not_granted, invalid_args, cancelled or unsupported. All handlers except the two
 * pickers go through withAccess, which picks one access mode per call from the app's stored
 * grants. Each handler then branches: SAF mode walks DocumentFile children from the granted tree,
 * while both filesystem modes canonicalize the path and check it against a root list rebuilt on
 * every call. The pickers start a separate activity and suspend on a deferred registered in
 * BridgePicks under a fresh request id. Move builds internal requests so it can reuse copy and
 * delete.
 */
package app.cyrania.bridge.modules

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import app.cyrania.CyraNiaApp
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgePicks
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg
import app.cyrania.data.InstalledWebApp
import app.cyrania.ui.files.MediaPickActivity
import app.cyrania.ui.files.TreePickActivity
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID

/**
 * Files bridge.
 *
 * Access resolution per [InstalledWebApp]:
 *  1. `filesTreeUri` set → SAF tree mode: the path is a relative path inside the
 *     granted tree, resolved via DocumentFile.fromTreeUri(...).findFile(...)
 *     segment by segment — never by joining the raw string into a filesystem path.
 *  2. `filesAllAccess` and [Environment.isExternalStorageManager] → filesystem
 *     mode: absolute paths, roots = storage volumes + Download + the per-app
 *     share directory.
 *  3. Otherwise → roots = Download and cacheDir/share.
 *
 * In filesystem modes every resolved path is canonicalized (File.getCanonicalFile)
 * and must sit under an allowed root, which defeats ../ traversal and symlink
 * escapes. SAF mode rejects "." and ".." segments.
 */
class FilesModule(private val context: Context) : BridgeModule {

    companion object {
        /**
         * Byte cap shared by read and write: 5 * 1024 * 1024 = 5,242,880 bytes. Read checks the
         * stored length before loading anything, and write checks the decoded payload length.
         */
        const val MAX_READ = 5L * 1024 * 1024 // 5 MB
    }

    /**
     * The app is looked up by request.webAppId before dispatch, so an unknown id gets not_granted
     * even for an unsupported method name. move/rename and openWith/share each share one handler,
     * and openWith tells its two cases apart by the method name.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        val repo = CyraNiaApp.instance.repository
        val app = repo.getApp(request.webAppId)
            ?: return BridgeOutcome.Err("not_granted", "unknown app")
        return when (request.method) {
            "files.pickTree" -> pickTree(app.id, app.filesTreeUri)
            "files.pickMedia" -> pickMedia(request)
            "files.listVolumes" -> withAccess(app) { listVolumes(it, app) }
            "files.listDir" -> withAccess(app) { listDir(it, app, request) }
            "files.stat" -> withAccess(app) { stat(it, app, request) }
            "files.read" -> withAccess(app) { read(it, app, request) }
            "files.write" -> withAccess(app) { write(it, app, request) }
            "files.copy" -> withAccess(app) { copy(it, app, request) }
            "files.move", "files.rename" -> withAccess(app) { move(it, app, request) }
            "files.delete" -> withAccess(app) { delete(it, app, request) }
            "files.openWith", "files.share" -> withAccess(app) { openWith(it, app, request) }
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    /**
     * SAF paths are relative to treeUri. ALL_FILES and DOWNLOAD both take absolute paths and
     * differ only in which roots roots() returns.
     */
    private enum class AccessMode { SAF, ALL_FILES, DOWNLOAD }

    /**
     * treeUri is set only when withAccess builds the SAF case, which is why the SAF branches
     * dereference it with !!.
     */
    private data class FileAccess(val mode: AccessMode, val treeUri: String? = null)

    /** Picks the access tier: granted SAF tree first, then all-files access,
     *  otherwise Download + share dir. */
    private fun withAccess(
        app: InstalledWebApp,
        block: (FileAccess) -> BridgeOutcome,
    ): BridgeOutcome = when {
        /**
         * A stored tree takes priority even when all-files access is also granted.
         */
        !app.filesTreeUri.isNullOrBlank() ->
            block(FileAccess(AccessMode.SAF, app.filesTreeUri))
        /**
         * isExternalStorageManager is checked again on every call, so revoking that permission in
         * system settings moves the app to DOWNLOAD on its next request without any stored change.
         */
        app.filesAllAccess && Environment.isExternalStorageManager() ->
            block(FileAccess(AccessMode.ALL_FILES))
        else -> block(FileAccess(AccessMode.DOWNLOAD))
    }

    /** Launch the folder picker and suspend until the user grants a tree or
     *  cancels. */
    private suspend fun pickTree(webAppId: String, existing: String?): BridgeOutcome {
        val requestId = UUID.randomUUID().toString()
        // The deferred is registered under requestId before the activity starts, and the same id
        // goes into the extras so the picker's result can be matched to this call.
        val deferred = BridgePicks.registerTree(requestId)
        val intent = Intent(context, TreePickActivity::class.java).apply {
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a Context
            // that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("requestId", requestId)
            putExtra("webAppId", webAppId)
            // Passes the current grant so the picker can open there. A null or blank stored value
            // sends no initial location.
            if (!existing.isNullOrBlank()) putExtra("initialUri", Uri.parse(existing))
        }
        context.startActivity(intent)
        // A null result counts as a cancel. Otherwise the uri string is returned to the caller
        // unchanged.
        val uri = deferred.await()
            ?: return BridgeOutcome.Err("cancelled", "Folder picker cancelled")
        return BridgeOutcome.Ok(buildJsonObject { put("uri", uri) })
    }

    /** Launch the media picker and suspend until a file is selected or
     *  cancelled. */
    private suspend fun pickMedia(request: BridgeRequest): BridgeOutcome {
        val requestId = UUID.randomUUID().toString()
        val deferred = BridgePicks.registerMedia(requestId)
        val mime = jsonArg(request.args, "mime") ?: "image/*"
        val intent = Intent(context, MediaPickActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("requestId", requestId)
            putExtra("mime", mime)
        }
        context.startActivity(intent)
        val result = deferred.await()
        // A result object that has no uri is treated as a cancel, the same as a null result.
        if (result?.uri == null) return BridgeOutcome.Err("cancelled", "Media picker cancelled")
        return BridgeOutcome.Ok(buildJsonObject {
            put("uri", result.uri)
            // The picker may not report a type, so the generic binary type is used as a fallback.
            put("mime", result.mime ?: "application/octet-stream")
        })
    }

    /** Per-app share directory under the cache dir. */
    private fun shareRoot(webAppId: String): File =
        File(context.cacheDir, "share/$webAppId").canonicalFile

    /** Filesystem-mode roots: storage volumes + public Download + the per-app
     *  share dir. Without all-files access, only Download + share. Canonical
     *  for symlink-aware checks. */
    private fun roots(all: Boolean, webAppId: String): List<File> {
        // Download and the share dir are always roots. They are canonicalized so the prefix test
        // in resolveFile compares real paths with a canonicalized request.
        val download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .canonicalFile
        // Created on every roots() call, so listing or writing into the share dir works from the
        // first request.
        val share = shareRoot(webAppId).also { it.mkdirs() }
        if (!all) return listOf(download, share)
        val sm = context.getSystemService(StorageManager::class.java)
        // Volumes whose directory is null, such as unmounted ones, are dropped by mapNotNull.
        val vols = sm?.storageVolumes.orEmpty().mapNotNull { it.directory?.canonicalFile }
        // Removes any root listed twice by path. The order (volumes, Download, share) is the order
        // that listVolumes and the root view of listDir report.
        return (vols + download + share).distinctBy { it.path }
    }

    /** Resolve [raw] only if its canonical path sits under an allowed root.
     *  Canonicalizing first defeats both ../ traversal and symlink escapes. */
    private fun resolveFile(all: Boolean, raw: String, webAppId: String): File {
        // Under File semantics a relative raw path resolves against the process working directory.
        // Canonical form removes ".." segments and follows symlinks before the root check.
        val file = File(raw).canonicalFile
        // Example: root /storage/emulated/0/Download accepts itself and
        // /storage/emulated/0/Download/a.txt but rejects /storage/emulated/0/Downloads/a.txt,
        // because a match must be the exact root or the root followed by a slash.
        val ok = roots(all, webAppId).any { root ->
            file.path == root.path || file.path.startsWith(root.path + "/")
        }
        // Callers wrap this in runCatching and turn the message into a not_granted error. An
        // IOException from canonicalization takes the same path.
        if (!ok) throw SecurityException("path not in allowlist")
        return file
    }

    // region SAF tree mode (path = relative path inside the granted tree)

    /** Resolve [path] segment by segment via findFile — never by joining strings
     *  into a filesystem path. Returns null if the path has a "." or ".." segment
     *  or a missing segment. */
    private fun resolveSaf(treeUri: String, path: String): DocumentFile? {
        // Null when the tree uri yields no DocumentFile. Callers report every null as a
        // not_granted or invalid-path error.
        val root = DocumentFile.fromTreeUri(context, treeUri.toUri()) ?: return null
        if (path.isBlank()) return root
        var current = root
        // Empty segments are dropped, so "a//b/" walks a and then b. Each step matches a child by
        // its display name through findFile.
        for (segment in path.split('/').filter { it.isNotBlank() }) {
            // Such a segment fails the whole lookup rather than being skipped, so "a/../b" returns
            // null.
            if (segment == "." || segment == "..") return null
            current = current.findFile(segment) ?: return null
        }
        return current
    }

    /** Resolve the parent directory of [path] and return (parentDir, baseName).
     *  The base name is NOT resolved against the parent — it may not exist yet
     *  (write/move target). Null if the path is invalid. */
    private fun resolveParentSaf(treeUri: String, path: String): Pair<DocumentFile, String>? {
        // Example: "/docs/notes/a.txt/" trims to "docs/notes/a.txt", giving base "a.txt" and
        // parent path "docs/notes". A bare "a.txt" gives parent path "", which resolves to the
        // tree root.
        val trimmed = path.trim('/')
        // A path that is empty or made only of slashes has no base name.
        if (trimmed.isEmpty()) return null
        val parts = trimmed.split('/')
        val baseName = parts.last()
        val parentPath = parts.dropLast(1).joinToString("/")
        val parent = resolveSaf(treeUri, parentPath) ?: return null
        // A parent path that resolves to a file rather than a directory rejects the whole path.
        if (!parent.isDirectory) return null
        return parent to baseName
    }

    // endregion

    private fun listVolumes(access: FileAccess, app: InstalledWebApp): BridgeOutcome {
        if (access.mode == AccessMode.SAF) {
            // withAccess always sets treeUri in SAF mode.
            val treeUri = access.treeUri!!
            val root = DocumentFile.fromTreeUri(context, treeUri.toUri())
                ?: return BridgeOutcome.Err("not_granted", "invalid tree uri")
            // One synthetic root labeled with the granted folder's name.
            return BridgeOutcome.Ok(buildJsonArray {
                add(buildJsonObject {
                    // resolveSaf treats the empty path as the tree root, so a client can pass this
                    // value straight back to listDir.
                    put("path", "")
                    // Falls back to a fixed label when the provider reports no display name.
                    put("name", root.name ?: "Folder")
                    put("uri", treeUri)
                })
            })
        }
        return BridgeOutcome.Ok(buildJsonArray {
            for (root in roots(access.mode == AccessMode.ALL_FILES, app.id)) {
                add(buildJsonObject {
                    put("path", root.path)
                    // A root with a blank name, such as "/", is labeled with its path.
                    put("name", root.name.ifBlank { root.path })
                })
            }
        })
    }

    private fun listDir(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        // A missing path argument behaves the same as an empty one.
        val path = jsonArg(request.args, "path") ?: ""
        // Empty/root path = the synthetic root view: one tile per allowed root.
        // In SAF mode the empty path resolves to the tree root below instead.
        if (path.isBlank() && access.mode != AccessMode.SAF) {
            return BridgeOutcome.Ok(buildJsonArray {
                for (root in roots(access.mode == AccessMode.ALL_FILES, app.id)) {
                    add(buildJsonObject {
                        put("name", root.name.ifBlank { root.path })
                        put("path", root.path)
                        put("isDir", true)
                        // Roots are reported as directories of size 0 without stat-ing them.
                        put("size", 0)
                    })
                }
            })
        }
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            val dir = resolveSaf(treeUri, path)
                ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
            // The path exists but is a file.
            if (!dir.isDirectory) return BridgeOutcome.Err("invalid_args", "not a directory")
            // Child paths are the requested path plus the child's name.
            val childPathPrefix =
                if (path.isBlank()) "" else path.trimEnd('/') + "/"
            // Sorted by lowercased name, so the order ignores case. Example prefix: a request of
            // "docs/" gives "docs/", and a child "a.txt" is reported as "docs/a.txt".
            val children = dir.listFiles()?.sortedBy { it.name?.lowercase() }.orEmpty()
            return BridgeOutcome.Ok(buildJsonArray {
                for (child in children) {
                    // A child with no display name cannot be given a path, so it is left out.
                    val name = child.name ?: continue
                    add(buildJsonObject {
                        put("name", name)
                        put("path", childPathPrefix + name)
                        put("isDir", child.isDirectory)
                        // Directories always report size 0.
                        put("size", if (child.isFile) child.length() else 0L)
                    })
                }
            })
        }
        // Filesystem mode: path is absolute.
        val dir = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, path, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        // The path resolved inside a root but is not an existing directory.
        if (!dir.isDirectory) return BridgeOutcome.Err("invalid_args", "not a directory")
        // Sorted by exact name, so upper case sorts before lower case, unlike SAF mode. If
        // listFiles returns null, such as for an unreadable directory, the result is an empty
        // array.
        val children = dir.listFiles()?.sortedBy { it.name }.orEmpty()
        return BridgeOutcome.Ok(buildJsonArray {
            for (child in children) {
                add(buildJsonObject {
                    put("name", child.name)
                    // Absolute, because dir is canonical, so the client can pass it back
                    // unchanged.
                    put("path", child.path)
                    put("isDir", child.isDirectory)
                    put("size", if (child.isFile) child.length() else 0L)
                })
            }
        })
    }

    private fun stat(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        val path = jsonArg(request.args, "path")
            ?: return BridgeOutcome.Err("invalid_args", "path required")
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            // A missing segment gives not_granted here, whereas filesystem mode reports exists
            // false for a missing path under a root.
            val doc = resolveSaf(treeUri, path)
                ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
            return BridgeOutcome.Ok(buildJsonObject {
                put("path", path)
                put("exists", doc.exists())
                put("isDir", doc.isDirectory)
                put("size", if (doc.isFile) doc.length() else 0L)
            })
        }
        val file = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, path, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        return BridgeOutcome.Ok(buildJsonObject {
            // Reports the canonical path, which can differ from the requested string, for example
            // after symlinks are resolved or a trailing slash is removed.
            put("path", file.path)
            put("exists", file.exists())
            put("isDir", file.isDirectory)
            put("size", if (file.isFile) file.length() else 0L)
        })
    }

    private fun read(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        val path = jsonArg(request.args, "path")
            ?: return BridgeOutcome.Err("invalid_args", "path required")
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            val doc = resolveSaf(treeUri, path)
                ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
            if (!doc.isFile) return BridgeOutcome.Err("invalid_args", "not a file")
            // The size comes from the document's stored length, so an oversized file is rejected
            // before any stream is opened.
            if (doc.length() > MAX_READ) {
                return BridgeOutcome.Err("invalid_args", "file larger than 5MB")
            }
            // A null stream from the resolver is reported as an unreadable file.
            val bytes = context.contentResolver.openInputStream(doc.uri)?.use { it.readBytes() }
                ?: return BridgeOutcome.Err("invalid_args", "could not read file")
            // NO_WRAP produces one unbroken string. At the cap, 5,242,880 bytes encode to
            // 6,990,508 characters.
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            return BridgeOutcome.Ok(buildJsonObject {
                put("base64", b64)
                // The MIME type is guessed from the name's extension, not from the content.
                put("mime", mimeOf(doc.name ?: "file"))
            })
        }
        val file = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, path, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        if (!file.isFile) return BridgeOutcome.Err("invalid_args", "not a file")
        if (file.length() > MAX_READ) {
            return BridgeOutcome.Err("invalid_args", "file larger than 5MB")
        }
        // The whole file is held in memory. The earlier length check bounds it to MAX_READ.
        val bytes = file.readBytes()
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return BridgeOutcome.Ok(buildJsonObject {
            put("base64", b64)
            put("mime", mimeOf(file.name))
        })
    }

    private fun write(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        val path = jsonArg(request.args, "path")
            ?: return BridgeOutcome.Err("invalid_args", "path required")
        val b64 = jsonArg(request.args, "base64")
            ?: return BridgeOutcome.Err("invalid_args", "base64 required")
        // Base64.DEFAULT decoding accepts line breaks. Malformed input throws
        // IllegalArgumentException, which this method does not catch.
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // The limit applies to the decoded bytes, not to the length of the base64 text.
        if (bytes.size > MAX_READ) {
            return BridgeOutcome.Err("invalid_args", "file larger than 5MB")
        }
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            val (parent, name) = resolveParentSaf(treeUri, path)
                ?: return BridgeOutcome.Err("invalid_args", "invalid path")
            // Reusing an existing child with the same name overwrites it in place rather than
            // creating a second document.
            val existing = parent.findFile(name)
            val target = existing
                ?: parent.createFile(mimeOf(name), name)
                ?: return BridgeOutcome.Err("invalid_args", "could not create file")
            // Mode "wt" truncates the target, so shorter content leaves none of the old bytes
            // behind.
            val out = context.contentResolver.openOutputStream(target.uri, "wt")
                ?: return BridgeOutcome.Err("invalid_args", "could not write file")
            out.use { it.write(bytes) }
            return BridgeOutcome.Ok()
        }
        val file = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, path, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        // Parent directories are created only after resolveFile has placed the target under a
        // root. writeBytes replaces any existing content.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return BridgeOutcome.Ok()
    }

    private fun copy(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        val from = jsonArg(request.args, "from")
            ?: return BridgeOutcome.Err("invalid_args", "from required")
        val to = jsonArg(request.args, "to")
            ?: return BridgeOutcome.Err("invalid_args", "to required")
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            // The source is not checked to be a file.
            val src = resolveSaf(treeUri, from)
                ?: return BridgeOutcome.Err("not_granted", "from not in granted tree")
            val (parent, newName) = resolveParentSaf(treeUri, to)
                ?: return BridgeOutcome.Err("invalid_args", "invalid to path")
            // Unlike write, copy does not look for an existing child with this name. It always
            // asks the provider to create a new document.
            val dst = parent.createFile(mimeOf(newName), newName)
                ?: return BridgeOutcome.Err("invalid_args", "could not create destination")
            // If either stream fails to open, the chain yields null and the copy is reported as
            // failed.
            context.contentResolver.openInputStream(src.uri)?.use { input ->
                context.contentResolver.openOutputStream(dst.uri)?.use { out -> input.copyTo(out) }
            } ?: return BridgeOutcome.Err("invalid_args", "copy failed")
            return BridgeOutcome.Ok()
        }
        val src = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, from, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        val dst = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, to, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        // Kotlin copyTo creates missing parent directories of dst and, with overwrite = true,
        // replaces an existing file.
        src.copyTo(dst, overwrite = true)
        return BridgeOutcome.Ok()
    }

    private fun move(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        // Also accepts "path", so a rename can use the same argument name as the other methods.
        val from = jsonArg(request.args, "from") ?: jsonArg(request.args, "path")
            ?: return BridgeOutcome.Err("invalid_args", "from required")
        val to = jsonArg(request.args, "to") ?: jsonArg(request.args, "newName")?.let {
            // rename: newName is placed in the same directory as the source.
            val parentPath = from.substringBeforeLast('/', "")
            // Example: from "docs/a.txt" with newName "b.txt" becomes "docs/b.txt"; from "a.txt"
            // becomes just "b.txt".
            if (parentPath.isEmpty()) it else "$parentPath/$it"
        } ?: return BridgeOutcome.Err("invalid_args", "to required")
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            val src = resolveSaf(treeUri, from)
                ?: return BridgeOutcome.Err("not_granted", "from not in granted tree")
            val (parent, newName) = resolveParentSaf(treeUri, to)
                ?: return BridgeOutcome.Err("invalid_args", "invalid to path")
            // Rename in place when the parent matches; otherwise copy+delete.
            val sameParent = src.parentFile?.uri == parent.uri
            // An in-place rename is tried only when the parent URIs match. If renameTo returns
            // false, the code falls through to copy and delete.
            if (sameParent && src.renameTo(newName)) return BridgeOutcome.Ok()
            // The copy gets the resolved from/to, since a rename arrives as path/newName.
            val copyResult = copy(access, app, BridgeRequest(app.id, app.origin, "files.copy",
                buildJsonObject { put("from", from); put("to", to) }))
            // The source is deleted only after an Ok copy, and the delete outcome becomes the move
            // result.
            return when (copyResult) {
                is BridgeOutcome.Ok -> {
                    delete(access, app, BridgeRequest(app.id, app.origin, "files.delete",
                        buildJsonObject { put("path", from) }))
                }
                else -> copyResult
            }
        }
        val src = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, from, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        val dst = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, to, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        // File.renameTo signals failure by returning false rather than throwing, for example when
        // moving across filesystems.
        if (!src.renameTo(dst)) return BridgeOutcome.Err("invalid_args", "move failed")
        return BridgeOutcome.Ok()
    }

    private fun delete(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        val path = jsonArg(request.args, "path")
            ?: return BridgeOutcome.Err("invalid_args", "path required")
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            val doc = resolveSaf(treeUri, path)
                ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
            // DocumentFile.delete reports failure as false, which becomes invalid_args.
            if (!doc.delete()) return BridgeOutcome.Err("invalid_args", "delete failed")
            return BridgeOutcome.Ok()
        }
        val file = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, path, app.id) }
            .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
        // deleteRecursively removes a directory together with its contents. Ok is returned
        // whatever it reports.
        file.deleteRecursively()
        return BridgeOutcome.Ok()
    }

    private fun openWith(access: FileAccess, app: InstalledWebApp, request: BridgeRequest): BridgeOutcome {
        val path = jsonArg(request.args, "path")
            ?: return BridgeOutcome.Err("invalid_args", "path required")
        // share puts the uri in EXTRA_STREAM with ACTION_SEND. openWith sets it as the data of
        // ACTION_VIEW.
        val send = request.method == "files.share"
        val mime: String
        val uri: Uri
        val name: String?
        if (access.mode == AccessMode.SAF) {
            val treeUri = access.treeUri!!
            val doc = resolveSaf(treeUri, path)
                ?: return BridgeOutcome.Err("not_granted", "path not in granted tree")
            name = doc.name
            mime = mimeOf(name ?: "file")
            // SAF document URIs are handed over directly; no FileProvider needed.
            uri = doc.uri
        } else {
            val file = runCatching { resolveFile(access.mode == AccessMode.ALL_FILES, path, app.id) }
                .getOrElse { return BridgeOutcome.Err("not_granted", it.message ?: "path") }
            name = file.name
            mime = mimeOf(name)
            // The authority packageName + ".files" must match a FileProvider declared in the
            // manifest whose configured paths cover the file. Otherwise getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        }
        val intent = Intent(if (send) Intent.ACTION_SEND else Intent.ACTION_VIEW).apply {
            if (send) {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                setDataAndType(uri, mime)
            }
            // The read grant lets the receiving app open the uri without storage access of its
            // own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser title is the file name, which can be null in SAF mode. The new-task flag is
        // set on the chooser because the chooser is the intent actually started.
        context.startActivity(Intent.createChooser(intent, name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return BridgeOutcome.Ok()
    }

    private fun mimeOf(name: String): String {
        // Example: "Photo.JPG" gives "jpg". A name with no dot, such as "README", gives an empty
        // extension.
        val ext = name.substringAfterLast('.', "").lowercase()
        // Falls back to the generic binary type when the extension has no known mapping.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: "application/octet-stream"
    }
}
