/*
 * Runs the app's BLE peripheral role: a GATT server whose services are built from JSON arguments,
 * plus advertising through either the legacy API or the extended AdvertisingSet API. Remote
 * requests arrive on serverCallback and are reported through emit as JSON event strings. Reads and
 * descriptor accesses are answered at once from stored values, while writes that need a response
 * are parked in pending under a generated id until respond is called. addService hands off to the
 * asynchronous onServiceAdded callback through addWait and suspends until that status arrives. The
 * server is opened lazily by ensureServer, and close tears down advertising, then the server, then
 * the pending requests.
 */
package app.cyrania.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.os.Build
import android.os.DeadObjectException
import android.os.ParcelUuid
import android.os.RemoteException

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/** GATT server + BLE advertiser. */
class BlePeripheral(
    private val context: Context,
    private val host: BleAdapterHost,
    private val emit: (event: String, payloadJson: String) -> Unit,
) {
    /**
     * Opened lazily by ensureServer and replaced by reopenServer. Outside those two and
     * addService, methods that need it return false or do nothing while this is null.
     */
    private var server: BluetoothGattServer? = null
    private var advertising = false
    /**
     * Set only by the extended-API path; stopAdvertise uses it to decide whether
     * stopAdvertisingSet must be called.
     */
    private var advertiseSet: AdvertisingSet? = null
    /**
     * Write requests waiting for a JS answer, keyed by the id from nextId. Entries are added only
     * when the remote asked for a response, and are removed by respond or dropped by close.
     */
    private val pending = ConcurrentHashMap<String, Pending>()
    /**
     * Counter appended to each request id, so ids stay distinct even when Android repeats a
     * requestId for the same device.
     */
    private val seq = AtomicInteger(1)
    /**
     * Deferred of the addService attempt now waiting. onServiceAdded completes whatever is stored
     * here, and addService clears it on every exit from an attempt. It is volatile because the
     * callback runs on a different thread from the suspended caller.
     */
    @Volatile private var addWait: CompletableDeferred<Int>? = null

    /**
     * Keeps the device and Android's own request id so that respond can answer the right remote
     * request later.
     */
    data class Pending(
        val device: BluetoothDevice,
        val androidRequestId: Int,
        val wait: CompletableDeferred<Pair<Int, ByteArray>>,
    )

    private val serverCallback = object : BluetoothGattServerCallback() {
        /**
         * Reports connects and disconnects: connected is true only for STATE_CONNECTED, and rc is
         * passed through unchanged as status.
         */
        override fun onConnectionStateChange(device: BluetoothDevice, rc: Int, newState: Int) {
            emit("bluetooth.bleServerConnection", buildJsonObject {
                put("deviceId", device.address ?: "")
                put("connected", newState == BluetoothProfile.STATE_CONNECTED)
                put("status", rc)
            }.toString())
        }

        /**
         * Completes the addService wait with the raw status before emitting, so the suspended
         * caller resumes whether or not anyone listens to the event.
         */
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            addWait?.complete(status)
            emit("bluetooth.bleServerService", buildJsonObject {
                put("uuid", service.uuid.toString()); put("status", status); put("ok", status == BluetoothGatt.GATT_SUCCESS)
            }.toString())
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int, ch: BluetoothGattCharacteristic,
        ) {
            // Provide the current characteristic value automatically; JS only gets notified.
            val value = sliceGatt(ch.value, offset)
            // The request's offset is echoed back with the sliced bytes; for example, a 30-byte
            // value read at offset 22 returns bytes 22 to 29.
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            emit("bluetooth.bleServerReadRequest", buildJsonObject {
                put("deviceId", device.address ?: ""); put("service", ch.service?.uuid?.toString() ?: "")
                put("characteristic", ch.uuid.toString()); put("offset", offset)
                put("auto", true)
            }.toString())
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, ch: BluetoothGattCharacteristic,
            prepared: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // An id is made for every write but stored only when responseNeeded. The store update
            // below keeps the first offset bytes and appends the chunk: a 10-byte value written
            // with 3 bytes at offset 4 becomes 7 bytes, and a 2-byte value is zero-padded to 4
            // bytes before the chunk.
            val id = nextId(device, requestId)
            // Reflect the write into the locally-stored characteristic value. Without this,
            // the characteristic's stored value stays whatever was set at addService time —
            // so a follow-up read returns the STALE stored value, not the value just written.
            // We still emit to JS; this is purely a store update. A chunk of a long write lands at
            // its offset after the bytes before it.
            if (value != null) ch.value = (ch.value ?: ByteArray(0)).copyOf(offset) + value
            // The entry is registered before the event is emitted, so a respond that arrives
            // straight away finds it.
            if (responseNeeded) {
                val wait = CompletableDeferred<Pair<Int, ByteArray>>()
                pending[id] = Pending(device, requestId, wait)
            }
            emit("bluetooth.bleServerWriteRequest", buildJsonObject {
                put("requestId", id); put("deviceId", device.address ?: "")
                put("service", ch.service?.uuid?.toString() ?: "")
                put("characteristic", ch.uuid.toString()); put("offset", offset)
                put("base64", b64(value)); put("prepared", prepared); put("responseNeeded", responseNeeded)
            }.toString())
            // Writes that need no answer are acknowledged here with success; the others wait for
            // respond.
            if (!responseNeeded) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }

        override fun onDescriptorReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int, d: BluetoothGattDescriptor,
        ) {
            // Descriptor reads never reach JS and return the stored descriptor value from the
            // given offset.
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, sliceGatt(d.value, offset))
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, d: BluetoothGattDescriptor,
            prepared: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Same write-through as characteristics: persist the descriptor value so reads
            // can see it, then ack the remote write.
            if (value != null) d.value = value
            // An ack is sent only when the remote asked for one, and its status is always success.
            if (responseNeeded) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }
    }

    /**
     * Used only by the legacy startAdvertising path. The outcome arrives here asynchronously, not
     * as startAdvertise's return value.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            advertising = true
            emit("bluetooth.bleAdvertise", buildJsonObject { put("started", true) }.toString())
        }

        override fun onStartFailure(errorCode: Int) {
            advertising = false
            emit("bluetooth.bleAdvertise", buildJsonObject {
                put("started", false); put("error", errorCode)
            }.toString())
        }
    }

    private val setCallback = object : AdvertisingSetCallback() {
        // The set is stored even when status reports a failure; started reflects whether status
        // equals ADVERTISE_SUCCESS.
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            advertiseSet = set
            advertising = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
            emit("bluetooth.bleAdvertise", buildJsonObject {
                put("started", advertising); if (!advertising) put("error", status)
            }.toString())
        }

        override fun onAdvertisingSetStopped(set: AdvertisingSet?) {
            // Resetting here means a later stopAdvertise skips stopAdvertisingSet.
            advertising = false
            advertiseSet = null
        }
    }

    /**
     * Return the cached [BluetoothGattServer], opening a new one if none is cached.
     */
    fun ensureServer(): BluetoothGattServer? {
        server?.let { return it }
        return reopenServer()
    }

    private fun reopenServer(): BluetoothGattServer? {
        // Closes any cached server first, ignoring errors, so a dead binder can be replaced.
        runCatching { server?.close() }
        server = null
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // If openGattServer throws, server stays null and callers get null.
        server = runCatching { mgr.openGattServer(context, serverCallback) }.getOrNull()
        return server
    }

    /**
     * Register [args] as a GATT service; returns an error message, or null on success.
     * Re-opens a dead server once and re-attempts; other [RemoteException] failures are
     * turned into a readable reason.
     */
    suspend fun addService(args: JsonObject): String? {
        // Checks run in order: adapter state, emulator, server, uuid. Each one returns its own
        // message.
        val a = host.adapter()
        if (a == null || !a.isEnabled) return "Bluetooth is off"
        // On an emulator the system GATT daemon is gone, so every addService binder call throws
        // DeadObjectException — irrecoverable at the IBinder layer, so retrying is pointless.
        // Short-circuit with a clear reason instead.
        if (host.isEmulator()) {
            return "BLE GATT server is not available on the Android emulator (IBluetoothGatt is " +
                "dead). Mesh needs two physical phones."
        }
        // This is a var because the dead-object recovery below swaps in a reopened server.
        var s = ensureServer() ?: return "GATT server unavailable"
        val uuidStr = str(args, "uuid") ?: return "uuid required"
        val uuid = parseUuid(uuidStr) ?: return "invalid uuid"
        if (s.getService(uuid) != null) return null // already registered
        // Allows one reopen per call; a second DeadObjectException is reported as a failure.
        var recovered = false
        // The GATT stack may still be settling (e.g. right at app startup): retry a few
        // times before giving up.
        repeat(20) {
            // Checked again on each pass, including against the reopened server after a recovery.
            if (s.getService(uuid) != null) return null
            // Built on every pass. A null from buildService ends the call at once instead of
            // retrying.
            val svc = buildService(args, uuid) ?: return "invalid characteristic list"
            val wait = CompletableDeferred<Int>()
            // Stored before the binder call, so an onServiceAdded that fires before addService
            // returns still finds it.
            addWait = wait
            val accepted = try {
                s.addService(svc)
            } catch (e: RemoteException) {
                addWait = null
                if (!recovered && e is DeadObjectException) {
                    // Cached binder is dead — re-open once and retry.
                    recovered = true
                    s = reopenServer() ?: return "GATT server died (IBluetoothGatt). Use a physical phone."
                    delay(200)
                    return@repeat
                }
                // Any other RemoteException, or a second dead binder, ends the call with the
                // exception's message or class name.
                return "GATT server died: ${e.message ?: e.javaClass.simpleName}"
            }
            // true only means the request was queued. The real outcome is the status later
            // delivered to onServiceAdded, which is awaited for up to 5 seconds.
            if (accepted) {
                val status = withTimeoutOrNull(5_000) { wait.await() }
                return if (status == null) {
                    addWait = null; "addService timed out"
                } else {
                    addWait = null
                    if (status == BluetoothGatt.GATT_SUCCESS) null else "addService status $status"
                }
            }
            // A rejected call (false) is retried after 100 ms, so 20 rejections sleep about 2
            // seconds in total before the final message.
            addWait = null
            delay(100)
        }
        return "addService failed (GATT server not ready)"
    }

    private fun buildService(args: JsonObject, uuid: UUID): BluetoothGattService? {
        // Any type other than "secondary", including none, gives a primary service.
        val type = if (str(args, "type") == "secondary") BluetoothGattService.SERVICE_TYPE_SECONDARY
        else BluetoothGattService.SERVICE_TYPE_PRIMARY
        val svc = BluetoothGattService(uuid, type)
        val chars = args["characteristics"]?.jsonArray ?: JsonArray(emptyList())
        var ok = 0
        for (ce in chars) {
            // Entries that are not objects or lack a parseable uuid are skipped and don't count
            // toward ok.
            val c = ce as? JsonObject ?: continue
            val cu = str(c, "uuid")?.let { parseUuid(it) } ?: continue
            val props = propsOf(strArray(c, "properties"))
            val perms = permsOf(strArray(c, "permissions"))
            val ch = BluetoothGattCharacteristic(cu, props, perms)
            str(c, "valueBase64")?.let { ch.value = fromB64(it) }
            // Extra descriptors listed by uuid reuse the characteristic's permission bits;
            // unparseable uuids are skipped.
            strArray(c, "descriptors").forEach { du ->
                parseUuid(du)?.let { ch.addDescriptor(BluetoothGattDescriptor(it, perms)) }
            }
            // A notify or indicate characteristic gets a read-write BleCentral.CCCD descriptor
            // unless one was already listed. Because propsOf defaults to read, write and notify, a
            // characteristic with no properties gets one too.
            if (props and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 &&
                ch.getDescriptor(BleCentral.CCCD) == null
            ) {
                ch.addDescriptor(
                    BluetoothGattDescriptor(
                    BleCentral.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                ))
            }
            // A false return means the characteristic/add was rejected — abandon this whole
            // service rather than registering a partial (silently-misconfigured) one.
            if (!svc.addCharacteristic(ch)) return null
            ok++
        }
        // A service with NO characteristics is useless here. Treat the whole service as
        // failed so a bad input can't quietly register an empty service.
        if (ok == 0) return null
        return svc
    }

    /**
     * Returns false when there is no server, the uuid doesn't parse, or no such service is
     * registered; otherwise it returns the platform's result.
     */
    fun removeService(uuid: String): Boolean {
        val s = server ?: return false
        val u = parseUuid(uuid) ?: return false
        val svc = s.getService(u) ?: return false
        return s.removeService(svc)
    }

    fun clearServices() {
        server?.clearServices()
    }

    fun notify(deviceId: String, service: String, characteristic: String, value: ByteArray, indicate: Boolean): Boolean {
        val s = server ?: return false
        val su = parseUuid(service) ?: return false
        val cu = parseUuid(characteristic) ?: return false
        val ch = s.getService(su)?.getCharacteristic(cu) ?: return false
        // deviceId is resolved through host, so a notify to an unknown address returns false.
        val dev = host.device(deviceId) ?: return false
        // From Android 13 the call returns a status code, which is compared with GATT_SUCCESS.
        // Older releases send the characteristic's stored value, so that value is overwritten
        // first and the call's boolean is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            s.notifyCharacteristicChanged(dev, ch, indicate, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run { ch.value = value; s.notifyCharacteristicChanged(dev, ch, indicate) }
        }
    }

    fun respond(jsRequestId: String, status: Int, value: ByteArray): Boolean {
        // Removing the entry first makes each id answerable once; a second respond with the same
        // id returns false.
        val p = pending.remove(jsRequestId) ?: return false
        val s = server ?: return false
        // Offset is always 0 here, whatever offset the write carried.
        s.sendResponse(p.device, p.androidRequestId, status, 0, value)
        p.wait.complete(status to value)
        return true
    }

    /**
     * Start advertising; returns an error message, or null on success. Uses the legacy API by
     * default (`legacy: true`); the extended `AdvertisingSet` API is opt-in via `legacy: false`.
     */
    fun startAdvertise(args: JsonObject): String? {
        val adv = host.advertiser() ?: return "advertiser unavailable"
        // These settings are used only by the legacy path. A missing timeoutMs becomes 0, which
        // AdvertiseSettings treats as no timeout.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(
                when (str(args, "mode")) {
                    "lowPower" -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                    "lowLatency" -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                    else -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                }
            )
            .setTxPowerLevel(
                when (str(args, "txPower")) {
                    "ultraLow" -> AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW
                    "low" -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                    "high" -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                    else -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                }
            )
            .setConnectable(bool(args, "connectable", true))
            .setTimeout(int(args, "timeoutMs") ?: 0)
            .build()
        val data = advertiseData(args)
        // Defaults to true, so a missing legacy flag takes the startAdvertising path.
        val legacy = bool(args, "legacy", true)
        return try {
            if (legacy) {
                adv.startAdvertising(settings, data, advertiseCallback)
            } else {
                // The extended path uses a fixed medium interval and medium power, so mode,
                // txPower and timeoutMs have no effect here.
                val params = AdvertisingSetParameters.Builder()
                    .setLegacyMode(false)
                    .setConnectable(bool(args, "connectable", true))
                    .setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
                    .also {
                        // Only "coded" changes the primary PHY. secondaryPhy accepts "2m" or
                        // "coded", and anything else gives 1M.
                        if (str(args, "primaryPhy") == "coded") it.setPrimaryPhy(BluetoothDevice.PHY_LE_CODED)
                        else it.setPrimaryPhy(BluetoothDevice.PHY_LE_1M)
                        when (str(args, "secondaryPhy")) {
                            "2m" -> it.setSecondaryPhy(BluetoothDevice.PHY_LE_2M)
                            "coded" -> it.setSecondaryPhy(BluetoothDevice.PHY_LE_CODED)
                            else -> it.setSecondaryPhy(BluetoothDevice.PHY_LE_1M)
                        }
                    }
                    .build()
                // No scan response, periodic parameters or periodic data are passed.
                adv.startAdvertisingSet(params, data, null, null, null, setCallback)
            }
            // null means only that the start call didn't throw. Success or failure comes later
            // from the callbacks as a bluetooth.bleAdvertise event.
            null
        } catch (e: Exception) {
            e.message ?: "advertise failed"
        }
    }

    fun stopAdvertise() {
        // Returns before resetting any state when host has no advertiser.
        val adv = host.advertiser() ?: return
        // Both kinds of advertising are stopped, whichever was started, and errors are ignored.
        runCatching { adv.stopAdvertising(advertiseCallback) }
        if (advertiseSet != null) runCatching { adv.stopAdvertisingSet(setCallback) }
        advertising = false
        advertiseSet = null
    }

    fun close() {
        // Advertising stops before the server closes. Pending entries are dropped without any
        // response being sent.
        stopAdvertise()
        runCatching { server?.close() }
        server = null
        pending.clear()
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun advertiseData(args: JsonObject): AdvertiseData {
        val b = AdvertiseData.Builder()
            .setIncludeDeviceName(bool(args, "includeDeviceName", false))
            .setIncludeTxPowerLevel(bool(args, "includeTxPower", false))
        // Unparseable service uuids are skipped.
        strArray(args, "serviceUuids").forEach { parseUuid(it)?.let { u -> b.addServiceUuid(ParcelUuid(u)) } }
        (args["serviceData"] as? JsonObject)?.let { sd ->
            for (key in sd.keys) {
                // serviceData maps service uuid strings to base64 bytes. An entry is dropped if
                // its bytes decode to null or its key isn't a uuid.
                val data = fromB64(str(sd, key)) ?: continue
                parseUuid(key)?.let { u -> b.addServiceData(ParcelUuid(u), data) }
            }
        }
        // Manufacturer data is added only when there is both an id and decodable bytes.
        int(args, "manufacturerId")?.let { mid ->
            fromB64(str(args, "manufacturerDataBase64"))?.let { b.addManufacturerData(mid, it) }
        }
        return b.build()
    }

    /**
     * For Android request 7 with the counter at 3, the id is the device address followed by
     * ":7:3".
     */
    private fun nextId(device: BluetoothDevice, androidRequestId: Int): String =
        "${device.address}:${androidRequestId}:${seq.getAndIncrement()}"

    /** Slice a GATT-provided value per a read `offset` (ATT `Read Blob`): only the part from `offset`
     *  on is handed back. offset 0 → whole value; offset ≥ len → empty (end of blob). */
    private fun sliceGatt(value: ByteArray?, offset: Int): ByteArray {
        val v = value ?: ByteArray(0)
        // Negative offsets are treated as 0. For a 5-byte value, offset 2 gives the last 3 bytes,
        // and offset 5 or more gives none.
        if (offset <= 0) return v
        if (offset >= v.size) return ByteArray(0)
        return v.copyOfRange(offset, v.size)
    }

    private fun propsOf(names: List<String>): Int {
        var p = 0
        // Names are OR-ed together, and unknown names add nothing.
        for (n in names) p = p or when (n) {
            "read" -> BluetoothGattCharacteristic.PROPERTY_READ
            "write" -> BluetoothGattCharacteristic.PROPERTY_WRITE
            "writeNoResponse" -> BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            "notify" -> BluetoothGattCharacteristic.PROPERTY_NOTIFY
            "indicate" -> BluetoothGattCharacteristic.PROPERTY_INDICATE
            "signed" -> BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE
            "broadcast" -> BluetoothGattCharacteristic.PROPERTY_BROADCAST
            "extended" -> BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS
            else -> 0
        }
        // With no recognised name, the characteristic becomes read, write and notify.
        if (p == 0) p = BluetoothGattCharacteristic.PROPERTY_READ or
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        return p
    }

    private fun permsOf(names: List<String>): Int {
        var p = 0
        for (n in names) p = p or when (n) {
            "read" -> BluetoothGattCharacteristic.PERMISSION_READ
            "write" -> BluetoothGattCharacteristic.PERMISSION_WRITE
            "readEncrypted" -> BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
            "writeEncrypted" -> BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
            else -> 0
        }
        // Likewise, no recognised permission falls back to plain read and write, which
        // buildService also applies to the extra descriptors.
        if (p == 0) p = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        return p
    }
}
