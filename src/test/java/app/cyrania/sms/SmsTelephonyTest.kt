/*
 * Covers the SMS and telephony modules for an app holding both capabilities. It checks listing,
 * sending, marking read and deleting messages. It follows incoming SMS and MMS from the broadcast
 * through to the stored rows, the holder's events and notifications, and covers compose requests,
 * calls and the call log. setUp starts the BridgeService and keeps it, because Robolectric only
 * records service starts; deliverStarts hands each recorded start to onStartCommand. Events are
 * read from the pending-events table, since no page is open.
 */
package app.cyrania.sms

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeService
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.InstalledWebApp
import app.cyrania.telephony.CallsState
import app.cyrania.telephony.FreedomInCallService
import app.cyrania.ui.host.WebViewHostActivity
import com.android.internal.telecom.IInCallAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SmsTelephonyTest {
    private lateinit var holder: InstalledWebApp
    private lateinit var service: BridgeService
    private val resolver get() = TestHost.app.contentResolver

    @Before fun setUp() {
        TestHost.setUp()
        service = TestHost.startBridgeService()
        holder = TestHost.install("Phone", "https://phone.example", mapOf(Capability.SMS to GrantLevel.WHILE_USING, Capability.TELEPHONY to GrantLevel.WHILE_USING))
    }

    /**
     * Casts the outcome, so a non-Ok result fails the test with a ClassCastException.
     */
    private fun ok(method: String, args: String = "{}") = (TestHost.invoke(holder, method, args) as BridgeOutcome.Ok).value

    /** The service handles every start the app asked for, as the system would. */
    private fun deliverStarts() {
        TestHost.idle()
        while (true) {
            val start = shadowOf(TestHost.app).nextStartedService ?: break
            // Starts without an action are popped but not handed to the service.
            if (start.action != null) service.onStartCommand(start, 0, 1)
        }
    }

    private fun events(name: String) = TestHost.let {
        // Returns the JSON payloads of the holder's queued events with the given name, oldest
        // first.
        runBlocking { it.app.database.pendingEvents().forApp(holder.id) }.filter { e -> e.event == name }.map { e -> Json.parseToJsonElement(e.payloadJson).jsonObject }
    }

    private fun notificationTitles() =
        shadowOf(TestHost.app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") }

    @Test fun smsModuleMergesListsSendsMarksReadAndDeletes() {
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply { put("address", "+15550100"); put("body", "Hi"); put("date", 1_000L) })
        // The MMS has date 2 and subject "Photo"; its sender lives in a separate addr row,
        // inserted on the next line.
        val mms = resolver.insert(Telephony.Mms.Inbox.CONTENT_URI, ContentValues().apply { put("date", 2L); put("sub", "Photo"); put("thread_id", 1) })!!
        resolver.insert(Uri.parse("content://mms/${mms.lastPathSegment}/addr"), ContentValues().apply { put("address", "+15550100"); put("type", 137) })
        // Both messages come from +15550100 and form a single thread, whose snippet is the SMS
        // body.
        assertEquals("Hi", ok("sms.listThreads").jsonArray.single().jsonObject["snippet"]!!.jsonPrimitive.content)
        val messages = ok("sms.listMessages").jsonArray.map { it.jsonObject }
        // Newest first: the MMS (2 s) before the SMS (1 s).
        assertEquals(listOf("true", "false"), messages.map { it["isMms"]!!.jsonPrimitive.content })
        assertEquals("+15550100", messages[0]["address"]!!.jsonPrimitive.content)

        ok("sms.send", """{"to":"+15550111","body":"On my way"}""")
        // The sent parameters are read from the shadow of the manager for the default SMS
        // subscription.
        val manager = TestHost.app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
        val sms = shadowOf(manager).lastSentTextMessageParams
        assertEquals("+15550111", sms.destinationAddress)
        // An MMI string is refused before anything is sent.
        assertEquals(BridgeOutcome.Err("invalid_args", "refusing MMI"), TestHost.invoke(holder, "sms.send", """{"to":"*#06#","body":"x"}"""))
        ok("sms.sendMms", """{"to":"+15550111","body":"Look"}""")
        // The outgoing MMS content is handed over through a content URI under the app's own files
        // authority.
        assertTrue(shadowOf(manager).lastSentMultimediaMessageParams.contentUri.toString().startsWith("content://app.cyrania.files/"))

        // Because the list is newest first, index 1 is the SMS.
        val smsId = messages[1]["id"]!!.jsonPrimitive.content
        ok("sms.markRead", """{"id":"$smsId"}""")
        assertEquals("true", ok("sms.listMessages").jsonArray.map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == smsId }["read"]!!.jsonPrimitive.content)
        // MMS ids carry an "mms:" prefix, which sets them apart from SMS ids.
        ok("sms.delete", """{"id":"mms:${mms.lastPathSegment}"}""")
        val left = ok("sms.listMessages").jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        // Only the named MMS disappears; another MMS row is still there.
        assertTrue("mms:${mms.lastPathSegment}" !in left && left.any { it.startsWith("mms:") })
    }

    @Test fun incomingSmsIsStoredAndReachesTheHolderWithANotification() {
        val deliver = Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .setPackage(TestHost.app.packageName)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("15550100", "Hello there")))
            .putExtra("format", "3gpp")
        // Sent as an SMS_DELIVER broadcast limited to this package, with one PDU in 3gpp format.
        TestHost.app.sendBroadcast(deliver)
        // The receiver hands the work on as a service start, so the start has to be delivered
        // before the row exists.
        deliverStarts()
        resolver.query(Telephony.Sms.CONTENT_URI, arrayOf("address", "body", "type"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Hello there", it.getString(1))
            // The incoming message is stored with the inbox message type.
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, it.getInt(2))
        }
        TestHost.await { events("sms.received").isNotEmpty() && "SMS from +15550100" in notificationTitles() }
        assertEquals("Hello there", events("sms.received").single()["body"]!!.jsonPrimitive.content)
    }

    @Test fun incomingMmsIsDownloadedStoredAndAFailedDownloadStoresNothing() {
        pushNotification()
        // The WAP push causes a download request for the location URL given in the notification.
        val download = shadowOf(SmsManager.getDefault()).lastDownloadedMultimediaMessageParams
        assertEquals("http://mmsc.example/m1", download.locationUrl)
        val done = shadowOf(download.downloadedIntent).savedIntent
        // Writes the retrieved message to the path named in the completion intent, standing in for
        // the download that the system would perform.
        File(done.getStringExtra(MmsDownloadReceiver.EXTRA_PATH)!!).writeBytes(retrieveConf())
        // Sent as an ordered broadcast so that the receiver can read RESULT_OK as the result code.
        TestHost.app.sendOrderedBroadcast(done, null, null, null, Activity.RESULT_OK, null, null)
        deliverStarts()
        resolver.query(Uri.parse("content://mms/1/part"), arrayOf("ct", "text"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The part's content type came in the general form, with a charset parameter.
            assertEquals("text/plain", it.getString(0))
            assertEquals("Hello MMS", it.getString(1))
        }
        TestHost.await { events("sms.mmsReceived").isNotEmpty() && "MMS from +15550100" in notificationTitles() }
        assertEquals("Photo", events("sms.mmsReceived").single()["subject"]!!.jsonPrimitive.content)

        pushNotification()
        val failed = shadowOf(shadowOf(SmsManager.getDefault()).lastDownloadedMultimediaMessageParams.downloadedIntent).savedIntent
        // RESULT_CANCELED marks the download as failed.
        TestHost.app.sendOrderedBroadcast(failed, null, null, null, Activity.RESULT_CANCELED, null, null)
        deliverStarts()
        // Still only the one MMS row from before, so the failed download stored nothing.
        resolver.query(Telephony.Mms.CONTENT_URI, null, null, null, null)!!.use { assertEquals(1, it.count) }

        // A notification without a download address is reported at once, with its sender and subject.
        pushNotification(pushBytes("+15550155", "Text only", location = null))
        deliverStarts()
        TestHost.await { events("sms.mmsReceived").size == 3 }
        val textOnly = events("sms.mmsReceived").single { it["subject"]!!.jsonPrimitive.content == "Text only" }
        assertEquals("+15550155", textOnly["from"]!!.jsonPrimitive.content)
    }

    @Test fun sendToAndRespondViaMessageComposeAtTheHolder() {
        // The body comes from the smsto URI's query and is percent-decoded.
        ActivityScenario.launch<SendToActivity>(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100?body=See%20you")))
        TestHost.await { shadowOf(TestHost.app).peekNextStartedActivity() != null }
        assertEquals(holder.id, shadowOf(TestHost.app).nextStartedActivity.getStringExtra(WebViewHostActivity.EXTRA_WEB_APP_ID))
        // Started directly with an sms: URI and EXTRA_TEXT, as the system does for a quick reply
        // to a call.
        Robolectric.buildService(RespondViaMessageService::class.java).create().get()
            .onStartCommand(Intent().setData(Uri.parse("sms:+15550122")).putExtra(Intent.EXTRA_TEXT, "Busy"), 0, 1)
        deliverStarts()
        TestHost.await { events("sms.composeRequested").size == 2 }
        // Both routes produce a compose request for the holder; compared as a set, so their order
        // does not matter.
        assertEquals(setOf("+15550100" to "See you", "+15550122" to "Busy"), events("sms.composeRequested").map {
            it["to"]!!.jsonPrimitive.content to it["body"]!!.jsonPrimitive.content
        }.toSet())
    }

    @Test fun telephonyPlacesCallsActsOnTheCallBehindTheRoleAndReadsTheLog() {
        // Without the CALL_PHONE OS permission the call is refused with os_permission_missing.
        assertEquals("os_permission_missing", (TestHost.invoke(holder, "telephony.call", """{"e164":"+15550100"}""") as BridgeOutcome.Err).code)
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
        ok("telephony.call", """{"e164":"+15550100"}""")
        // The outgoing call goes through TelecomManager, and the number appears as the address's
        // scheme-specific part.
        assertEquals("+15550100", shadowOf(TestHost.app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart)
        assertEquals("invalid_args", (TestHost.invoke(holder, "telephony.call", """{"e164":"*#06#"}""") as BridgeOutcome.Err).code)

        // Answering needs the default dialer role, which is only added on the next line.
        assertEquals(BridgeOutcome.Err("role_missing", "Default dialer role required"), TestHost.invoke(holder, "telephony.answer"))
        shadowOf(TestHost.app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        val (call, adapterCalls) = ringingCall()
        // CallsState outlives a single test, so the call is removed in finally even if an
        // assertion fails.
        CallsState.add(call)
        try {
            ok("telephony.answer")
            // The answer reaches the call through its in-call adapter as answerCall.
            assertEquals("answerCall", adapterCalls.last())
        } finally {
            CallsState.remove(call)
        }
        resolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply { put("number", "+15550100"); put("type", 1); put("date", 5L); put("duration", 60L) })
        val logged = ok("telephony.listCalls").jsonArray.single().jsonObject
        assertEquals("+15550100", logged["number"]!!.jsonPrimitive.content)
        // Call log rows are deleted by the id that listCalls returned.
        ok("telephony.deleteCall", """{"id":"${logged["id"]!!.jsonPrimitive.content}"}""")
        assertEquals(0, ok("telephony.listCalls").jsonArray.size)
    }

    @Test fun inCallServiceSendsCallEventsToTheTelephonyHolder() {
        // The in-call service is built directly, without a binding from Telecom.
        val inCall = Robolectric.buildService(FreedomInCallService::class.java).create().get()
        val (call, _) = ringingCall()
        inCall.onCallAdded(call)
        // Adding and then removing a ringing call should produce incoming, ringing-state and ended
        // events, and an "Incoming call" notification.
        inCall.onCallRemoved(call)
        deliverStarts()
        TestHost.await { events("telephony.ended").isNotEmpty() && "Incoming call" in notificationTitles() }
        assertEquals("+15550100", events("telephony.incoming").single()["e164"]!!.jsonPrimitive.content)
        assertEquals("ringing", events("telephony.state").single()["state"]!!.jsonPrimitive.content)
    }

    /** A ringing incoming call from +15550100 whose in-call adapter records what is asked of it. */
    private fun ringingCall(): Pair<Call, MutableList<String>> {
        val asked = mutableListOf<String>()
        // Every adapter method just records its name and returns null.
        val binder = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, _ ->
            asked.add(m.name); null
        } as IInCallAdapter
        // The constructor is not public, so the Call is built through reflection, with a stub
        // adapter wrapped around the recording proxy.
        val call = ReflectionHelpers.callConstructor(
            Call::class.java,
            ClassParameter.from(android.telecom.Phone::class.java, null),
            ClassParameter.from(String::class.java, "call-1"),
            ClassParameter.from(InCallAdapter::class.java, InCallAdapter(binder)),
            ClassParameter.from(String::class.java, TestHost.app.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType, 35),
        )
        shadowOf(call).setDetails(
            CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:+15550100")).setState(Call.STATE_RINGING)
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build(),
        )
        // Details and state are set separately, because the call reports each through its own
        // getter.
        shadowOf(call).setState(Call.STATE_RINGING)
        return call to asked
    }

    /**
     * By default this is a notification from +15550100 with subject "Photo" and a download
     * location; the broadcast is aimed at WapPushDeliverReceiver itself.
     */
    private fun pushNotification(pdu: ByteArray = pushBytes("+15550100", "Photo", "http://mmsc.example/m1")) {
        TestHost.app.sendBroadcast(
            Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setClass(TestHost.app, WapPushDeliverReceiver::class.java)
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu),
        )
        TestHost.idle()
    }

    /**
     * Builds a notification as fixed header codes followed by NUL-terminated strings. The sender
     * field is preceded by a length byte equal to from.size + 1: for "+15550100/TYPE=PLMN" with
     * its NUL that is 20 + 1 = 21. The location field is appended only when location is not null.
     */
    private fun pushBytes(sender: String, subject: String, location: String?): ByteArray {
        // The + 0 uses the plus operator defined at the end of this class to append a single zero
        // byte.
        val from = "$sender/TYPE=PLMN".toByteArray() + 0
        return byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x98.toByte()) + "t1".toByteArray() + 0 +
            byteArrayOf(0x8D.toByte(), 0x90.toByte(), 0x89.toByte(), (from.size + 1).toByte(), 0x80.toByte()) + from +
            byteArrayOf(0x96.toByte()) + subject.toByteArray() + 0 +
            (location?.let { byteArrayOf(0x83.toByte()) + it.toByteArray() + 0 } ?: ByteArray(0))
    }

    /** An m-retrieve.conf with a text part whose content type is in the general form, and a JPEG part. */
    private fun retrieveConf(): ByteArray {
        val from = "+15550100/TYPE=PLMN".toByteArray() + 0
        val text = "Hello MMS".toByteArray()
        val headers = byteArrayOf(3, 0x83.toByte(), 0x81.toByte(), 0xEA.toByte())
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
        return byteArrayOf(0x8C.toByte(), 0x84.toByte(), 0x89.toByte(), (from.size + 1).toByte(), 0x80.toByte()) + from +
            byteArrayOf(0x96.toByte()) + "Photo".toByteArray() + 0 + byteArrayOf(0x84.toByte(), 0xA3.toByte()) +
            byteArrayOf(2, headers.size.toByte(), text.size.toByte()) + headers + text +
            byteArrayOf(1, jpeg.size.toByte(), 0x9E.toByte()) + jpeg
    }

    /** A GSM SMS-DELIVER PDU from international number [digits] with 7-bit [text]. */
    private fun deliverPdu(digits: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // The length written is the digit count, not the byte count: 8 for "15550100".
        out.write(0x00); out.write(0x04); out.write(digits.length); out.write(0x91)
        // Digits are packed two per byte with the nibbles swapped, and an odd count is padded with
        // F; "15550100" becomes 0x51 0x55 0x10 0x00.
        digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach { out.write(((it[1].digitToInt(16)) shl 4) or it[0].digitToInt(16)) }
        out.write(0x00); out.write(0x00)
        out.write(byteArrayOf(0x62, 0x21, 0x61, 0, 0, 0, 0))
        // The length field counts characters, not bytes.
        out.write(text.length)
        var acc = 0
        var bits = 0
        for (c in text) {
            // Packs 7 bits per character and writes each full byte as it fills. For "Hi": 72 waits
            // with 7 bits; adding 105 shl 7 gives 13512 over 14 bits, so 0xC8 is written and 52 is
            // left over 6 bits.
            acc = acc or (c.code shl bits)
            bits += 7
            while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
        }
        // The leftover bits go out as a final byte; for "Hi" that is 0x34.
        if (bits > 0) out.write(acc and 0xFF)
        return out.toByteArray()
    }

    /**
     * Lets "+ 0" append one byte to a ByteArray; the Int is cut down to its low byte.
     */
    private operator fun ByteArray.plus(b: Int): ByteArray = this + b.toByte()
}
