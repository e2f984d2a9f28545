/*
 * Routes `bluetooth.*` bridge requests to handlers. The connect-level OS permission is checked
 * first, and unknown methods get an Err outcome. BLE methods pass through bleOwner, which checks
 * scan/advertise grants, pins the session to the first web app and starts adapter monitoring
 * before calling BleAdapterHost, BleCentral or BlePeripheral; those helpers report back through
 * the shared emit lambda to whichever web app owns the session at that moment. Classic serial
 * links live per web app in the sockets and macs maps, are filled by sppConnect or an accepted
 * sppListen client, and are drained by a startSppRead coroutine. shutdown or releaseIfOwner tears
 * everything down and clears the owner.
 */
package app.cyrania.bridge.modules

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import app.cyrania.bluetooth.BleAdapterHost
import app.cyrania.bluetooth.BleCentral
import app.cyrania.bluetooth.BlePeripheral
import app.cyrania.bluetooth.bool
import app.cyrania.bluetooth.fromB64
import app.cyrania.bluetooth.int
import app.cyrania.bridge.BridgeAccessoryPicks
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.BridgeService
import app.cyrania.bridge.jsonArg
import app.cyrania.ui.bluetooth.BluetoothEnableActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * `bluetooth.*` bridge: BLE central/peripheral via [BleCentral]/[BlePeripheral]
 * and classic serial over RFCOMM/SPP.
 *
 * Everything here is permission-gated, and BLE calls are pinned to one web app
 * per session.
 */
class BluetoothModule(private val context: Context) : BridgeModule {

  /**
   * SupervisorJob keeps one failing child (a read loop, the accept job or an event emit) from
   * cancelling the others, and the IO dispatcher suits the blocking read() and accept() calls
   * these coroutines make.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Null means no web app holds BLE. The first bleOwner call sets it and only shutdown clears it.
   * emit reads it at send time, so helper events go to whoever owns the session then.
   */
  private var sessionOwner: String? = null

  /**
   * At most one RFCOMM socket per web app id; sppConnect and an accepted sppListen client both
   * close the earlier entry before storing a new one.
   */
  private val sockets = ConcurrentHashMap<String, BluetoothSocket>()
  /**
   * Address of each web app's current link: the upper-cased mac for outgoing connects, or the
   * remote device's reported address (empty if null) for accepted ones. Removed together with the
   * socket in closeQuietly.
   */
  private val macs = ConcurrentHashMap<String, String>()
  /**
   * A single server socket for the whole module, not per web app; sppListen always calls
   * stopListen before opening a new one.
   */
  private var listenSocket: BluetoothServerSocket? = null
  private var listenJob: Job? = null

  /** Forwards BLE events to the web app that owns the session, if any. */
  private val emit: (String, String) -> Unit = { event, payload ->
    sessionOwner?.let { app ->
      BridgeService.instanceOrNull()?.let { svc ->
        scope.launch { emitEvent(svc, app, event, payload) }
      }
    }
  }
  /**
   * Property initialisers run in order, so ble exists before central and peripheral receive it;
   * all three share the same emit.
   */
  private val ble = BleAdapterHost(context, emit)
  private val central = BleCentral(context, ble, emit)
  private val peripheral = BlePeripheral(context, ble, emit)

  /**
   * The permission check comes before dispatch, so every method, even bleState or sppStatus,
   * returns os_permission_missing when BLUETOOTH_CONNECT (API 31+) or BLUETOOTH is not granted.
   */
  override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
    if (!hasConnectPermission()) {
      return BridgeOutcome.Err("os_permission_missing", "Bluetooth permission not granted")
    }
    // bleState, bleEnable and all spp* methods skip bleOwner; SPP state is kept per webAppId
    // instead of per session.
    return when (request.method) {
      // BLE
      "bluetooth.bleState" -> BridgeOutcome.Ok(ble.stateJson())
      "bluetooth.bleEnable" -> enable()
      "bluetooth.bleBonded" -> bleOwner(request) { ble.listenBonds(); BridgeOutcome.Ok(ble.bondedJson()) }
      "bluetooth.bleCreateBond" -> bleOwner(request) {
        // Device ids are upper-cased before reaching the helpers here and in every deviceId
        // handler below, so "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" are passed identically.
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        if (ble.createBond(d)) BridgeOutcome.Ok() else fail("createBond failed")
      }
      "bluetooth.bleRemoveBond" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        if (ble.removeBond(d)) BridgeOutcome.Ok() else fail("removeBond failed")
      }
      "bluetooth.bleScanStart" -> bleOwner(request) { scanStart(request) }
      "bluetooth.bleScanStop" -> bleOwner(request) { central.stopScan(); BridgeOutcome.Ok() }
      "bluetooth.bleAdvertiseStart" -> bleOwner(request) {
        ble.listenAdapter()
        // startAdvertise returns an error message or null; a message becomes an "unsupported" Err,
        // and null means success. addService and startScan follow the same convention.
        peripheral.startAdvertise(request.args)?.let { fail(it) } ?: BridgeOutcome.Ok()
      }
      "bluetooth.bleAdvertiseStop" -> bleOwner(request) { peripheral.stopAdvertise(); BridgeOutcome.Ok() }
      "bluetooth.bleServerAddService" -> bleOwner(request) {
        peripheral.addService(request.args)?.let { fail(it) } ?: BridgeOutcome.Ok()
      }
      "bluetooth.bleServerRemoveService" -> bleOwner(request) {
        val u = jsonArg(request.args, "uuid") ?: return@bleOwner missing("uuid")
        if (peripheral.removeService(u)) BridgeOutcome.Ok() else fail("remove failed")
      }
      "bluetooth.bleServerClear" -> bleOwner(request) { peripheral.clearServices(); BridgeOutcome.Ok() }
      "bluetooth.bleServerNotify" -> bleOwner(request) { serverNotify(request) }
      "bluetooth.bleServerRespond" -> bleOwner(request) {
        val id = jsonArg(request.args, "requestId") ?: return@bleOwner missing("requestId")
        // status defaults to 0. A missing or undecodable base64 body becomes an empty response
        // rather than an error, unlike bleWrite, which rejects it.
        val status = int(request.args, "status") ?: 0
        val data = fromB64(jsonArg(request.args, "base64")) ?: ByteArray(0)
        if (peripheral.respond(id, status, data)) BridgeOutcome.Ok() else fail("unknown requestId")
      }
      "bluetooth.bleConnect" -> bleOwner(request) { connect(request) }
      "bluetooth.bleDisconnect" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        central.disconnect(d); BridgeOutcome.Ok()
      }
      "bluetooth.bleServices" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        // A null service listing from the central is reported as "not connected".
        central.servicesJson(d)?.let { BridgeOutcome.Ok(it) } ?: fail("not connected")
      }
      "bluetooth.bleRead" -> bleOwner(request) { read(request) }
      "bluetooth.bleWrite" -> bleOwner(request) { write(request) }
      "bluetooth.bleReadDescriptor" -> bleOwner(request) { readDesc(request) }
      "bluetooth.bleWriteDescriptor" -> bleOwner(request) { writeDesc(request) }
      "bluetooth.bleReliableWriteBegin" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        if (central.reliableBegin(d)) BridgeOutcome.Ok() else fail("begin failed")
      }
      "bluetooth.bleReliableWriteExecute" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        if (central.reliableExecute(d)) BridgeOutcome.Ok() else fail("execute failed")
      }
      "bluetooth.bleReliableWriteAbort" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        central.reliableAbort(d); BridgeOutcome.Ok()
      }
      "bluetooth.bleNotifyStart" -> bleOwner(request) { notify(request, true) }
      "bluetooth.bleNotifyStop" -> bleOwner(request) { notify(request, false) }
      "bluetooth.bleReadRssi" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        central.readRssi(d)?.let { BridgeOutcome.Ok(buildJsonObject { put("rssi", JsonPrimitive(it)) }) }
          ?: fail("rssi failed")
      }
      "bluetooth.bleRequestMtu" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        // Without an mtu argument 512 is requested; the reply carries the value requestMtu
        // returns, not the requested one.
        val mtu = int(request.args, "mtu") ?: 512
        central.requestMtu(d, mtu)?.let { BridgeOutcome.Ok(buildJsonObject { put("mtu", JsonPrimitive(it)) }) }
          ?: fail("mtu failed")
      }
      "bluetooth.bleSetPhy" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        // txPhy and rxPhy default to 1 and options to 0; the pair setPhy returns is echoed back as
        // txPhy (first) and rxPhy (second).
        val tx = int(request.args, "txPhy") ?: 1
        val rx = int(request.args, "rxPhy") ?: 1
        val opts = int(request.args, "options") ?: 0
        central.setPhy(d, tx, rx, opts)?.let {
          BridgeOutcome.Ok(buildJsonObject { put("txPhy", JsonPrimitive(it.first)); put("rxPhy", JsonPrimitive(it.second)) })
        } ?: fail("phy failed")
      }
      "bluetooth.bleConnectionPriority" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        // Any priority other than "high" or "lowPower", including none, selects balanced.
        val p = when (jsonArg(request.args, "priority")) {
          "high" -> BluetoothGatt.CONNECTION_PRIORITY_HIGH
          "lowPower" -> BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
          else -> BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        }
        if (central.connectionPriority(d, p)) BridgeOutcome.Ok() else fail("priority failed")
      }
      "bluetooth.bleRefreshCache" -> bleOwner(request) {
        val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return@bleOwner missing("deviceId")
        // Whatever refreshCache returns is placed under "refreshed" in an Ok outcome; this method
        // never reports fail.
        BridgeOutcome.Ok(buildJsonObject { put("refreshed", JsonPrimitive(central.refreshCache(d))) })
      }
      // SPP / RFCOMM
      "bluetooth.sppConnect" -> sppConnect(request)
      "bluetooth.sppWrite" -> sppWrite(request)
      "bluetooth.sppClose" -> sppClose(request)
      "bluetooth.sppStatus" -> sppStatus(request)
      "bluetooth.sppListen" -> sppListen(request)
      "bluetooth.sppListenStop" -> { stopListen(); BridgeOutcome.Ok() }
      else -> BridgeOutcome.Err("unsupported", request.method)
    }
  }

  /**
   * Pin BLE to one web app per session: the first BLE caller owns the adapter
   * (scanner/GATT/advertiser are device-wide), a different web app is refused,
   * and a missing BLUETOOTH_SCAN/ADVERTISE grant is surfaced before touching the
   * adapter. Ownership is cleared by [shutdown].
   */
  private suspend fun bleOwner(
    request: BridgeRequest,
    block: suspend () -> BridgeOutcome,
  ): BridgeOutcome {
    // Grants are checked before ownership, so a caller lacking SCAN/ADVERTISE is refused without
    // claiming the session.
    if (!hasScanAdvertiseIfNeeded(request.method)) {
      return BridgeOutcome.Err("os_permission_missing", "BLUETOOTH_SCAN/ADVERTISE not granted")
    }
    val owner = sessionOwner
    // The first caller claims the session; later calls with the same webAppId pass through
    // unchanged.
    if (owner == null) sessionOwner = request.webAppId
    else if (owner != request.webAppId) {
      return BridgeOutcome.Err("not_granted", "bluetooth in use by another web app")
    }
    ble.listenAdapter { bleOwnerClose() } // monitor the adapter state on every BLE call
    return block()
  }

  private fun scanStart(request: BridgeRequest): BridgeOutcome {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
    ) {
      return BridgeOutcome.Err("os_permission_missing", "BLUETOOTH_SCAN not granted")
    }
    // startScan's error string, if any, becomes a fail outcome; null means the scan started.
    return central.startScan(request.args)?.let { fail(it) } ?: BridgeOutcome.Ok()
  }

  private suspend fun connect(request: BridgeRequest): BridgeOutcome {
    val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return missing("deviceId")
    val auto = bool(request.args, "autoConnect", false)
    // With autoConnect absent it defaults to false. Ok is returned once connect succeeds; the
    // result of discover does not change the outcome.
    if (!central.connect(d, auto)) return fail("connect failed")
    // Services are discovered once per connection, so bleServices, read, write and notify find them.
    central.discover(d)
    return BridgeOutcome.Ok()
  }

  private suspend fun read(request: BridgeRequest): BridgeOutcome {
    val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return missing("deviceId")
    val s = jsonArg(request.args, "service") ?: return missing("service")
    val c = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
    val bytes = central.read(d, s, c) ?: return fail("read failed")
    // NO_WRAP yields one line with no trailing newline; for example 3 read bytes become 4 Base64
    // characters.
    return BridgeOutcome.Ok(buildJsonObject { put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP))) })
  }

  private suspend fun write(request: BridgeRequest): BridgeOutcome {
    val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return missing("deviceId")
    val s = jsonArg(request.args, "service") ?: return missing("service")
    val c = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
    // An absent base64 argument and one that fails to decode are both reported as "base64
    // required".
    val data = fromB64(jsonArg(request.args, "base64")) ?: return missing("base64")
    // An absent or unrecognised writeType uses the default write type, which expects a response.
    val wt = when (jsonArg(request.args, "writeType")) {
      "noResponse" -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      "signed" -> BluetoothGattCharacteristic.WRITE_TYPE_SIGNED
      else -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    }
    return if (central.write(d, s, c, data, wt)) BridgeOutcome.Ok() else fail("write failed")
  }

  private suspend fun readDesc(request: BridgeRequest): BridgeOutcome {
    val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return missing("deviceId")
    val s = jsonArg(request.args, "service") ?: return missing("service")
    val c = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
    val de = jsonArg(request.args, "descriptor") ?: return missing("descriptor")
    val bytes = central.readDescriptor(d, s, c, de) ?: return fail("readDescriptor failed")
    return BridgeOutcome.Ok(buildJsonObject { put("base64", JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP))) })
  }

  private suspend fun writeDesc(request: BridgeRequest): BridgeOutcome {
    val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return missing("deviceId")
    val s = jsonArg(request.args, "service") ?: return missing("service")
    val c = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
    val de = jsonArg(request.args, "descriptor") ?: return missing("descriptor")
    val data = fromB64(jsonArg(request.args, "base64")) ?: return missing("base64")
    return if (central.writeDescriptor(d, s, c, de, data)) BridgeOutcome.Ok() else fail("writeDescriptor failed")
  }

  private suspend fun notify(request: BridgeRequest, on: Boolean): BridgeOutcome {
    val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return missing("deviceId")
    val s = jsonArg(request.args, "service") ?: return missing("service")
    val c = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
    return if (central.notify(d, s, c, on)) BridgeOutcome.Ok() else fail("notify failed")
  }

  private fun serverNotify(request: BridgeRequest): BridgeOutcome {
    val d = jsonArg(request.args, "deviceId")?.uppercase() ?: return missing("deviceId")
    val s = jsonArg(request.args, "service") ?: return missing("service")
    val c = jsonArg(request.args, "characteristic") ?: return missing("characteristic")
    val data = fromB64(jsonArg(request.args, "base64")) ?: return missing("base64")
    // Only the exact value "indicate" asks for a confirmed indication; any other value, or none,
    // sends a plain notification.
    val confirm = jsonArg(request.args, "confirm") == "indicate"
    return if (peripheral.notify(d, s, c, data, confirm)) BridgeOutcome.Ok() else fail("serverNotify failed")
  }

  /** Show the Enable-Bluetooth consent UI and await the user's choice. */
  private suspend fun enable(): BridgeOutcome {
    // A device with no adapter fails here, and an adapter that is already on returns enabled=true
    // without showing any UI.
    val adapter = ble.adapter() ?: return fail("Bluetooth not available")
    if (adapter.isEnabled) return BridgeOutcome.Ok(buildJsonObject { put("enabled", JsonPrimitive(true)) })
    val requestId = UUID.randomUUID().toString()
    // The deferred is registered under requestId before the activity starts, so the activity's
    // answer always finds a waiter. The call then suspends at await until that answer arrives.
    val deferred = BridgeAccessoryPicks.registerBleEnable(requestId)
    context.startActivity(Intent(context, BluetoothEnableActivity::class.java).apply {
      // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
      // itself an activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      putExtra("requestId", requestId)
    })
    val granted = deferred.await()
    return BridgeOutcome.Ok(buildJsonObject { put("enabled", JsonPrimitive(granted)) })
  }

  private suspend fun sppConnect(request: BridgeRequest): BridgeOutcome {
    // Upper-cased once, as getRemoteDevice takes it and disconnect events report it (aa:bb:… becomes AA:BB:…).
    val mac = jsonArg(request.args, "mac")?.uppercase()
    if (mac == null) return BridgeOutcome.Err("invalid_args", "mac required")
    // Upper-casing happens first, but the pattern accepts both cases anyway; for example
    // "AA:BB:CC:DD:EE" (five pairs) is rejected.
    if (!MAC_REGEX.matches(mac)) return BridgeOutcome.Err("invalid_args", "mac must match AA:BB:CC:DD:EE:FF")
    val uuidStr = jsonArg(request.args, "uuid") ?: SPP_UUID
    val uuid = runCatching { UUID.fromString(uuidStr) }.getOrNull()
      ?: return BridgeOutcome.Err("invalid_args", "invalid uuid")
    // This web app's previous link is closed before the new attempt, so a failed connect leaves it
    // with no link rather than the old one.
    closeQuietly(request.webAppId)
    val adapter = BluetoothAdapter.getDefaultAdapter()
      ?: return BridgeOutcome.Err("unsupported", "Bluetooth not available")
    if (!adapter.isEnabled) return BridgeOutcome.Err("unsupported", "Bluetooth is disabled")
    // connect() blocks until the RFCOMM link is up or fails, so the whole sequence runs on the IO
    // dispatcher.
    return withContext(Dispatchers.IO) {
      var socket: BluetoothSocket? = null
      try {
        socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(uuid)
        socket.connect()
        // Both maps are filled before startSppRead, because it reads macs[webAppId] at start to
        // label the later disconnect event.
        sockets[request.webAppId] = socket
        macs[request.webAppId] = mac
        startSppRead(request.webAppId, socket)
        BridgeOutcome.Ok()
      } catch (e: Exception) {
        // The half-built socket is closed on any failure; it was never stored in the maps, since
        // storing happens only after connect succeeds.
        runCatching { socket?.close() }
        fail(e.message ?: "connect failed")
      }
    }
  }

  /** Pump inbound bytes from an SPP socket to the web app until it closes. */
  internal fun startSppRead(webAppId: String, socket: BluetoothSocket) {
    // The address of this link, for the disconnect event once it ends.
    val address = macs[webAppId]
    scope.launch {
      // Each sppData event carries at most 1024 bytes; for example, 3000 bytes arriving together
      // are sent as three or more events.
      val buffer = ByteArray(1024)
      try {
        val input = socket.inputStream
        while (true) {
          val n = input.read(buffer)
          // read() returns -1 at end of stream, which ends the loop normally.
          if (n < 0) break
          val payload = buildJsonObject {
            // Only the first n bytes are encoded; the rest of the buffer may still hold data from
            // an earlier read.
            put("base64", JsonPrimitive(Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP)))
          }.toString()
          BridgeService.instanceOrNull()?.emit(webAppId, "bluetooth.sppData", payload)
        }
      } catch (_: Exception) {
        // socket closed or broken; end the read loop quietly
      } finally {
        // The identity check stops a replaced socket's loop from closing the newer link stored
        // under the same web app id.
        if (sockets[webAppId] === socket) closeQuietly(webAppId)
        // Only the owning web app receives the disconnect event.
        val disconnectPayload = buildJsonObject {
          put("connected", JsonPrimitive(false))
          // The address is empty when no mac was recorded for this web app when the loop started.
          put("address", JsonPrimitive(address ?: ""))
        }.toString()
        BridgeService.instanceOrNull()?.emit(webAppId, "bluetooth.sppConnection", disconnectPayload)
      }
    }
  }

  private suspend fun sppWrite(request: BridgeRequest): BridgeOutcome {
    // Without a stored socket for this web app the write is refused as "not connected".
    val socket = sockets[request.webAppId]
      ?: return BridgeOutcome.Err("invalid_args", "not connected")
    val text = jsonArg(request.args, "text")
    val base64Arg = jsonArg(request.args, "base64")
    // text takes precedence when both text and base64 are given, and is encoded as UTF-8.
    val bytes = if (text != null) {
      text.toByteArray()
    } else {
      fromB64(base64Arg ?: return BridgeOutcome.Err("invalid_args", "text or base64 required"))
        ?: return BridgeOutcome.Err("invalid_args", "invalid base64")
    }
    return sppWrite(socket, bytes)
  }

  private fun sppClose(request: BridgeRequest): BridgeOutcome {
    closeQuietly(request.webAppId)
    return BridgeOutcome.Ok()
  }

  private fun sppStatus(request: BridgeRequest): BridgeOutcome {
    val socket = sockets[request.webAppId]
    // A stored socket that no longer reports isConnected counts as disconnected, and the mac is
    // then left out.
    val connected = socket != null && socket.isConnected
    return BridgeOutcome.Ok(
      buildJsonObject {
        put("connected", JsonPrimitive(connected))
        if (connected) macs[request.webAppId]?.let { put("mac", JsonPrimitive(it)) }
      },
    )
  }

  /** Accept one incoming SPP connection (event-on-accept), not a long-lived listener. */
  private fun sppListen(request: BridgeRequest): BridgeOutcome {
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return fail("Bluetooth not available")
    // An absent uuid falls back to SPP_UUID; a malformed one fails before any listener is touched.
    val uuid = parseListenUuid(jsonArg(request.args, "uuid") ?: SPP_UUID) ?: return fail("invalid uuid")
    // Any previous listener is stopped first, since only one server socket is kept.
    stopListen()
    listenSocket = try {
      // Opening the server socket can throw IOException, which becomes a fail outcome and leaves
      // listenSocket null.
      adapter.listenUsingRfcommWithServiceRecord("FreedomSPP", uuid)
    } catch (e: IOException) {
      return fail(e.message ?: "listen failed")
    }
    listenJob = scope.launch {
        try {
            // Accepts a single client, then closes the server socket and its service record. A
            // null listenSocket, which happens after stopListen, ends the job.
            val accepted = listenSocket?.let { server -> server.accept().also { runCatching { server.close() } } }
                ?: return@launch
            // An earlier connection of this web app is closed, not left open behind the new one.
            closeQuietly(request.webAppId)
            sockets[request.webAppId] = accepted
            // The address may be null on the device object; an empty string is stored so the event
            // and sppStatus still have a value.
            macs[request.webAppId] = accepted.remoteDevice?.address ?: ""
            val payload = buildJsonObject {
                put("connected", JsonPrimitive(true))
                put("address", JsonPrimitive(macs[request.webAppId] ?: ""))
            }.toString()
            BridgeService.instanceOrNull()?.emit(request.webAppId, "bluetooth.sppConnection", payload)
            // Read from the accepted socket just like an outgoing connection.
            startSppRead(request.webAppId, accepted)
        } catch (_: Exception) {
            // socket closed while blocked in accept(), or stopListen's close --
            // end quietly rather than leaking an uncaught coroutine exception.
        }
    }
    // Ok means listening has started. An actual client is reported later through the
    // bluetooth.sppConnection event.
    return BridgeOutcome.Ok()
  }

  /** Parse the listen service UUID, or null if it is malformed. */
  private fun parseListenUuid(s: String): UUID? = runCatching { UUID.fromString(s) }.getOrNull()

  private fun stopListen() {
    // Cancelling the job alone does not interrupt a blocking accept(). Closing the server socket
    // makes accept() throw, and the job catches that and ends.
    listenJob?.cancel()
    listenJob = null
    runCatching { listenSocket?.close() }
    listenSocket = null
  }

  internal fun closeQuietly(webAppId: String) {
    // Closing the removed socket also makes the matching read loop's read() throw, so that loop
    // ends and emits its disconnect event.
    runCatching { sockets.remove(webAppId)?.close() }
    macs.remove(webAppId)
  }

  /** Shut down only if [webAppId] owns the Bluetooth session. */
  fun releaseIfOwner(webAppId: String) {
    // A web app that does not own the session, including when no one owns it, causes no teardown.
    if (sessionOwner == webAppId) shutdown()
  }

  /**
   * Teardown: close all SPP/BLE sockets and clear the BLE session owner, so the
   * next web app's first BLE call isn't refused as "bluetooth in use by another
   * web app".
   */
  fun shutdown() {
    // SPP sockets of every web app are closed here, not only the BLE owner's. The keys are copied
    // to a list first because closeQuietly removes entries during the loop.
    stopListen()
    sockets.keys.toList().forEach { closeQuietly(it) }
    central.closeAll(); peripheral.close(); ble.close()
    // The owner is cleared last, after the helpers are closed.
    sessionOwner = null
  }

  /** BLUETOOTH_CONNECT (API 31+) or legacy BLUETOOTH (pre-12). */
  private fun hasConnectPermission(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED
    } else {
      ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) ==
        PackageManager.PERMISSION_GRANTED
    }

  /** API 31+ split scan/advertise out; require it only for BLE (RFCOMM uses CONNECT). */
  private fun hasScanAdvertiseIfNeeded(method: String): Boolean {
    // Before API 31 only the legacy permission exists, and invoke has already checked it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    // Matching is by substring of the method name; for example "bluetooth.bleScanStart" needs
    // SCAN, "bluetooth.bleServerNotify" needs ADVERTISE, and "bluetooth.bleConnect" needs neither.
    if (method.contains("Scan") &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    if (method.contains("Advertise") || method.contains("Server")) {
      return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) ==
        PackageManager.PERMISSION_GRANTED
    }
    return true
  }

  /**
   * Runs when the adapter goes off while a web app owns BLE: tears down the peripheral side and
   * every central connection.
   */
  private fun bleOwnerClose() {
    // sessionOwner is left as is, so the same web app keeps BLE ownership after the adapter turns
    // off.
    peripheral.close()
    central.closeAll()
  }

  /**
   * Writes [bytes] to [socket]'s output stream and flushes it, off the
   * caller's thread. Any failure is reported as an Err.
   */
  private suspend fun sppWrite(socket: BluetoothSocket, bytes: ByteArray): BridgeOutcome =
    withContext(Dispatchers.IO) {
      // The output stream is flushed after the write. Any exception, from either step, becomes an
      // "unsupported" Err carrying its message.
      runCatching {
        socket.outputStream.write(bytes)
        socket.outputStream.flush()
        BridgeOutcome.Ok()
      }.getOrElse { e ->
        BridgeOutcome.Err("unsupported", e.message ?: "write failed")
      }
    }

  /** Forwards an event for [owner] to the given service. */
  private suspend fun emitEvent(
    service: BridgeService,
    owner: String,
    event: String,
    payload: String,
  ) {
    service.emit(owner, event, payload)
  }

  /**
   * invalid_args marks missing caller input, and unsupported marks operations the adapter or
   * helpers could not carry out.
   */
  private fun missing(name: String) = BridgeOutcome.Err("invalid_args", "$name required")
  private fun fail(msg: String) = BridgeOutcome.Err("unsupported", msg)

  companion object {
    // The default service UUID for both sppConnect and sppListen when no uuid argument is given.
    private const val SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB"
    // Six colon-separated hex pairs in either case; for example "0a:1B:2c:3D:4e:5F" matches, while
    // dashes or a missing pair do not.
    private val MAC_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
  }
}
