/*
 * Holds the sender, subject and content location that startDownload fetches and labels.
 */
package app.cyrania.sms

data class MmsNotification(
    val from: String,
    val subject: String,
    val contentLocation: String
)
