package app.cyrania.ui.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.cyrania.bridge.BridgeAccessoryPicks

/**
 * Asks the system to turn Bluetooth on for a bluetooth.bleEnable call and reports the answer under
 * the call's `requestId`. It always answers, on cancel too, since the caller waits without a
 * timeout.
 */
class BluetoothEnableActivity : ComponentActivity() {
    private var requestId = ""
    private var completed = false

    private val enable = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val on = getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        finishWith(result.resultCode == Activity.RESULT_OK || on)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        // A missing request UI (no handler for the system action) counts as a refusal.
        runCatching { enable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            .onFailure { finishWith(false) }
    }

    override fun onDestroy() {
        if (!completed) BridgeAccessoryPicks.completeBleEnable(requestId, false)
        super.onDestroy()
    }

    private fun finishWith(granted: Boolean) {
        if (completed) return
        completed = true
        BridgeAccessoryPicks.completeBleEnable(requestId, granted)
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
    }
}
