package app.cyrania.sms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.cyrania.CyraNiaApp
import app.cyrania.bridge.BridgeService
import app.cyrania.ui.host.WebViewHostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Share target for `sms:` URIs: pre-fills the composer and opens the
 * SMS holder app, if there is one.
 */
class SendToActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        val to = uri?.schemeSpecificPart?.substringBefore('?').orEmpty()
            .removePrefix("//")
        // A `body` query parameter wins over EXTRA_TEXT. With neither, the body is empty. sms: URIs
        // are opaque, so the query is read from the scheme-specific part.
        val query = uri?.schemeSpecificPart?.substringAfter('?', "").orEmpty()
        val body = query.takeIf { it.isNotEmpty() }?.let { Uri.parse("?$it").getQueryParameter("body") }
            ?: intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()

        BridgeService.compose(this, to, body)

        lifecycleScope.launch {
            // Look up the holder off the main thread.
            val holder = withContext(Dispatchers.IO) {
                CyraNiaApp.instance.repository.smsHolderId()
            }
            if (holder != null) {
                startActivity(WebViewHostActivity.intent(this@SendToActivity, holder))
            }
            // Finish whether or not a holder exists, so this activity never stays on screen.
            finish()
        }
    }
}
