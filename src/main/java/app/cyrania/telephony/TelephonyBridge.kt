package app.cyrania.telephony

/**
 * Shared telephony helpers.
 */
object TelephonyBridge {
    /** Strict E.164 shape or a bare 7..15 digit number; USSD/MMI `*`/`#` are rejected. */
    fun isSafeE164(number: String): Boolean {
        if (number.any { it == '*' || it == '#' }) return false
        // "+4915112345678" and "5551234" pass. "+0123456" (leading zero) and "123456" (six digits)
        // fail.
        return number.matches(Regex("""^\+[1-9]\d{6,14}$""")) || number.matches(Regex("""^\d{7,15}$"""))
    }
}
