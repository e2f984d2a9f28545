package app.cyrania.ui.home

import android.content.Intent
import app.cyrania.registry.ManifestFetcher
import app.cyrania.ui.consent.ConsentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch the manifest at [url] in the background and, on success, open the consent screen. Surfaces
 *  fetch errors through [error]; nothing is installed here. */
internal suspend fun manifestConsent(
    url: () -> String,
    activity: HomeActivity,
    error: (String?) -> Unit,
) {
    // url() is read on the IO dispatcher. Any exception from it or the fetch goes to error as its
    // message, which may be null.
    withContext(Dispatchers.IO) { runCatching { ManifestFetcher.fetch(url()) } }
        .onSuccess { m ->
            activity.startActivity(
                Intent(activity, ConsentActivity::class.java)
                    .putExtra(ConsentActivity.EXTRA_MANIFEST_JSON, m.encode())
            )
        }
        .onFailure { error(it.message) }
}
