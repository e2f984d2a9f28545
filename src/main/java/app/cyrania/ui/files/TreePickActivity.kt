package app.cyrania.ui.files

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.cyrania.CyraNiaApp
import app.cyrania.bridge.BridgePicks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prompts the user to grant access to a folder tree for a single web app.
 */
class TreePickActivity : ComponentActivity() {

    private val pickTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: ""
        val webAppId = intent.getStringExtra(EXTRA_WEB_APP_ID) ?: ""
        // A blank web app id is handled like a cancel, so no permission is taken and nothing is
        // stored.
        if (uri != null && webAppId.isNotBlank()) {
            // A persistable grant keeps read and write access to the tree after the process
            // restarts. It is taken before the uri is saved.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            // The activity finishes only after the repository write on IO and the completion call,
            // so the result is not reported before it is stored. NonCancellable lets both finish
            // when the activity is destroyed meanwhile, so the caller still gets its answer.
            lifecycleScope.launch(NonCancellable) {
                withContext(Dispatchers.IO) {
                    CyraNiaApp.instance.repository
                        .setFilesTreeUri(webAppId, uri.toString())
                }
                BridgePicks.completeTree(requestId, uri.toString())
                finish()
            }
        } else {
            BridgePicks.completeTree(requestId, null)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The typed overload exists only from API 33. A null initial uri leaves the picker at its
        // default location.
        val initial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_INITIAL_URI, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(EXTRA_INITIAL_URI)
        }
        // A recreated activity gets the picker's result through the restored registry.
        if (savedInstanceState == null) pickTree.launch(initial)
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_INITIAL_URI = "initialUri"
    }
}
