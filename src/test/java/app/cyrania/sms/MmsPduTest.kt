/*
 * Checks that an MMS send request built by MmsPdu parses back into its parts in order, and that
 * bytes which are not MMS parse to null. It also checks which dial strings
 * TelephonyBridge.isSafeE164 accepts.
 */
package app.cyrania.sms

import app.cyrania.telephony.TelephonyBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MmsPduTest {
    @Test fun sendReqPartsReadBackAndNonMmsBytesParseToNothing() {
        // The recipient contains spaces and parentheses, and the encoder is still expected to
        // produce parsable bytes.
        val pdu = MmsPdu.encodeSendReq("+1 (555) 010-0000", "Hi", "image/png", byteArrayOf(1, 2, 3))
        // An m-send.req shares the multipart body layout with m-retrieve.conf.
        val parts = MmsPdu.parseRetrieve(pdu)!!.parts
        // The text body becomes the first part, as text/plain, and the attachment the second.
        assertEquals(listOf("text/plain", "image/png"), parts.map { it.mime })
        assertEquals("Hi", parts[0].text)
        assertEquals(listOf<Byte>(1, 2, 3), parts[1].bytes.toList())
        assertNull(MmsPdu.parseRetrieve("plain text, no MMS".toByteArray()))
        // Empty input yields null instead of throwing.
        assertNull(MmsPdu.parseNotification(ByteArray(0)))
    }

    @Test fun onlyDialableE164NumbersAreSafe() {
        assertTrue(TelephonyBridge.isSafeE164("+4915112345678"))
        // A number without a leading plus is accepted.
        assertTrue(TelephonyBridge.isSafeE164("5551234"))
        assertFalse(TelephonyBridge.isSafeE164("*#06#"))
        assertFalse(TelephonyBridge.isSafeE164("+0123456"))
        // A service code, a zero right after the plus, and the six-digit "123456" are all refused.
        assertFalse(TelephonyBridge.isSafeE164("123456"))
    }
}
