/*
 * Drives Android's LE scanner and its GATT client for any number of peers, keyed by device
 * address, and turns each callback-based platform request into a suspend call that returns a
 * value, or null or false on failure. Each per-device method looks up the open BluetoothGatt in
 * gatts, places a CompletableDeferred in one of the wait maps, starts the platform call and awaits
 * with a timeout. gattCallback then removes that deferred by the same key and completes it. Scan
 * results, connection changes, MTU and PHY updates and characteristic notifications go out through
 * emit as an event name plus a JSON string. connect must succeed first, because every other
 * per-device call returns early when gatts has no entry for the address.
 */
package app.cyrania.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The GATT Central (client) role plus LE scanning. Each operation runs against
 * the platform `BluetoothGatt` / `BluetoothLeScanner` and hands its result back,
 * while platform events are emitted as JSON strings.
 */
@SuppressLint("MissingPermission")
class BleCentral(
    private val context: Context,
    private val host: BleAdapterHost,
    private val emit: (event: String, dataJson: String) -> Unit,
) {
    // ── connections: one BluetoothGatt per peer ──────────────────────────
    private val gatts = ConcurrentHashMap<String, BluetoothGatt>()

    // ── continuation registries joining the GATT callbacks ───────────────
    private val connectWait = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    // op key is "<deviceId>:<op>"
    private val opWait = ConcurrentHashMap<String, CompletableDeferred<ByteArray?>>()
    /**
     * Keyed by bare device address; onMtuChanged completes it with the negotiated MTU, or -1 on a
     * failed status, which requestMtu turns into null.
     */
    private val mtuWait = ConcurrentHashMap<String, CompletableDeferred<Int>>()
    /**
     * Completed with Int.MIN_VALUE on a failed status, a value no real reading takes, so readRssi
     * can map it to null.
     */
    private val rssiWait = ConcurrentHashMap<String, CompletableDeferred<Int>>()
    /**
     * Holds the (tx, rx) pair; onPhyUpdate and onPhyRead both complete it without looking at
     * status.
     */
    private val phyWait = ConcurrentHashMap<String, CompletableDeferred<Pair<Int, Int>>>()
    /**
     * Completed with true only when onServicesDiscovered reports GATT_SUCCESS.
     */
    private val discoverWait = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    // ── scanning ──────────────────────────────────────────────────────────
    private var scanning = false

    /**
     * One shared instance, because stopScan must pass the same callback object the scan was
     * started with.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            emit("bluetooth.bleScanResult", scanJson(result).toString())
        }

        // Batched delivery is split into one event per result, so listeners see the same shape as
        // from onScanResult.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (r in results) emit("bluetooth.bleScanResult", scanJson(r).toString())
        }

        // Failures use the scan-result event name too, as an object whose only key is "error", so
        // listeners tell them apart by that key.
        override fun onScanFailed(errorCode: Int) {
            emit("bluetooth.bleScanResult", buildJsonObject { put("error", JsonPrimitive(errorCode)) }.toString())
        }
    }

    // ── scanning ──────────────────────────────────────────────────────────
    fun startScan(args: JsonObject): String? {
        // Errors come back as a message string instead of an exception; a null return means the
        // scan started.
        val scanner = host.scanner() ?: return "scanner unavailable"
        // Filters that fail to build are dropped, so if every filter fails the scan runs with no
        // filter at all.
        val filters = objArray(args, "filters").mapNotNull { filterOf(it) }
        val settings = scanSettings(args["options"] as? JsonObject)
        return try {
            // An empty filter list is passed as null, so the scanner reports every device it sees.
            if (filters.isEmpty()) scanner.startScan(null, settings, scanCallback)
            else scanner.startScan(filters, settings, scanCallback)
            // Set only after startScan returned without throwing, so stopScan stays a no-op for a
            // scan that never began.
            scanning = true
            null
        } catch (e: Exception) {
            // An exception without a message still yields non-null text, so a failure is never
            // mistaken for success.
            e.message ?: "scan failed"
        }
    }

    fun stopScan() {
        // This guard lets closeAll call stopScan unconditionally.
        if (!scanning) return
        // Errors from a missing scanner or from stopScan are swallowed, and the flag is cleared
        // either way.
        runCatching { host.scanner()?.stopScan(scanCallback) }
        scanning = false
    }

    // ── connect / disconnect ──────────────────────────────────────────────
    suspend fun connect(address: String, autoConnect: Boolean): Boolean {
        // An existing handle counts as connected without checking its state; entries leave gatts
        // only through disconnect, closeAll or a not-connected state callback.
        if (gatts.containsKey(address)) return true
        val device = host.device(address) ?: return false
        val wait = CompletableDeferred<Boolean>()
        // Registered before connectGatt, so a state callback that arrives at once still finds the
        // waiter.
        connectWait[address] = wait
        // TRANSPORT_LE asks for an LE link even on dual-mode devices; with autoConnect true the
        // platform waits for the device to appear.
        val gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            ?: return false
        // Stored before the wait so the callback and disconnect can reach it. On timeout, false is
        // returned and the handle is dropped and closed, so a later connect tries again.
        gatts[address] = gatt
        // The waiter completes true only for GATT_SUCCESS plus STATE_CONNECTED. A false from the
        // callback is returned as it is, since the callback has already removed and closed the
        // handle, so disconnect runs here only after the 20 s timeout.
        return withTimeoutOrNull(20_000) { wait.await() } ?: false.also { disconnect(address) }
    }

    fun disconnect(address: String) {
        // Removing first means a later state callback finds nothing to remove; each call is
        // wrapped separately so close still runs if disconnect throws. An unknown address does
        // nothing.
        gatts.remove(address)?.let { runCatching { it.disconnect() }; runCatching { it.close() } }
    }

    // ── discovery ─────────────────────────────────────────────────────────
    suspend fun discover(address: String): Boolean {
        val gatt = gatts[address] ?: return false
        val wait = CompletableDeferred<Boolean>()
        discoverWait[address] = wait
        // If the platform refuses to start discovery, false comes back at once without waiting.
        if (!gatt.discoverServices()) return false
        // A timeout after 15 s and a failed status both give false; the discovered tree is then
        // read through servicesJson.
        return (withTimeoutOrNull(15_000) { wait.await() }) ?: false
    }

    /**
     * Reads the platform's cached service tree, so it shows only what the last discovery filled
     * in: null means no connection, and an empty "services" array means nothing has been
     * discovered yet.
     */
    fun servicesJson(address: String): JsonObject? {
        val gatt = gatts[address] ?: return null
        return buildJsonObject {
            putJsonArray("services") {
                for (svc in gatt.services ?: emptyList<BluetoothGattService>()) {
                    add(buildJsonObject {
                        put("uuid", JsonPrimitive(svc.uuid.toString()))
                        // Any type other than primary is reported as "secondary".
                        put("type", JsonPrimitive(if (svc.type == BluetoothGattService.SERVICE_TYPE_PRIMARY) "primary" else "secondary"))
                        putJsonArray("included") {
                            for (inc in svc.includedServices ?: emptyList<BluetoothGattService>()) {
                                add(JsonPrimitive(inc.uuid.toString()))
                            }
                        }
                        putJsonArray("characteristics") {
                            for (ch in svc.characteristics ?: emptyList<BluetoothGattCharacteristic>()) {
                                add(buildJsonObject {
                                    put("uuid", JsonPrimitive(ch.uuid.toString()))
                                    // instanceId lets callers tell apart characteristics that
                                    // share a UUID, though read, write and notify address
                                    // characteristics by UUID alone.
                                    put("instanceId", JsonPrimitive(ch.instanceId))
                                    // properties and permissions are raw platform bitmasks; for
                                    // example PROPERTY_READ (0x02) plus PROPERTY_NOTIFY (0x10) is
                                    // sent as 18.
                                    put("properties", JsonPrimitive(ch.properties))
                                    put("permissions", JsonPrimitive(ch.permissions))
                                    putJsonArray("descriptors") {
                                        for (d in ch.descriptors ?: emptyList<BluetoothGattDescriptor>()) {
                                            // Only descriptor UUIDs are listed, not their values.
                                            add(JsonPrimitive(d.uuid.toString()))
                                        }
                                    }
                                })
                            }
                        }
                    })
                }
            }
        }
    }

    // ── characteristic read / write ───────────────────────────────────────
    suspend fun read(address: String, service: String, characteristic: String): ByteArray? {
        // Null covers no connection, an unknown service or characteristic, a read already pending,
        // a refused start, a failed status and a timeout alike.
        val gatt = gatts[address] ?: return null
        val ch = charOf(gatt, service, characteristic) ?: return null
        val wait = CompletableDeferred<ByteArray?>()
        // The waiter goes in before the read is issued, so an immediate callback finds it. The key
        // is per device and op kind, not per characteristic, so while a read on the same device
        // is pending, a second one fails at once and leaves the first its waiter.
        val key = opKey(gatt, "read")
        if (opWait.putIfAbsent(key, wait) != null) return null
        // Both branches issue the same call; the value arrives through whichever
        // onCharacteristicRead overload the platform invokes, and both complete the same waiter.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.readCharacteristic(ch)
        } else {
            @Suppress("DEPRECATION") gatt.readCharacteristic(ch)
        }
        // remove(key, wait) deletes the entry only while it still maps to this waiter, so it never
        // evicts another call's waiter.
        if (!started) return null.also { opWait.remove(key, wait) }
        // Removing after the wait clears the entry when no callback came within 10 s, freeing the
        // key for the next read.
        return withTimeoutOrNull(10_000) { wait.await() }.also { opWait.remove(key, wait) }
    }

    suspend fun write(
        address: String, service: String, characteristic: String, value: ByteArray, writeType: Int,
    ): Boolean {
        val gatt = gatts[address] ?: return false
        val ch = charOf(gatt, service, characteristic) ?: return false
        val wait = CompletableDeferred<ByteArray?>()
        // onCharacteristicWrite finds this waiter through opKey(gatt, "write") and completes it
        // with an empty array for success and null for failure.
        opWait[opKey(gatt, "write")] = wait
        // The API 33+ form takes the value and write type directly and returns a status code
        // rather than a Boolean.
        val started: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(ch, value, writeType) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            // The older form stages the type and value on the characteristic object before
            // writing, because the write sends whatever that object holds.
            @Suppress("DEPRECATION") run {
                ch.writeType = writeType
                ch.value = value
                gatt.writeCharacteristic(ch)
            }
        }
        if (!started) return false
        // The completed bytes are discarded; only whether the result was non-null within 10 s
        // decides success.
        return (withTimeoutOrNull(10_000) { wait.await() }) != null
    }

    // ── descriptors ───────────────────────────────────────────────────────
    suspend fun readDescriptor(address: String, service: String, characteristic: String, descriptor: String): ByteArray? {
        val gatt = gatts[address] ?: return null
        val d = descOf(gatt, service, characteristic, descriptor) ?: return null
        val wait = CompletableDeferred<ByteArray?>()
        // Keyed "dread"; both onDescriptorRead overloads complete this waiter, with the descriptor
        // value or null on a failed status.
        opWait[opKey(gatt, "dread")] = wait
        if (!gatt.readDescriptor(d)) return null
        return withTimeoutOrNull(10_000) { wait.await() }
    }

    suspend fun writeDescriptor(
        address: String, service: String, characteristic: String, descriptor: String, value: ByteArray,
    ): Boolean {
        val gatt = gatts[address] ?: return false
        val d = descOf(gatt, service, characteristic, descriptor) ?: return false
        val wait = CompletableDeferred<ByteArray?>()
        // Keyed "dwrite"; notify reaches the peer through this method as well.
        opWait[opKey(gatt, "dwrite")] = wait
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION") run {
                // Staged on the descriptor object first, because the deprecated write sends the
                // object's current value.
                d.value = value
                gatt.writeDescriptor(d)
            }
        }
        if (!started) return false
        // True only when onDescriptorWrite reported GATT_SUCCESS within 10 s.
        return (withTimeoutOrNull(10_000) { wait.await() }) != null
    }

    /** Enable/disable notifications+indications: local hook + CCCD write. */
    suspend fun notify(address: String, service: String, characteristic: String, enable: Boolean): Boolean {
        val gatt = gatts[address] ?: return false
        val ch = charOf(gatt, service, characteristic) ?: return false
        // This local step only decides whether the platform passes this characteristic's changes
        // to onCharacteristicChanged; if it fails, false comes back and nothing is written to the
        // peer.
        if (!gatt.setCharacteristicNotification(ch, enable)) return false
        val cccd = ch.getDescriptor(CCCD) ?: return true // local-only (no CCCD)
        // Disabling always writes the disable value; enabling prefers indication whenever the
        // INDICATE bit is set, e.g. properties 0x30 (NOTIFY 0x10 and INDICATE 0x20) choose
        // indication.
        val value = if (!enable) BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        else if (ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // Passes the descriptor as a UUID string, so descOf resolves it again, and the result is
        // that write's success.
        return writeDescriptor(address, service, characteristic, cccd.uuid.toString(), value)
    }

    // ── mtu / rssi / priority / phy / cache / reliable ───────────────────
    suspend fun requestMtu(address: String, mtu: Int): Int? {
        val gatt = gatts[address] ?: return null
        val wait = CompletableDeferred<Int>()
        // Keyed by address, so onMtuChanged, which also knows only the device, can find it.
        mtuWait[address] = wait
        if (!gatt.requestMtu(mtu)) return null
        val v = withTimeoutOrNull(10_000) { wait.await() } ?: return null
        // The -1 failure marker and a zero MTU both become null; a successful negotiation to 247
        // returns 247, which may be lower than the size requested.
        return v.takeIf { it > 0 }
    }

    suspend fun readRssi(address: String): Int? {
        val gatt = gatts[address] ?: return null
        val wait = CompletableDeferred<Int>()
        rssiWait[address] = wait
        if (!gatt.readRemoteRssi()) return null
        val v = withTimeoutOrNull(10_000) { wait.await() } ?: return null
        // A failed status arrives as Int.MIN_VALUE and becomes null; a real reading such as -62
        // passes through.
        return v.takeIf { it != Int.MIN_VALUE }
    }

    /**
     * No callback is awaited; the result only says whether the platform accepted the request.
     */
    fun connectionPriority(address: String, priority: Int): Boolean =
        gatts[address]?.requestConnectionPriority(priority) ?: false

    suspend fun setPhy(address: String, tx: Int, rx: Int, options: Int): Pair<Int, Int>? {
        val gatt = gatts[address] ?: return null
        val wait = CompletableDeferred<Pair<Int, Int>>()
        phyWait[address] = wait
        // setPreferredPhy returns nothing, so the callback is the only signal; with none within 10
        // s the result is null.
        gatt.setPreferredPhy(tx, rx, options)
        return withTimeoutOrNull(10_000) { wait.await() }
    }

    /**
     * Any failure to find, reach or invoke the method gives false.
     */
    fun refreshCache(address: String): Boolean {
        val gatt = gatts[address] ?: return false
        // hidden GATT cache refresh, reached by reflection
        return runCatching {
            val m = BluetoothGatt::class.java.getMethod("refresh")
            m.invoke(gatt) as Boolean
        }.getOrDefault(false)
    }

    /**
     * Each returns the platform's Boolean directly with no waiter; no reliable-write completion
     * callback is handled in gattCallback.
     */
    fun reliableBegin(address: String): Boolean = gatts[address]?.beginReliableWrite() ?: false
    fun reliableExecute(address: String): Boolean = gatts[address]?.executeReliableWrite() ?: false
    /**
     * Does nothing for an address with no handle.
     */
    fun reliableAbort(address: String) { gatts[address]?.abortReliableWrite() }

    /**
     * Stops the scan first, then disconnects and closes every handle; iterating a
     * ConcurrentHashMap does not throw if callbacks modify it meanwhile.
     */
    fun closeAll() {
        stopScan()
        for ((_, g) in gatts) {
            runCatching { g.disconnect() }
            runCatching { g.close() }
        }
        gatts.clear()
    }

    // ── helpers ───────────────────────────────────────────────────────────
    private fun charOf(gatt: BluetoothGatt, service: String, characteristic: String): BluetoothGattCharacteristic? {
        // Both UUIDs must parse, and a missing service or characteristic also gives null, which
        // callers turn into null or false.
        val su = parseUuid(service) ?: return null
        val cu = parseUuid(characteristic) ?: return null
        return gatt.getService(su)?.getCharacteristic(cu)
    }

    private fun descOf(
        gatt: BluetoothGatt, service: String, characteristic: String, descriptor: String,
    ): BluetoothGattDescriptor? {
        // The descriptor UUID is parsed first, so a malformed descriptor string fails before any
        // lookup.
        val du = parseUuid(descriptor) ?: return null
        return charOf(gatt, service, characteristic)?.getDescriptor(du)
    }

    /**
     * The address comes from the gatt's device rather than the caller's string, so the caller and
     * the callback always build the same key.
     */
    private fun opKey(gatt: BluetoothGatt, op: String) = "${gatt.device.address}:$op"

    /**
     * Every field is optional, so an object with none of them builds a filter that matches any
     * device.
     */
    private fun filterOf(obj: JsonObject): ScanFilter? {
        val b = ScanFilter.Builder()
        str(obj, "name")?.let { b.setDeviceName(it) }
        // Uppercased because Android expects address hex digits in upper case.
        str(obj, "address")?.let { b.setDeviceAddress(it.uppercase()) }
        // Only the first service UUID is used; if it fails to parse, no service filter is set.
        strArray(obj, "services").firstOrNull()?.let { parseUuid(it)?.let { u -> b.setServiceUuid(ParcelUuid(u)) } }
        // namePrefix is not applied to the filter.
        val mid = int(obj, "manufacturerId")
        val mdata = fromB64(str(obj, "manufacturerDataBase64"))
        // Manufacturer data is applied only when both the id and the data are present.
        if (mid != null && mdata != null) b.setManufacturerData(mid, mdata)
        // A build failure gives null, which startScan drops.
        return runCatching { b.build() }.getOrNull()
    }

    /**
     * Absent or unknown values fall back to balanced mode, all matches and legacy advertising.
     */
    private fun scanSettings(options: JsonObject?): ScanSettings {
        val b = ScanSettings.Builder()
        b.setScanMode(
            when (options?.let { str(it, "scanMode") }) {
                "lowPower" -> ScanSettings.SCAN_MODE_LOW_POWER
                "lowLatency" -> ScanSettings.SCAN_MODE_LOW_LATENCY
                "opportunistic" -> ScanSettings.SCAN_MODE_OPPORTUNISTIC
                else -> ScanSettings.SCAN_MODE_BALANCED
            },
        )
        // A positive delay makes the platform deliver results in batches through
        // onBatchScanResults, e.g. 5000 gives batches about every five seconds.
        options?.let { int(it, "reportDelayMs")?.toLong()?.let(b::setReportDelay) }
        b.setCallbackType(
            when (options?.let { str(it, "callbackType") }) {
                "first" -> ScanSettings.CALLBACK_TYPE_FIRST_MATCH
                "matchLost" -> ScanSettings.CALLBACK_TYPE_MATCH_LOST
                else -> ScanSettings.CALLBACK_TYPE_ALL_MATCHES
            },
        )
        // Legacy defaults to true, even when options exist but lack the key; the PHY choice below
        // applies only when legacy is false.
        b.setLegacy(options?.let { bool(it, "legacy", true) } ?: true)
        // An absent or unknown "phy" leaves the builder's default.
        when (options?.let { str(it, "phy") }) {
            "1m" -> b.setPhy(BluetoothDevice.PHY_LE_1M_MASK)
            "coded" -> b.setPhy(BluetoothDevice.PHY_LE_CODED)
            "all" -> b.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            else -> {}
        }
        return b.build()
    }

    private fun scanJson(result: ScanResult): JsonObject {
        val d = result.device
        // The name falls back from the device's name to the advertised name, then to an empty
        // string.
        val name = d.name ?: result.scanRecord?.deviceName ?: ""
        return buildJsonObject {
            // deviceId and address carry the same value, matching the deviceId used by the other
            // events.
            put("deviceId", JsonPrimitive(d.address ?: ""))
            put("address", JsonPrimitive(d.address ?: ""))
            put("name", JsonPrimitive(name))
            put("rssi", JsonPrimitive(result.rssi))
            // txPower and both PHY values are raw platform integers, sent unmapped.
            put("txPower", JsonPrimitive(result.txPower))
            put("isConnectable", JsonPrimitive(result.isConnectable))
            put("primaryPhy", JsonPrimitive(result.primaryPhy))
            put("secondaryPhy", JsonPrimitive(result.secondaryPhy))
            val rec = result.scanRecord
            // The record-derived keys appear only when a scan record exists, so listeners must
            // treat them as optional.
            if (rec != null) {
                putJsonArray("serviceUuids") {
                    for (u in rec.serviceUuids ?: emptyList<ParcelUuid>()) add(JsonPrimitive(u.uuid.toString()))
                }
                putJsonObject("serviceData") {
                    rec.serviceData?.forEach { (u, bytes) -> put(u.uuid.toString(), JsonPrimitive(b64(bytes))) }
                }
                putJsonObject("manufacturerData") {
                    rec.manufacturerSpecificData?.let { sp ->
                        for (i in 0 until sp.size()) put(sp.keyAt(i).toString(), JsonPrimitive(b64(sp.valueAt(i))))
                    }
                }
                // The raw advertisement bytes, base64-encoded, for callers that parse fields not
                // extracted above.
                rec.bytes?.let { put("advertisementBase64", JsonPrimitive(b64(it))) }
            }
        }
    }

    // ── the gatt callback (joins platform events to the waiters) ─────────
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val id = gatt.device.address
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            // Any state other than connected drops and closes the handle, so a later connect
            // starts fresh instead of returning early.
            if (!connected) {
                gatts.remove(id)
                gatt.close()
            }
            // State changes with no pending connect still emit the event below.
            connectWait.remove(id)?.complete(status == BluetoothGatt.GATT_SUCCESS && connected)
            emit("bluetooth.bleConnection", buildJsonObject {
                put("deviceId", JsonPrimitive(id))
                put("status", JsonPrimitive(status))
                put("connected", JsonPrimitive(connected))
            }.toString())
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            discoverWait.remove(gatt.device.address)?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
            value: ByteArray, status: Int,
        ) {
            // The API 33+ overload supplies the value directly; the deprecated one below reads it
            // from the characteristic object; both complete the same "read" waiter.
            opWait.remove(opKey(gatt, "read"))?.complete(if (status == BluetoothGatt.GATT_SUCCESS) value else null)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
        ) {
            opWait.remove(opKey(gatt, "read"))
                ?.complete(if (status == BluetoothGatt.GATT_SUCCESS) characteristic.value else null)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
        ) {
            // An empty array marks success and null marks failure, which write tests with != null.
            opWait.remove(opKey(gatt, "write"))?.complete(if (status == BluetoothGatt.GATT_SUCCESS) byteArrayOf() else null)
        }

        // Notifications and indications enabled by notify arrive here and are emitted rather than
        // awaited.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray,
        ) = emitChar(gatt, characteristic, value)

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
        ) = emitChar(gatt, characteristic, characteristic.value ?: byteArrayOf())

        override fun onDescriptorRead(
            gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray,
        ) {
            opWait.remove(opKey(gatt, "dread"))?.complete(if (status == BluetoothGatt.GATT_SUCCESS) value else null)
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            opWait.remove(opKey(gatt, "dread"))
                ?.complete(if (status == BluetoothGatt.GATT_SUCCESS) descriptor.value else null)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            opWait.remove(opKey(gatt, "dwrite"))?.complete(if (status == BluetoothGatt.GATT_SUCCESS) byteArrayOf() else null)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // The event is emitted on every change, including failures and changes with no pending
            // request, carrying the MTU the platform reported.
            mtuWait.remove(gatt.device.address)?.complete(if (status == BluetoothGatt.GATT_SUCCESS) mtu else -1)
            emit("bluetooth.bleMtu", buildJsonObject {
                put("deviceId", JsonPrimitive(gatt.device.address))
                put("mtu", JsonPrimitive(mtu))
            }.toString())
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            rssiWait.remove(gatt.device.address)
                ?.complete(if (status == BluetoothGatt.GATT_SUCCESS) rssi else Int.MIN_VALUE)
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            // Completed whatever the status, so setPhy can return the PHYs the platform reports
            // even after a failed update.
            phyWait.remove(gatt.device.address)?.complete(txPhy to rxPhy)
            emit("bluetooth.blePhy", buildJsonObject {
                put("deviceId", JsonPrimitive(gatt.device.address))
                put("txPhy", JsonPrimitive(txPhy))
                put("rxPhy", JsonPrimitive(rxPhy))
            }.toString())
        }

        // Forwarded, so a PHY read result also completes a pending setPhy and emits the same
        // event.
        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) =
            onPhyUpdate(gatt, txPhy, rxPhy, status)
    }

    /**
     * The service UUID is sent as an empty string when the characteristic has no service.
     */
    private fun emitChar(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
        emit("bluetooth.bleCharacteristic", buildJsonObject {
            put("deviceId", JsonPrimitive(gatt.device.address))
            put("service", JsonPrimitive(ch.service?.uuid?.toString() ?: ""))
            put("characteristic", JsonPrimitive(ch.uuid.toString()))
            put("base64", JsonPrimitive(b64(value)))
        }.toString())

    /**
     * The descriptor notify writes to switch notifications or indications on or off at the peer.
     */
    companion object { val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") }
}
