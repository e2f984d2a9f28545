/*
 * Exercises the Bluetooth, NFC and USB bridge methods for one web app that holds all three while
 * in use, through TestHost.invoke against Robolectric shadows of the system services. A call that
 * blocks on a device runs on a background thread through whileWaiting, while the test plays the
 * device; the main looper is pumped until the outcome lands. Some tests end by installing a second
 * app and showing that it is refused a resource the first app holds.
 */
package app.cyrania.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.InstalledWebApp
import app.cyrania.ui.nfc.NfcReadActivity
import app.cyrania.ui.usb.UsbPermissionActivity
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class AccessoriesTest {
    private lateinit var app: InstalledWebApp
    /**
     * Read again on each use, because each test has a new application.
     */
    private val adapter: BluetoothAdapter get() = TestHost.app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before fun setUp() {
        TestHost.setUp()
        app = TestHost.install("Gadgets", "https://gadgets.example", listOf(Capability.BLUETOOTH, Capability.NFC, Capability.USB).associateWith { GrantLevel.WHILE_USING })
        // The adapter is on in every test, but permissions are left to each test, so the first
        // test can see the refusal.
        shadowOf(adapter).setEnabled(true)
    }

    private fun grantBluetooth() = shadowOf(TestHost.app).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
    )

    private fun ok(method: String, args: String = "{}", from: InstalledWebApp = app) =
        (TestHost.invoke(from, method, args) as BridgeOutcome.Ok).value

    /** Runs a call that waits on the device in the background; [device] plays the device meanwhile. */
    private fun whileWaiting(method: String, args: String, waitMs: Long = 10_000, device: () -> Unit): BridgeOutcome {
        // Set by the background thread and read by the test thread inside the await loop.
        var out: BridgeOutcome? = null
        // Started on the test thread first, so the background invoke finds this instance through
        // instanceOrNull instead of building its own.
        TestHost.startBridgeService()
        Thread { out = TestHost.invoke(app, method, args) }.start()
        device()
        // The test thread keeps pumping the main looper, so callbacks posted there reach the
        // blocked call.
        TestHost.await(waitMs) { out != null }
        return out!!
    }

    @Test fun bleStateNeedsConnectPermissionThenReportsTheAdapter() {
        // Before the Bluetooth permissions are granted, bleState is refused with
        // os_permission_missing.
        assertEquals(BridgeOutcome.Err("os_permission_missing", "Bluetooth permission not granted"), TestHost.invoke(app, "bluetooth.bleState"))
        grantBluetooth()
        val state = ok("bluetooth.bleState").jsonObject
        assertEquals("true", state["enabled"]!!.jsonPrimitive.content)
        assertEquals("on", state["state"]!!.jsonPrimitive.content)
    }

    @Test fun scanResultReachesTheAppAndBleIsPinnedToIt() {
        grantBluetooth()
        ok("bluetooth.bleScanStart")
        // Starting the scan registered exactly one callback on the shadow scanner; the test feeds
        // it one result with RSSI -40.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        callback.onScanResult(1, ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), null, -40, 0))
        // The scan result is stored as a pending event for this app, so the test polls the
        // database until it appears.
        TestHost.await { runBlocking { TestHost.app.database.pendingEvents().forApp(app.id) }.any { it.event == "bluetooth.bleScanResult" } }
        val other = TestHost.install("Other", "https://other.example", mapOf(Capability.BLUETOOTH to GrantLevel.WHILE_USING))
        // While this app scans, Bluetooth is pinned to it, so another app with its own grant is
        // still refused.
        assertEquals(BridgeOutcome.Err("not_granted", "bluetooth in use by another web app"), TestHost.invoke(other, "bluetooth.bleScanStop"))
    }

    @Test fun connectDiscoversTheServicesThatBleServicesListsAndSppConnects() {
        grantBluetooth()
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        val heartRate = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val bpm = BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        // A lower-case address reaches the same device as the upper-case one.
        val connected = whileWaiting("bluetooth.bleConnect", """{"deviceId":"aa:bb:cc:dd:ee:02"}""") {
            // Waits for the connect call to open a GATT handle, adds the heart-rate service for
            // discovery, then reports the connection.
            TestHost.await { shadowOf(device).bluetoothGatts.isNotEmpty() }
            shadowOf(shadowOf(device).bluetoothGatts.single()).addDiscoverableService(BluetoothGattService(heartRate, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(bpm) })
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
        assertEquals(BridgeOutcome.Ok(), connected)
        val services = ok("bluetooth.bleServices", """{"deviceId":"aa:bb:cc:dd:ee:02"}""").jsonObject["services"]!!.jsonArray
        assertEquals(heartRate.toString(), services.single().jsonObject["uuid"]!!.jsonPrimitive.content)
        // Two reads at once: one is refused at once, and the other gets the device's answer.
        val reads = ConcurrentLinkedQueue<BridgeOutcome>()
        // Both threads read the same characteristic; the short ids 180d and 2a37 must match the
        // full UUIDs above.
        repeat(2) { Thread { reads.add(TestHost.invoke(app, "bluetooth.bleRead", """{"deviceId":"AA:BB:CC:DD:EE:02","service":"180d","characteristic":"2a37"}""")) }.start() }
        TestHost.await { reads.isNotEmpty() }
        // The outcome that arrives first is the refusal, because the device has not answered the
        // other read yet.
        assertEquals(BridgeOutcome.Err("unsupported", "read failed"), reads.single())
        val gatt = shadowOf(device).bluetoothGatts.single()
        // Answering the pending read with the one byte 72 releases the other thread; its outcome
        // carries that byte in base64.
        shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, bpm, byteArrayOf(72), BluetoothGatt.GATT_SUCCESS)
        TestHost.await { reads.size == 2 }
        assertEquals("SA==", (reads.last() as BridgeOutcome.Ok).value!!.jsonObject["base64"]!!.jsonPrimitive.content)
        // SPP is given a lower-case MAC, and sppStatus reports it upper-cased.
        ok("bluetooth.sppConnect", """{"mac":"00:11:22:33:44:aa"}""")
        assertEquals("00:11:22:33:44:AA", ok("bluetooth.sppStatus").jsonObject["mac"]!!.jsonPrimitive.content)
    }

    @Test fun connectThatTimesOutLeavesNoHandleBehind() {
        grantBluetooth()
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03")
        // The device never answers; after 20 s the attempt fails and its handle is closed.
        val connected = whileWaiting("bluetooth.bleConnect", """{"deviceId":"AA:BB:CC:DD:EE:03"}""", waitMs = 25_000) {
            TestHost.await { shadowOf(device).bluetoothGatts.isNotEmpty() }
            // Advances fake main-looper time by 21 s, past the 20 s limit, with no connection
            // change in between.
            TestHost.idle(21_000)
        }
        assertEquals(BridgeOutcome.Err("unsupported", "connect failed"), connected)
        // The one GATT handle that was opened is closed, and later calls treat the device as not
        // connected.
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
        assertEquals(BridgeOutcome.Err("unsupported", "not connected"), TestHost.invoke(app, "bluetooth.bleServices", """{"deviceId":"AA:BB:CC:DD:EE:03"}"""))
    }

    @Test fun nfcReadReturnsTheTagIdAndItsText() {
        // NFC needs the system feature, the hardware flag and an enabled adapter all set, or
        // nfc.read cannot proceed.
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val nfc = NfcAdapter.getDefaultAdapter(TestHost.app)
        shadowOf(nfc).setEnabled(true)
        val read = whileWaiting("nfc.read", "{}") {
            // nfc.read starts an activity; the test launches it from the recorded intent, as the
            // system would.
            TestHost.await { shadowOf(TestHost.app).peekNextStartedActivity() != null }
            ActivityScenario.launch<NfcReadActivity>(shadowOf(TestHost.app).nextStartedActivity)
            // The NDEF tech's extras, under the keys Tag reads for that tech, carrying a text
            // record.
            val ndef = Bundle().apply {
                putParcelable("ndefmsg", NdefMessage(NdefRecord.createTextRecord("en", "Hello tag")))
                putInt("ndefmaxlength", 64); putInt("ndefcardstate", 1); putInt("ndeftype", 2)
            }
            // Id bytes 0x04 and 0xA1 come back as idHex "04a1": lower-case hex, two digits per
            // byte.
            shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte()), intArrayOf(6), arrayOf(ndef), 0))
        }
        val tag = (read as BridgeOutcome.Ok).value as JsonObject
        assertEquals("04a1", tag["idHex"]!!.jsonPrimitive.content)
        assertEquals("Hello tag", tag["ndefText"]!!.jsonPrimitive.content)
    }

    @Test fun usbDeviceIsListedPermittedAndOpenedByOneAppAtATime() {
        val usb = TestHost.app.getSystemService(UsbManager::class.java)
        // A device with vendor id 0x1234 and product id 0x5678; every call on the serial-reader
        // proxy returns null.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Acme", "Probe", "1.0", emptyArray(), "S1", false, false, false, false, false)
            .build(Proxy.newProxyInstance(IUsbSerialReader::class.java.classLoader, arrayOf(IUsbSerialReader::class.java)) { _, _, _ -> null } as IUsbSerialReader)
        // Listed but not yet permitted (false), so usb.list works while opening needs the
        // permission flow.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        assertEquals("Probe", ok("usb.list").jsonArray.single().jsonObject["productName"]!!.jsonPrimitive.content)
        val permitted = whileWaiting("usb.requestPermission", """{"deviceName":"/dev/bus/usb/001/002"}""") {
            TestHost.await { shadowOf(TestHost.app).peekNextStartedActivity()?.component?.className == UsbPermissionActivity::class.java.name }
            ActivityScenario.launch<UsbPermissionActivity>(shadowOf(TestHost.app).nextStartedActivity)
            // The system's answer to the permission request.
            shadowOf(usb).addOrUpdateUsbDevice(device, true)
            // The permission broadcast the waiting call listens for, sent only to this package
            // with the granted extra.
            TestHost.app.sendBroadcast(Intent("app.cyrania.USB_PERMISSION").setPackage(TestHost.app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
        assertEquals("true", ((permitted as BridgeOutcome.Ok).value as JsonObject)["granted"]!!.jsonPrimitive.content)
        // After the grant, the first app opens the device.
        assertEquals("true", ok("usb.open", """{"deviceName":"/dev/bus/usb/001/002"}""").jsonObject["opened"]!!.jsonPrimitive.content)
        val other = TestHost.install("Other", "https://other.example", mapOf(Capability.USB to GrantLevel.WHILE_USING))
        // While the device is open in the first app, a second app with its own USB grant is
        // refused.
        assertEquals(BridgeOutcome.Err("not_granted", "device is open in another web app"), TestHost.invoke(other, "usb.open", """{"deviceName":"/dev/bus/usb/001/002"}"""))
    }
}
