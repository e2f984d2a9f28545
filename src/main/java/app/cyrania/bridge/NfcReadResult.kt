package app.cyrania.bridge

/** Result of an NFC tag read: the tag's UID + any NDEF text record. */
data class NfcReadResult(val idHex: String, val ndefText: String?)
