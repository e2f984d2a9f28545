package app.cyrania.data

import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import app.cyrania.CyraNiaApp
import app.cyrania.alarms.AlarmScheduler
import app.cyrania.bridge.BridgeService
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.webview.OriginHttpCache
import app.cyrania.workspace.MyAppsStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private val capsJson = Json { ignoreUnknownKeys = true }

fun WebAppEntity.declaredCapabilities(): List<Capability> {
    // Malformed JSON, a non-array or a non-primitive element yields an empty list instead of
    // throwing.
    val ids = runCatching {
        capsJson.parseToJsonElement(requiredCapabilitiesJson).jsonArray
            .map { it.jsonPrimitive.content }
    }.getOrDefault(emptyList())
    return ids.mapNotNull { id -> Capability.fromId(id) }
}

/** "scheme://authority" of a URL, or "" when either part is missing. */
fun originOf(url: String): String {
    val uri = Uri.parse(url)
    val scheme = uri.scheme ?: return ""
    val authority = uri.authority ?: return ""
    return "$scheme://$authority"
}

/**
 * Canonical site-identity key of [url]:
 * `scheme://host` lowercased, with the port appended ONLY when explicit and
 * non-default (443 for https, 80 for http). A port on an unrecognised scheme
 * is treated as non-default (kept). Pure (android.net.Uri only).
 */
fun canonicalOrigin(url: String): String {
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase() ?: return originOf(url).lowercase()
    val authority = uri.host ?: return originOf(url).lowercase()
    val host = authority.lowercase()
    val port = uri.port // -1 when absent
    val keepPort = port > 0 &&
        !((scheme == "https" && port == 443) || (scheme == "http" && port == 80))
    return if (keepPort) "$scheme://$host:$port" else "$scheme://$host"
}

/**
 * True iff the canonical origins of both URLs are equal.
 */
fun originMatches(promptOrigin: String, installedOrigin: String): Boolean =
    canonicalOrigin(promptOrigin) == canonicalOrigin(installedOrigin)

class AppRepository(private val db: AppDatabase) {
    // ── Web apps ─────────────────────────────────────────────────────────
    fun observeApps(): Flow<List<WebAppEntity>> = db.webApps().observeAll()
    fun observeGrants(): Flow<List<GrantEntity>> = db.grants().observeAll()
    fun observeLog(): Flow<List<UsageLogEntity>> = db.usageLog().observeRecent()
    /**
     * Shows as many rows as upsertRecent keeps, [RecentLaunchEntity.KEEP].
     */
    fun observeRecents(): Flow<List<RecentLaunchEntity>> = db.recentLaunches().observe(RecentLaunchEntity.KEEP)

    suspend fun allApps(): List<InstalledWebApp> = db.webApps().all().map { it.toModel() }

    suspend fun getApp(id: String): InstalledWebApp? = db.webApps().get(id)?.toModel()

    suspend fun byOrigin(origin: String): InstalledWebApp? =
        db.webApps().byOrigin(origin)?.toModel()
            ?: run {
                // Fallback when the stored origin string does not match exactly. Both sides are
                // compared after canonicalOrigin, which scans every app.
                val want = canonicalOrigin(origin)
                // An origin that canonicalizes to empty never matches. Without this check it would
                // match any app whose origin also canonicalizes to empty.
                if (want.isEmpty()) return null
                allApps().firstOrNull { canonicalOrigin(it.origin) == want }
            }

    /**
     * Installs a web app under a fresh id and writes the given grants for it.
     * Grant rows are upserted, so each level in [grants] replaces any row
     * already stored for the same (webAppId, capability) pair.
     */
    suspend fun install(
        name: String,
        startUrl: String,
        origin: String,
        manifestUrl: String,
        capabilities: List<Capability>,
        grants: Map<Capability, GrantLevel>,
        filesAllAccess: Boolean,
        confirmBiometric: Boolean = false,
    ): InstalledWebApp {
        // A fresh random id on every call, so installing the same origin twice gives two separate
        // rows with separate grants.
        val id = UUID.randomUUID().toString()
        // Stored as a JSON array string of capability ids. declaredCapabilities reads this column
        // back when mapping to the model.
        val caps = JsonArray(capabilities.map { JsonPrimitive(it.id) }).toString()
        val app = WebAppEntity(
            id = id,
            name = name,
            startUrl = startUrl,
            origin = origin,
            manifestUrl = manifestUrl,
            requiredCapabilitiesJson = caps,
            filesAllAccess = filesAllAccess,
            confirmBiometric = confirmBiometric,
        )
        db.webApps().upsert(app)

        // Grants go in after the app row exists, since they are keyed on its id. Granting SMS,
        // Telephony or Mail here denies it on every other app.
        writeGrants(id, grants)

        return app.toModel()
    }

    /**
     * Ensure the [InstalledWebApp] row for a workspace app exists.
     *
     * Workspace apps get an id from [MyAppsStore.webAppId]; grants are keyed
     * on that id, so a `web_apps` row has to exist for it.
     *
     * The row is upserted on every call so capability changes in the app's
     * manifest take effect on next open.
     */
    suspend fun ensureWorkspaceApp(slug: String): InstalledWebApp {
        val ctx = CyraNiaApp.instance
        val parsed = ctx.myApps.readManifest(slug)
        val id = MyAppsStore.webAppId(slug)
        val origin = MyAppsStore.origin(slug)
        // A row for the same slug may already exist under another id. Reuse
        // that row instead of minting a new one, so grants stay on a single
        // identity; if none exists, fall back to the workspace id.
        val existing = db.webApps().get(id) ?: db.webApps().bySlug(slug)
        val appId = existing?.id ?: id
        val entity = WebAppEntity(
            id = appId,
            name = parsed.name,
            startUrl = MyAppsStore.startUrl(slug),
            origin = origin,
            manifestUrl = MyAppsStore.manifestUrl(slug),
            requiredCapabilitiesJson = JsonArray(parsed.capabilities.map { JsonPrimitive(it.id) }).toString(),
            // Preserve any per-row state from the existing row.
            filesAllAccess = existing?.filesAllAccess ?: false,
            filesTreeUri = existing?.filesTreeUri,
            confirmBiometric = existing?.confirmBiometric ?: false,
            workspaceSlug = slug,
            pinned = existing?.pinned ?: false,
            lastOpenedAt = existing?.lastOpenedAt,
        )
        // Name, URLs and capabilities are rewritten from the manifest on every call. Only the
        // per-row state copied above survives.
        db.webApps().upsert(entity)
        return entity.toModel()
    }

    /**
     * Apply, in one shot, the consent the user just approved for a workspace app.
     *
     * - Inserts/refreshes the workspace web_apps row.
     * - For every shown capability: if the user CHECKED it, store its default
     *   grant. If the user UNCHECKED it, write DENIED.
     * - If FILES was shown, set `filesAllAccess` per the user's choice.
     *
     * Returns the resulting [InstalledWebApp].
     */
    suspend fun applyWorkspaceConsent(
        slug: String,
        shown: List<Capability>,
        selected: List<Capability>,
        filesAll: Boolean,
    ): InstalledWebApp {
        val app = ensureWorkspaceApp(slug)
        val selectedSet = selected.toSet()
        // Capabilities not in shown are left out of the map, so their existing grant rows are not
        // touched.
        val grants = shown.associateWith { cap ->
            if (cap in selectedSet) cap.defaultGrant else GrantLevel.DENIED
        }
        // writeGrants applies invariants (SMS / Telephony / Mail single-holder
        // swap) and the BLUETOOTH-deny release hook in one place.
        writeGrants(app.id, grants)
        // filesAllAccess is only written when FILES was shown. Otherwise its stored value is kept.
        if (Capability.FILES in shown) {
            // Only honor `filesAll` if FILES is also selected.
            setFilesAllAccess(app.id, filesAll && Capability.FILES in selectedSet)
        }
        // Re-read because setFilesAllAccess may have changed the row. Fall back to the pre-consent
        // model if the row is gone.
        return getApp(app.id) ?: app
    }

    /**
     * Capabilities from [manifest] that have NO row in `grant` yet. Empty list ⇒
     * the manifest declares nothing the user hasn't reviewed (so no
     * re-consent is needed).
     */
    suspend fun ungrantedCapabilities(
        webAppId: String,
        manifest: List<Capability>,
    ): List<Capability> {
        // A DENIED row still counts as reviewed, so a capability the user unchecked at consent is
        // not offered again.
        val have = db.grants().forApp(webAppId).map { it.capability }.toSet()
        return manifest.filter { it.id !in have }
    }

    /** Capabilities currently granted (any level except DENIED) for an app. */
    suspend fun grantedCapabilities(webAppId: String): List<Capability> =
        db.grants().forApp(webAppId).mapNotNull { g ->
            if (g.level == GrantLevel.DENIED.name) null else Capability.fromId(g.capability)
        }

    /**
     * Persist a set of grants for an app. Each entry is upserted, replacing
     * any existing row for the same capability.
     */
    private suspend fun writeGrants(webAppId: String, grants: Map<Capability, GrantLevel>) {
        // The other holders are denied before this app's row is upserted. The replace* helpers
        // skip newHolderId, so the app's own row is never denied by its own grant.
        for ((cap, level) in grants) {
            // Enforce the single-holder invariant BEFORE granting (SMS /
            // Telephony / Mail), so only one app holds each of them.
            if (level != GrantLevel.DENIED) {
                when (cap) {
                    Capability.SMS -> replaceSmsHolder(webAppId)
                    Capability.TELEPHONY -> replaceTelephonyHolder(webAppId)
                    Capability.MAIL -> replaceMailHolder(webAppId)
                    else -> {}
                }
            }
            // The level is stored as the enum constant's name, and grantLevel reads it back with
            // valueOf. Renaming a GrantLevel constant would make every existing row read as
            // DENIED.
            db.grants().upsert(GrantEntity(webAppId, cap.id, level.name))
            // Closing the per-app inbox: a capability set to DENIED must drop
            // any undrained events, so they are not delivered after the user
            // revoked the grant. Upsert(DENIED) overwrites any prior row, so
            // this cleanup runs whether the call is fresh-install or an
            // in-app grant change.
            if (level == GrantLevel.DENIED) {
                db.pendingEvents().deleteForCapability(webAppId, cap.id)

                // Revoking Bluetooth must also close any link the app already
                // holds, not just the capability gate.
                if (cap == Capability.BLUETOOTH) {
                    // instanceOrNull makes this a no-op when the bridge service is not running.
                    BridgeService.instanceOrNull()?.releaseBluetooth(webAppId)
                }
            }
        }
    }

    suspend fun setPinned(id: String, pinned: Boolean) {
        // No-op when the app row does not exist. setFilesAllAccess, setFilesTreeUri and
        // touchWorkspaceOpened behave the same way.
        val cur = db.webApps().get(id) ?: return
        db.webApps().upsert(cur.copy(pinned = pinned))
    }

    suspend fun touchWorkspaceOpened(id: String) {
        val cur = db.webApps().get(id) ?: return
        db.webApps().upsert(cur.copy(lastOpenedAt = System.currentTimeMillis()))
    }

    suspend fun bySlug(slug: String): InstalledWebApp? =
        db.webApps().bySlug(slug)?.toModel()

    suspend fun replaceSmsHolder(newHolderId: String) {
        // The single-holder model: granting SMS to a new app denies it on
        // every OTHER app that currently holds it.
        val existing = db.grants().holdersOf(Capability.SMS.id)
        for (g in existing) {
            if (g.webAppId != newHolderId) {
                db.grants().deny(g.webAppId, Capability.SMS.id)
            }
        }
    }

    /** Id of the web app currently holding SMS (single-holder enforcement). */
    suspend fun smsHolderId(): String? =
        db.grants().holdersOf(Capability.SMS.id).firstOrNull { it.level != GrantLevel.DENIED.name }?.webAppId

    /** Single-holder invariant for Telephony — same enforcement as SMS. */
    suspend fun replaceTelephonyHolder(newHolderId: String) {
        val existing = db.grants().holdersOf(Capability.TELEPHONY.id)
        for (g in existing) {
            if (g.webAppId != newHolderId) {
                db.grants().deny(g.webAppId, Capability.TELEPHONY.id)
            }
        }
    }

    /** Id of the web app currently holding Telephony (single-holder enforcement). */
    suspend fun telephonyHolderId(): String? =
        db.grants().holdersOf(Capability.TELEPHONY.id).firstOrNull { it.level != GrantLevel.DENIED.name }?.webAppId

    /** Single-holder invariant for Mail — same enforcement as SMS/Telephony. */
    suspend fun replaceMailHolder(newHolderId: String) {
        val existing = db.grants().holdersOf(Capability.MAIL.id)
        for (g in existing) {
            if (g.webAppId != newHolderId) {
                db.grants().deny(g.webAppId, Capability.MAIL.id)
            }
        }
    }

    /** Id of the web app currently holding Mail (single-holder enforcement). */
    suspend fun mailHolderId(): String? =
        db.grants().holdersOf(Capability.MAIL.id).firstOrNull { it.level != GrantLevel.DENIED.name }?.webAppId

    // ── Grants ───────────────────────────────────────────────────────────
    suspend fun grantsForApp(webAppId: String): List<GrantEntity> =
        db.grants().forApp(webAppId)

    suspend fun grantLevel(webAppId: String, capability: Capability): GrantLevel {
        val row = db.grants().get(webAppId, capability.id) ?: return GrantLevel.DENIED
        // A missing row, or a stored level that no longer matches a constant, reads as DENIED
        // rather than throwing.
        return runCatching { GrantLevel.valueOf(row.level) }.getOrDefault(GrantLevel.DENIED)
    }

    /**
     * This repeats the holder swap and denial hooks in writeGrants. Change the two together.
     */
    suspend fun setGrant(webAppId: String, capability: Capability, level: GrantLevel) {
        // Preserve the SINGLE-HOLDER invariants: a live SMS / Telephony /
        // Mail grant closes the channel on all OTHER apps.
        if (capability == Capability.SMS && level != GrantLevel.DENIED) {
            replaceSmsHolder(webAppId)
        }
        if (capability == Capability.TELEPHONY && level != GrantLevel.DENIED) {
            replaceTelephonyHolder(webAppId)
        }
        if (capability == Capability.MAIL && level != GrantLevel.DENIED) {
            replaceMailHolder(webAppId)
        }

        db.grants().upsert(GrantEntity(webAppId, capability.id, level.name))

        // See writeGrants for the rationale: undrained events tied to a
        // denied capability must not survive into a future re-grant.
        if (level == GrantLevel.DENIED) {
            db.pendingEvents().deleteForCapability(webAppId, capability.id)

            // An open Bluetooth link must close on a grant flip too.
            if (capability == Capability.BLUETOOTH) {
                BridgeService.instanceOrNull()?.releaseBluetooth(webAppId)
            }
        }
    }

    /** Consume a one-time grant: the level reverts to DENIED. */
    suspend fun consumeOnce(webAppId: String, capability: Capability) {
        // This writes DENIED directly. Unlike setGrant, it does not purge pending events or
        // release Bluetooth.
        db.grants().upsert(GrantEntity(webAppId, capability.id, GrantLevel.DENIED.name))
    }

    // ── Usage log ────────────────────────────────────────────────────────
    suspend fun log(
        webAppId: String?,
        source: String,
        capability: String,
        method: String,
        outcome: String,
        metadata: String? = null,
    ) {
        db.usageLog().insert(
            UsageLogEntity(
                timestamp = System.currentTimeMillis(),
                webAppId = webAppId,
                source = source,
                capability = capability,
                method = method,
                outcome = outcome,
                metadata = metadata,
            )
        )
    }

    // ── Pending inbox events ─────────────────────────────────────────────

    private companion object {
        /** Per-app cap on queued events. */
        const val INBOX_CAP = 500
    }

    suspend fun enqueueEvent(webAppId: String, event: String, payloadJson: String) {
        db.pendingEvents().insert(
            PendingEventEntity(
                webAppId = webAppId,
                event = event,
                payloadJson = payloadJson,
                timestamp = System.currentTimeMillis(),
            )
        )
        // Trim in the same call so an app under a steady event stream never
        // grows the table unboundedly.
        db.pendingEvents().trim(webAppId, INBOX_CAP)
    }

    /**
     * Returns any undrained events for this app, then DELETES them one by one.
     */
    suspend fun takePendingEvents(webAppId: String): List<PendingEventEntity> {
        // Only the ids read here are deleted. An event enqueued between this read and the deletes
        // stays queued for the next call instead of being lost.
        val rows = db.pendingEvents().forApp(webAppId)
        for (r in rows) db.pendingEvents().delete(r.id)
        return rows
    }

    // ── Uninstall ────────────────────────────────────────────────────────
    suspend fun uninstall(id: String) {
        // Rows are read before anything is deleted. The alarm ids, tree URI and origin are needed
        // for cleanup after their rows are gone.
        val ctx = CyraNiaApp.instance
        // Full uninstall removes every row owned by this app and cancels the
        // app's scheduled alarms first.
        val appRow = db.webApps().get(id)
        // Alarms are cancelled before db.alarms().deleteForApp runs below, which would otherwise
        // remove the ids needed to cancel them.
        for (a in db.alarms().forApp(id)) {
            AlarmScheduler.cancel(ctx, a.id)
        }
        // Release the persisted tree URI if the app had one (best-effort) and
        // wipe geolocation permissions for this origin.
        appRow?.let {
            releaseFilesTree(it.filesTreeUri)
            GeolocationPermissions.getInstance().clear(it.origin)
        }
        // Drop any open Bluetooth link this app held before its rows
        // disappear. No-op when the service isn't running.
        BridgeService.instanceOrNull()
            ?.releaseBluetooth(id)
        OriginHttpCache.delete(ctx, id)
        db.pendingEvents().deleteForApp(id)
        db.recentLaunches().deleteWeb(id)
        db.alarms().deleteForApp(id)
        db.grants().deleteForApp(id)
        // The web_apps row goes last, after every row keyed on this id.
        db.webApps().delete(id)
    }

    // ── Files scope ──────────────────────────────────────────────────────

    /**
     * Release and clear the persisted tree URI (if any). No-op when the app
     * doesn't exist.
     */
    suspend fun clearFilesTreeUri(id: String) {
        // The permission is released before the column is cleared. A failed release is swallowed,
        // so the column is cleared anyway.
        val app = db.webApps().get(id) ?: return
        releaseFilesTree(app.filesTreeUri)
        db.webApps().upsert(app.copy(filesTreeUri = null))
    }

    private fun releaseFilesTree(uriString: String?) {
        if (uriString == null) return
        val uri = Uri.parse(uriString) ?: return
        runCatching {
            // Both read and write are released together.
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            CyraNiaApp.instance.contentResolver.releasePersistableUriPermission(uri, flags)
        }
        // Best-effort: a missing/already-released grant just throws and is
        // swallowed.
    }

    /**
     * Record that a web app was just launched. Upserts the recents row and
     * trims so [observeRecents] stays bounded.
     */
    suspend fun recordWebLaunch(app: WebAppEntity) {
        // The key is derived from app.id alone, so relaunching the same app produces the same key
        // again.
        upsertRecent(
            RecentLaunchEntity(
                key = RecentLaunchEntity.webKey(app.id),
                kind = RecentLaunchEntity.KIND_WEB,
                webAppId = app.id,
                packageName = null,
                activityName = null,
                label = app.name,
                launchedAt = System.currentTimeMillis(),
            )
        )
    }

    /** Record a native app launch. See [recordWebLaunch]. */
    suspend fun recordNativeLaunch(packageName: String, activityName: String, label: String) {
        upsertRecent(
            RecentLaunchEntity(
                key = RecentLaunchEntity.nativeKey(packageName, activityName),
                kind = RecentLaunchEntity.KIND_NATIVE,
                webAppId = null,
                packageName = packageName,
                activityName = activityName,
                label = label,
                launchedAt = System.currentTimeMillis(),
            )
        )
    }

    private suspend fun upsertRecent(row: RecentLaunchEntity) {
        db.recentLaunches().upsert(row)
        // Keeps the table in step with observeRecents.
        db.recentLaunches().trim(RecentLaunchEntity.KEEP)
    }

    suspend fun setFilesAllAccess(id: String, all: Boolean) {
        val app = db.webApps().get(id) ?: return
        db.webApps().upsert(app.copy(filesAllAccess = all))
    }

    suspend fun setFilesTreeUri(id: String, uri: String) {
        val app = db.webApps().get(id) ?: return
        db.webApps().upsert(app.copy(filesTreeUri = uri))
    }

    // ── Alarms ───────────────────────────────────────────────────────────

    suspend fun insertAlarm(row: AlarmEntity) {
        db.alarms().upsert(row)
    }

    suspend fun getAlarm(id: String): AlarmEntity? =
        db.alarms().get(id)

    suspend fun deleteAlarm(id: String) {
        db.alarms().delete(id)
    }

    suspend fun alarmsForApp(webAppId: String): List<AlarmEntity> =
        db.alarms().forApp(webAppId)

    suspend fun pendingAlarms(): List<AlarmEntity> =
        db.alarms().all()

    // ── Mapping ──────────────────────────────────────────────────────────
    private fun WebAppEntity.toModel(): InstalledWebApp = InstalledWebApp(
        id = id,
        name = name,
        startUrl = startUrl,
        origin = origin,
        manifestUrl = manifestUrl,
        requiredCapabilities = declaredCapabilities(),
        filesAllAccess = filesAllAccess,
        filesTreeUri = filesTreeUri,
        confirmBiometric = confirmBiometric,
        workspaceSlug = workspaceSlug,
    )
}
