package app.cyrania.sms

/** One MMS part. Text-like parts keep a String; binary parts keep bytes. */
data class MmsPart(
    val mime: String,
    val name: String,
    val bytes: ByteArray,
    val text: String?
)
