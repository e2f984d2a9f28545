/*
 * Drives the mail wake path end to end against a real IMAPS mailbox served locally by GreenMail.
 * Messages are put straight into the mailbox. mail.configure is refused when a field is blank, and
 * once valid it starts polling. Only FLWAKE messages that carry a correct HMAC turn into mail.wake
 * events for the app holding MAIL, and plain mail is left in the mailbox.
 */
package app.cyrania.mail

import app.cyrania.TestHost
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.catalog.Capability
import app.cyrania.catalog.GrantLevel
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The wake mailbox is a GreenMail IMAPS server on 127.0.0.1:993 (IMAP with TLS from the start).
 * GreenMail's TLS setup needs the JDK's own TLS provider rather than Robolectric's Conscrypt.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailWakeTest {
    /**
     * A new server for each test instance; it is started in setUp and stopped in tearDown.
     */
    private val mail = GreenMail(ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS))
    private val secret = "s3cret"

    @Before fun setUp() {
        TestHost.setUp()
        mail.start()
        // The login name is the mail address itself, with password "pw".
        mail.setUser("wake@example.test", "wake@example.test", "pw")
    }

    @After fun tearDown() = mail.stop()

    private fun deliver(body: String) {
        val message = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress("sender@example.test"))
            setRecipient(Message.RecipientType.TO, InternetAddress("wake@example.test"))
            subject = "wake"
            setText(body)
        }
        // Places the message in the user's mailbox directly, without going through SMTP.
        mail.userManager.getUser("wake@example.test").deliver(message)
    }

    /**
     * The signature is computed with MailPoller.hmacHex over "FLWAKE <url>", the same function the
     * poller uses to check it.
     */
    private fun signed(url: String) = "FLWAKE $url " + MailPoller.hmacHex(secret, "FLWAKE $url")

    @Test fun signedWakesReachTheHolderBadOnesAreRefusedAndOtherMailStays() {
        val holder = TestHost.install("Inbox", "https://inbox.example", mapOf(Capability.MAIL to GrantLevel.WHILE_USING))
        assertEquals(
            BridgeOutcome.Err("invalid_args", "host, user, password and hmacSecret must not be blank"),
            TestHost.invoke(holder, "mail.configure", """{"host":"127.0.0.1","user":"wake@example.test","password":" ","hmacSecret":"$secret"}"""),
        )
        // Delivered before configure, so that the first poll finds it.
        deliver(signed("https://inbox.example/first"))
        TestHost.invoke(holder, "mail.configure", """{"host":"127.0.0.1","user":"wake@example.test","password":"pw","hmacSecret":"$secret"}""")
        val status = (TestHost.invoke(holder, "mail.status") as BridgeOutcome.Ok).value.jsonObject
        // The status reports only these three keys; neither the password nor the secret is
        // returned.
        assertEquals(setOf("configured", "host", "user"), status.keys)

        // The service polls at once after configure; that poll delivers the first wake.
        val wakes = { runBlocking { TestHost.app.database.pendingEvents().forApp(holder.id) }.filter { it.event == "mail.wake" } }
        // A longer wait, since the first poll has to open a TLS connection.
        TestHost.await(15_000) { wakes().isNotEmpty() }

        deliver(signed("https://inbox.example/second"))
        // A signature that does not match the text, so the poller must refuse it.
        deliver("FLWAKE https://inbox.example/forged 00ff")
        deliver("Hello, just a normal message")
        val polled = (TestHost.invoke(holder, "mail.pollNow") as BridgeOutcome.Ok).value.jsonObject
        // Of the three new messages only the signed one counts as handled.
        assertEquals(1, polled["handled"]!!.jsonPrimitive.content.toInt())
        TestHost.await { wakes().size == 2 }
        assertEquals(
            listOf("https://inbox.example/first", "https://inbox.example/second"),
            wakes().map { Json.parseToJsonElement(it.payloadJson).jsonObject["url"]!!.jsonPrimitive.content },
        )
        // Only FLWAKE messages are deleted; the plain one stays.
        assertEquals(listOf("Hello, just a normal message"), mail.getReceivedMessagesForDomain("example.test").map { (it.content as String).trim() })
    }
}
