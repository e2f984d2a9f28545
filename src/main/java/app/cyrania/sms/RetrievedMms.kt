package app.cyrania.sms

/** A fully downloaded + decoded MMS. */
data class RetrievedMms(
    val from: String,
    val subject: String,
    val parts: List<MmsPart>,
)
