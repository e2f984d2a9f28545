package app.cyrania.ui.consent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.cyrania.CyraNiaApp
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.registry.ConsentPayload
import app.cyrania.registry.decodeConsentPayload
import app.cyrania.registry.encode
import app.cyrania.ui.host.WebViewHostActivity
import app.cyrania.ui.workspace.WorkspaceLaunchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The install consent screen. It shows the capabilities of a fetched manifest (extra
 * `manifestJson`, a ConsentPayload) with a checkbox each, and installs what the user allows. With a
 * workspace `slug` it records the consent for that project instead.
 */
class ConsentActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val payload = intent.getStringExtra(EXTRA_MANIFEST_JSON)
            ?.let { runCatching { decodeConsentPayload(it) }.getOrNull() }
            ?: run { finish(); return }
        val caps = Capability.parseManifestList(payload.capabilities).getOrElse { finish(); return }
        val slug = intent.getStringExtra(EXTRA_SLUG).orEmpty()
        val newCapsOnly = intent.getBooleanExtra(EXTRA_NEW_CAPS_ONLY, false)
        setContent {
            ConsentContent(
                caps = caps, newCapsOnly = newCapsOnly, name = payload.name, origin = payload.origin,
                http = payload.http, activity = this, startUrl = payload.startUrl,
                manifestUrl = payload.manifestUrl, slug = slug,
            )
        }
    }

    /**
     * Stores the user's choice: checked capabilities get their default grant, unchecked ones
     * DENIED. A URL install then opens the app; a workspace project goes back through its launch
     * gate.
     */
    suspend fun consentSelection(
        name: String,
        start: String,
        manifestUrl: String,
        orig: String,
        manifestCapSet: List<Capability>,
        granted: List<Capability>,
        slug: String,
        allowAllFiles: Boolean,
    ) {
        val repo = CyraNiaApp.instance.repository
        if (slug.isNotBlank()) {
            withContext(Dispatchers.IO) { repo.applyWorkspaceConsent(slug, manifestCapSet, granted, allowAllFiles) }
            startActivity(WorkspaceLaunchActivity.intent(this, slug))
        } else {
            val grants = manifestCapSet.associateWith { if (it in granted) it.defaultGrant else GrantLevel.DENIED }
            val app = withContext(Dispatchers.IO) {
                repo.install(
                    name, start, orig, manifestUrl, manifestCapSet, grants,
                    filesAllAccess = allowAllFiles && Capability.FILES in granted,
                )
            }
            startActivity(WebViewHostActivity.intent(this, app.id))
        }
        finish()
    }

    companion object {
        const val EXTRA_MANIFEST_JSON = "manifestJson"
        const val EXTRA_SLUG = "slug"
        const val EXTRA_NEW_CAPS_ONLY = "newCapsOnly"

        /** Consent for a workspace project's capabilities that have no grant row yet. */
        fun workspaceIntent(
            context: Context,
            slug: String,
            name: String,
            startUrl: String,
            origin: String,
            manifestUrl: String,
            pending: List<Capability>,
            newCapsOnly: Boolean,
        ): Intent {
            val payload = ConsentPayload(manifestUrl, name, startUrl, origin, pending.map { it.id }, startUrl.startsWith("http://"))
            return Intent(context, ConsentActivity::class.java)
                .putExtra(EXTRA_MANIFEST_JSON, payload.encode())
                .putExtra(EXTRA_SLUG, slug)
                .putExtra(EXTRA_NEW_CAPS_ONLY, newCapsOnly)
        }
    }
}
