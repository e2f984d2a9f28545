package app.cyrania.ui.nfc

import android.app.Activity
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle

import androidx.activity.ComponentActivity

import app.cyrania.CyraNiaApp
import app.cyrania.bridge.BridgeAccessoryPicks
import app.cyrania.bridge.NfcReadResult
import app.cyrania.ui.theme.applyFreedomChrome

/**
 * Reads an NFC tag in reader mode: takes the tag's UID and its first NDEF text record and
 * returns them to the caller through [BridgeAccessoryPicks].
 */
class NfcReadActivity : ComponentActivity() {

    private var requestId: String = ""
    private var completed = false
    private var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyFreedomChrome(CyraNiaApp.instance.configStore.config.value)
        // Without the extra the id is blank, and no bridge result is ever sent, only the activity
        // result.
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: ""
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // finishWith marks the read completed, so onDestroy will not report a second cancellation.
        if (nfcAdapter?.isEnabled != true) {
            // No NFC hardware, or NFC is off.
            finishWith(null)
        }
    }

    override fun onResume() {
        super.onResume()
        nfcAdapter?.enableReaderMode(
            this,
            { tag -> onTag(tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V,
            null,
        )
    }

    override fun onPause() {
        nfcAdapter?.disableReaderMode(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Back pressed or cancelled: don't leave the caller waiting.
        if (!completed && requestId.isNotBlank()) {
            // Reports null at most once; finishWith sets completed, so a delivered read is never
            // followed by this.
            BridgeAccessoryPicks.completeNfc(requestId, null)
        }
        nfcAdapter?.disableReaderMode(this)
        super.onDestroy()
    }

    private fun onTag(tag: Tag) {
        if (completed) return
        // Lowercase hex without separators, e.g. bytes 0x04 0xA1 give "04a1".
        val uid = tag.id.joinToString("") { "%02x".format(it) }
        val text = readNdefText(tag)
        finishWith(NfcReadResult(uid, text))
    }

    private fun readNdefText(tag: Tag): String? {
        val ndef = Ndef.get(tag) ?: return null
        return try {
            ndef.connect()
            var text: String? = null
            ndef.ndefMessage?.records?.forEach { rec ->
                if (rec.tnf == NdefRecord.TNF_WELL_KNOWN &&
                    rec.type.contentEquals(NdefRecord.RTD_TEXT) && rec.payload.isNotEmpty() && text == null
                ) {
                    val payload = rec.payload
                    // The low six bits of the status byte are the language code length; with "en"
                    // the text starts at offset 3. The high bit marks UTF-16 text.
                    val langLen = payload[0].toInt() and 0x3F
                    val charset = if (payload[0].toInt() and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
                    text = String(payload, 1 + langLen, payload.size - 1 - langLen, charset)
                }
            }
            text
        } catch (_: Throwable) {
            null
        } finally {
            try { ndef.close() } catch (_: Throwable) {}
        }
    }

    private fun finishWith(result: NfcReadResult?) {
        if (completed) return
        completed = true
        if (requestId.isNotBlank()) BridgeAccessoryPicks.completeNfc(requestId, result)
        if (result != null) {
            setResult(Activity.RESULT_OK)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
    }
}
