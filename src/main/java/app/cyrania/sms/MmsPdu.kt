package app.cyrania.sms

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Minimal self-contained MMS PDU codec. Parses an inbound m-notification-ind (to get the download
 * URL) and m-retrieve.conf (to get the sender + parts), and encodes an m-send.req carrying one text
 * part and optionally one image part.
 *
 * MMS header fields use WAP binary encoding:
 *  - "short integer" values are a single byte with the top bit set (value 0..127)
 *  - well-known field tokens are single byte codes
 *  - strings are NUL-terminated; an "encoded string" may be preceded by a value-length and a
 *    charset short-integer
 */
object MmsPdu {

    // Well-known field/token codes.
    private const val CONTENT_LOCATION = 0x83
    /**
     * Field codes are written with the top bit already set, so each one fits in a single header
     * byte.
     */
    private const val CONTENT_TYPE = 0x84
    private const val FROM = 0x89
    private const val MESSAGE_TYPE = 0x8C
    private const val MMS_VERSION = 0x8D
    private const val SUBJECT = 0x96
    private const val TO = 0x97
    private const val TRANSACTION_ID = 0x98

    // X-Mms-Message-Type values.
    private const val SEND_REQ = 0x80
    private const val NOTIFICATION_IND = 0x82
    private const val RETRIEVE_CONF = 0x84

    // Address token inside an encoded From: value-length block.
    private const val ADDRESS_PRESENT = 0x80
    private const val INSERT_ADDRESS = 0x81

    // X-Mms-MMS-Version: 1.0  (short integer = 0x80 | 0x10).
    private const val MMS_VERSION_1_0 = 0x90

    // Media content types (short-integer content-type codes).
    private const val CT_TEXT_PLAIN = 0x03
    private const val CT_GIF = 0x1D
    private const val CT_JPEG = 0x1E
    private const val CT_PNG = 0x20
    private const val CT_MIXED = 0x23

    /** Hard cap on attachment size. */
    const val MAX_ATTACHMENT_BYTES = 512 * 1024

    /** One encoded part ready to write. */
    private class EncodedPart(val shortType: Int, val data: ByteArray)

    /** Build an m-send.req. [body] may be blank; [attachment] may be null (text-only). */
    fun encodeSendReq(to: String, body: String?, mime: String?, attachment: ByteArray?): ByteArray {
        val parts = ArrayList<EncodedPart>()
        if (!body.isNullOrBlank()) {
            parts.add(EncodedPart(CT_TEXT_PLAIN, body.toByteArray(Charsets.UTF_8)))
        }
        if (attachment != null && attachment.isNotEmpty()) {
            parts.add(EncodedPart(shortType(mime ?: "image/jpeg"), attachment))
        }
        /**
         * Throws IllegalArgumentException when the body is blank and the attachment is null or
         * empty.
         */
        require(parts.isNotEmpty()) { "empty MMS" }

        val h = ByteArrayOutputStream()
        h.write(MESSAGE_TYPE); h.write(SEND_REQ)
        /**
         * The transaction id is the 32 hex digits of a random UUID, written NUL-terminated.
         */
        writeTextHeader(h, TRANSACTION_ID, UUID.randomUUID().toString().replace("-", ""))
        h.write(MMS_VERSION); h.write(MMS_VERSION_1_0)
        // From:  insert-address
        h.write(FROM); h.write(1); h.write(INSERT_ADDRESS)
        writeTextHeader(h, TO, plmn(to))
        h.write(CONTENT_TYPE)
        /**
         * Short integer 0x80 | 0x23 gives 0xA3, multipart.mixed.
         */
        h.write(0x80 or CT_MIXED) // short-integer media type

        val b = ByteArrayOutputStream()
        /**
         * Body layout: part count, then for each part the header length, data length, headers,
         * then data.
         */
        writeUintvar(b, parts.size)
        for (p in parts) {
            val pin = ByteArrayOutputStream()
            // Each part header holds only its content type, so the header length is always 1.
            pin.write(0x80 or p.shortType) // short-integer content-type for this part
            val headers = pin.toByteArray()
            writeUintvar(b, headers.size)
            writeUintvar(b, p.data.size)
            b.write(headers)
            b.write(p.data)
        }
        return h.toByteArray() + b.toByteArray()
    }

    /** Parse an inbound m-notification-ind → what we need to fetch it over HTTP. */
    fun parseNotification(raw: ByteArray): MmsNotification? {
        val start = locateMms(raw) ?: return null
        val r = Reader(start)
        var from = ""
        var subject = ""
        var location = ""
        var messageType = -1
        while (r.hasRemaining()) {
            val field = r.u8()
            when (field) {
                MESSAGE_TYPE -> messageType = r.u8()
                FROM -> from = readFrom(r)
                SUBJECT -> subject = r.encodedString()
                CONTENT_LOCATION -> location = r.text()
                MMS_VERSION -> r.u8()
                TRANSACTION_ID -> r.text()
                // Content-Type terminates the header block; anything after is the message body.
                CONTENT_TYPE -> { skipContentType(r); break }
                else -> skipUnknown(r, field)
            }
        }
        if (messageType != NOTIFICATION_IND && location.isBlank()) return null
        return MmsNotification(from = from, subject = subject, contentLocation = location)
    }

    /** Parse a downloaded m-retrieve.conf → sender + media parts. */
    fun parseRetrieve(raw: ByteArray): RetrievedMms? {
        val start = locateMms(raw) ?: return null
        val r = Reader(start)
        var from = ""
        var subject = ""
        while (r.hasRemaining()) {
            val field = r.u8()
            when (field) {
                MESSAGE_TYPE -> r.u8()
                FROM -> from = readFrom(r)
                SUBJECT -> subject = r.encodedString()
                TO -> r.encodedString()
                TRANSACTION_ID -> r.text()
                MMS_VERSION -> r.u8()
                CONTENT_TYPE -> { skipContentType(r); break }
                else -> skipUnknown(r, field)
            }
        }
        val parts = parseMultipart(r)
        return RetrievedMms(from, subject, parts)
    }

    private fun parseMultipart(r: Reader): List<MmsPart> {
        if (!r.hasRemaining()) return emptyList()
        val count = r.uintvar()
        val out = ArrayList<MmsPart>()
        // Reads at most 16 parts, and stops early once the input runs out.
        for (i in 0 until count.coerceAtMost(16)) {
            if (!r.hasRemaining()) break
            val headersLen = r.uintvar()
            val dataLen = r.uintvar()
            // Reader.bytes clamps both lengths to the bytes remaining, so a truncated part comes
            // back short rather than throwing.
            val headerBlock = r.bytes(headersLen)
            val data = r.bytes(dataLen)
            val mime = parsePartContentType(headerBlock)
            // Text parts are decoded as UTF-8, and any charset parameter is ignored.
            val text = if (mime.startsWith("text/")) data.toString(Charsets.UTF_8) else null
            val name = when {
                mime.contains("jpeg") || mime.contains("jpg") -> "image.jpg"
                mime.contains("png") -> "image.png"
                mime.contains("gif") -> "image.gif"
                mime.startsWith("text/") -> "text.txt"
                else -> "part.bin"
            }
            out.add(MmsPart(mime, name, data, text))
        }
        return out
    }

    /** Extract the content-type from a part's header block (starts with that type). */
    private fun parsePartContentType(headers: ByteArray): String {
        if (headers.isEmpty()) return "application/octet-stream"
        val first = headers[0].toInt() and 0xFF
        // A byte with the top bit set is a well-known short-integer type; a value length (0..31)
        // starts the general form, a media type followed by parameters such as the charset;
        // anything else is a string cut at NUL or ';'.
        return if (first >= 0x80) {
            wellKnownMime(first and 0x7F)
        } else if (first <= 31) {
            val r = Reader(headers)
            r.valueLength()
            when {
                !r.hasRemaining() -> "application/octet-stream"
                r.peek() >= 0x80 -> wellKnownMime(r.u8() and 0x7F)
                else -> r.text().substringBefore(';').ifBlank { "application/octet-stream" }
            }
        } else {
            // constrained-media / text: NUL-terminated string
            String(headers, Charsets.US_ASCII).substringBefore('\u0000').substringBefore(';')
                .ifBlank { "application/octet-stream" }
        }
    }

    private fun wellKnownMime(id: Int): String = when (id) {
        CT_TEXT_PLAIN -> "text/plain"
        CT_JPEG -> "image/jpeg"
        CT_PNG -> "image/png"
        CT_GIF -> "image/gif"
        CT_MIXED -> "application/vnd.wap.multipart.mixed"
        else -> "application/octet-stream"
    }

    /**
     * Any type not matched here is encoded as JPEG.
     */
    private fun shortType(mime: String): Int = when {
        mime.contains("png") -> CT_PNG
        mime.contains("gif") -> CT_GIF
        mime.startsWith("text/") -> CT_TEXT_PLAIN
        else -> CT_JPEG
    }

    private fun plmn(to: String): String {
        // Keeps only digits and '+': "+1 (555) 010-0000" becomes "+15550100000/TYPE=PLMN".
        val digits = to.filter { it.isDigit() || it == '+' }
        return "$digits/TYPE=PLMN"
    }

    // ---- low-level writers ----

    private fun writeTextHeader(out: ByteArrayOutputStream, header: Int, value: String) {
        out.write(header)
        out.write(value.toByteArray(Charsets.US_ASCII))
        out.write(0)
    }

    /**
     * Big-endian 7-bit groups, with the high bit set on every byte but the last. 300 is written as
     * 0x82 0x2C, and negative values are written as 0x00.
     */
    private fun writeUintvar(out: ByteArrayOutputStream, value: Int) {
        var v = value.coerceAtLeast(0)
        val stack = ArrayDeque<Int>()
        stack.addFirst(v and 0x7F)
        v = v ushr 7
        while (v > 0) {
            stack.addFirst((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        for (b in stack) out.write(b)
    }

    // ---- low-level reader ----

    /** Start at the first X-Mms-Message-Type tag (0x8C); null if there is none (no MMS PDU). */
    private fun locateMms(raw: ByteArray): ByteArray? {
        // Any bytes before the first message-type tag are dropped.
        val idx = raw.indexOf(MESSAGE_TYPE.toByte())
        return if (idx >= 0) raw.copyOfRange(idx, raw.size) else null
    }

    private class Reader(private val b: ByteArray) {
        var pos = 0
        fun hasRemaining() = pos < b.size
        fun peek() = b[pos].toInt() and 0xFF
        /**
         * Returns 0 past the end instead of throwing, which ends uintvar and text loops on
         * truncated input.
         */
        fun u8(): Int = if (pos < b.size) (b[pos++].toInt() and 0xFF) else 0
        fun skip(n: Int) { pos = (pos + n).coerceAtMost(b.size) }
        fun bytes(n: Int): ByteArray {
            val end = (pos + n).coerceAtMost(b.size)
            val out = b.copyOfRange(pos, end)
            pos = end
            return out
        }
        fun uintvar(): Int {
            var res = 0
            // Stops after at most 5 bytes, which is enough for 32 bits.
            repeat(5) {
                val c = u8()
                res = (res shl 7) or (c and 0x7F)
                if (c and 0x80 == 0) return res
            }
            return res
        }
        /** NUL-terminated text. */
        fun text(): String {
            val start = pos
            while (pos < b.size && b[pos] != 0.toByte()) pos++
            val s = String(b.copyOfRange(start, pos), Charsets.US_ASCII)
            // The NUL is consumed only when present, so unterminated text runs to the end.
            if (pos < b.size) pos++ // skip NUL
            return s
        }
        /** A value-length: short length (0-30) or a uintvar length. */
        fun valueLength(): Int {
            val first = u8()
            // Values 0..30 are the length itself; 31 is a quote byte followed by a uintvar length.
            return if (first < 31) first else uintvar()
        }
        /** Encoded-string (plain or length/charset-prefixed text), returned as a plain String. */
        fun encodedString(): String {
            if (!hasRemaining()) return ""
            val first = peek()
            // A length-prefixed value has its charset dropped, and the text is always read as
            // US-ASCII.
            if (first <= 31) {
                valueLength()
                if (hasRemaining() && peek() >= 0x80) u8() // drop charset short-integer
            }
            return text()
        }
    }

    private fun skipContentType(r: Reader) {
        if (!r.hasRemaining()) return
        val first = r.peek()
        when {
            first <= 30 -> { val len = r.u8(); r.skip(len) } // short length
            first == 31 -> { r.u8(); val len = r.uintvar(); r.skip(len) } // quoted uintvar length
            first >= 0x80 -> r.u8() // short-integer
            else -> r.text()        // NUL-terminated text
        }
    }

    /** Skips the value of an unhandled header; headers without the top bit set carry text. */
    private fun skipUnknown(r: Reader, header: Int) {
        if (!r.hasRemaining()) return
        val first = r.peek()
        when {
            (header and 0x80) == 0 -> r.text()
            // The value forms are a short length, a quoted uintvar length, a short integer, or
            // else text.
            first <= 30 -> { val len = r.u8(); r.skip(len) }
            first == 31 -> { r.u8(); r.skip(r.uintvar()) }
            first >= 0x80 -> r.u8()
            else -> r.text()
        }
    }

    /** From: = value-length {Address-present token, encoded-string} | Insert-address | text. */
    private fun readFrom(r: Reader): String {
        val len = r.valueLength()
        if (len <= 0) return ""
        val start = r.pos
        var addr = ""
        val t = r.u8()
        when (t) {
            // After an address-present token the address is NUL-terminated text.
            ADDRESS_PRESENT -> addr = r.text()
            INSERT_ADDRESS -> addr = ""
            else -> { r.pos = start; addr = r.text() }
        }
        // Jumps to the end of the value-length block, whatever the branch consumed.
        r.pos = start + len
        // "+15550100000/TYPE=PLMN" becomes "+15550100000".
        return addr.substringBefore("/TYPE")
    }
}
