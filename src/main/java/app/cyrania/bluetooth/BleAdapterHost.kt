package app.cyrania.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The device's Bluetooth adapter as BleCentral, BlePeripheral and the bridge module see it: the
 * adapter, its LE scanner and advertiser, remote devices, bonds, and adapter/bond events, which
 * go out through [emit].
 */
@SuppressLint("MissingPermission")
class BleAdapterHost(
    private val context: Context,
    private val emit: (event: String, payloadJson: String) -> Unit,
) {
    private var adapterReceiver: BroadcastReceiver? = null
    private var bondReceiver: BroadcastReceiver? = null
    @Volatile private var onOff: (() -> Unit)? = null

    fun adapter(): BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter

    fun scanner(): BluetoothLeScanner? = adapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner

    fun advertiser(): BluetoothLeAdvertiser? = adapter()?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser

    /** The remote device at [address] (any letter case), or null for a malformed address. */
    fun device(address: String): BluetoothDevice? =
        runCatching { adapter()?.getRemoteDevice(address.uppercase()) }.getOrNull()

    /** The Android emulator has no working GATT server. */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu") ||
            Build.PRODUCT.startsWith("sdk_gphone")

    fun stateJson(): JsonObject {
        val a = adapter()
        return buildJsonObject {
            put("available", a != null)
            put("enabled", a?.isEnabled == true)
            put("state", stateName(a?.state ?: BluetoothAdapter.STATE_OFF))
            a?.let {
                runCatching { it.name }.getOrNull()?.let { n -> put("name", n) }
                put("leAdvertising", it.isEnabled && it.bluetoothLeAdvertiser != null)
            }
        }
    }

    fun bondedJson(): JsonArray = buildJsonArray {
        for (d in adapter()?.bondedDevices.orEmpty()) add(deviceJson(d))
    }

    fun createBond(address: String): Boolean = device(address)?.createBond() ?: false

    /** removeBond is hidden API, reached by reflection; false when it is missing or refuses. */
    fun removeBond(address: String): Boolean {
        val d = device(address) ?: return false
        return runCatching { d.javaClass.getMethod("removeBond").invoke(d) as Boolean }.getOrDefault(false)
    }

    /** Emits `bluetooth.bleBond` on every bond state change, from the first call on. */
    fun listenBonds() {
        if (bondReceiver != null) return
        bondReceiver = register(BluetoothDevice.ACTION_BOND_STATE_CHANGED) { intent ->
            val d = deviceExtra(intent) ?: return@register
            emit("bluetooth.bleBond", deviceJson(d).toString())
        }
    }

    /**
     * Emits `bluetooth.bleState` on every adapter state change; when the adapter goes off, runs
     * the latest [onOff] given.
     */
    fun listenAdapter(onOff: (() -> Unit)? = null) {
        if (onOff != null) this.onOff = onOff
        if (adapterReceiver != null) return
        adapterReceiver = register(BluetoothAdapter.ACTION_STATE_CHANGED) { intent ->
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                this.onOff?.invoke()
            }
            emit("bluetooth.bleState", stateJson().toString())
        }
    }

    fun close() {
        for (r in listOfNotNull(adapterReceiver, bondReceiver)) runCatching { context.unregisterReceiver(r) }
        adapterReceiver = null
        bondReceiver = null
        onOff = null
    }

    private fun register(action: String, onReceive: (Intent) -> Unit): BroadcastReceiver {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = onReceive(intent)
        }
        ContextCompat.registerReceiver(context, r, IntentFilter(action), ContextCompat.RECEIVER_EXPORTED)
        return r
    }

    private fun deviceExtra(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    private fun deviceJson(d: BluetoothDevice): JsonObject = buildJsonObject {
        put("deviceId", d.address ?: "")
        put("name", runCatching { d.name }.getOrNull() ?: "")
        put("bondState", when (d.bondState) {
            BluetoothDevice.BOND_BONDED -> "bonded"
            BluetoothDevice.BOND_BONDING -> "bonding"
            else -> "none"
        })
        put("type", d.type)
    }

    private fun stateName(state: Int): String = when (state) {
        BluetoothAdapter.STATE_ON -> "on"
        BluetoothAdapter.STATE_TURNING_ON -> "turningOn"
        BluetoothAdapter.STATE_TURNING_OFF -> "turningOff"
        else -> "off"
    }
}
