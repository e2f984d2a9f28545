package app.cyrania.ui.files

import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.cyrania.bridge.BridgePicks

/**
 * Pick a photo (or other content) via the system picker and hand the result to [BridgePicks].
 */
class MediaPickActivity : ComponentActivity() {

    /**
     * Registered as a field so it exists before the activity starts. A missing request id is
     * passed on as an empty string rather than skipped.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: ""
        // A cancelled picker gives a null uri. The request is still completed so the waiting
        // caller always gets an answer.
        if (uri == null) {
            BridgePicks.completeMedia(requestId, null, null)
        } else {
            val mime = contentResolver.getType(uri) ?: guessMime(uri)
            BridgePicks.completeMedia(requestId, uri.toString(), mime)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mime = intent.getStringExtra(EXTRA_MIME) ?: "image/*"
        // A recreated activity (after a rotation) gets the picker's result through the restored
        // registry; it opens no second picker.
        if (savedInstanceState == null) pick.launch(mime)
    }

    private fun guessMime(uri: Uri): String {
        // A name with no dot yields an empty extension, which falls through to the octet-stream
        // default.
        val ext = uri.lastPathSegment?.substringAfterLast('.', "") ?: ""
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase())
            ?: "application/octet-stream"
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_MIME = "mime"
    }
}
