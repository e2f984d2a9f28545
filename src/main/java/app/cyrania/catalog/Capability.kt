/*
 * Defines the fixed catalog of abilities a web app may declare. Each entry pairs a lookup id with
 * a kind, a title and description for the user, and a default grant level. Manifest text reaches
 * entries only through the companion object: parseManifestList resolves each raw string with
 * fromId, so the id strings are the sole link between a manifest and this enum. STANDARD entries
 * describe browser APIs in the WebView, and BRIDGE entries describe calls served by the launcher.
 * methodPrefix returns the same id as a method prefix.
 */
package app.cyrania.catalog

/**
 * Every ability a web app may declare, with its kind and default grant.
 */
enum class Capability(
    val id: String,
    val kind: CapabilityKind,
    val title: String,
    val description: String,
    val defaultGrant: GrantLevel,
) {
    /**
     * Each of the sixteen entries defaults to WHILE_USING. Four entries are STANDARD and twelve
     * are BRIDGE.
     */
    GEOLOCATION(
        id = "geolocation",
        kind = CapabilityKind.STANDARD,
        title = "Your location",
        description =
            "This is a normal browser API (navigator.geolocation). The launcher only intercepts the " +
                "permission prompt and logs usage. It does not reimplement location.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    STORAGE(
        id = "storage",
        kind = CapabilityKind.STANDARD,
        title = "Store data on this device",
        description = "IndexedDB and localStorage in the WebView. Not a bridge API.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    /**
     * Its id "notifications" is separate from NOTIFY's id "notify". A manifest picks the STANDARD
     * Web Notifications entry or the BRIDGE one by which string it uses.
     */
    NOTIFICATIONS(
        id = "notifications",
        kind = CapabilityKind.STANDARD,
        title = "Show notifications",
        description = "The Web Notifications API in the WebView. Not a bridge API.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    /**
     * The id is "media", not a form of the constant name. Manifests must list "media", because
     * fromId compares only the id field.
     */
    MEDIA_CAPTURE(
        id = "media",
        kind = CapabilityKind.STANDARD,
        title = "Camera and microphone",
        description =
            "Normal getUserMedia and WebRTC. The launcher intercepts the WebView permission prompt and " +
                "logs usage. Not a bridge.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    /**
     * Bridge entries are the ones whose methodPrefix names launcher calls. Their descriptions say
     * that they reach data outside the WebView.
     */
    CONTACTS(
        id = "contacts",
        kind = CapabilityKind.BRIDGE,
        title = "Read and change contacts",
        description =
            "Not a browser API. This web app can list, create, and delete entries in your address " +
                "book through the launcher.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    TELEPHONY(
        id = "telephony",
        kind = CapabilityKind.BRIDGE,
        title = "Place and control cellular calls",
        description =
            "Not a browser API and not WebRTC. Freedom Launcher must be the default dialer. " +
                "Only one web app can hold telephony at a time. It can place calls, answer/reject, " +
                "and read a limited call log.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    FILES(
        id = "files",
        kind = CapabilityKind.BRIDGE,
        title = "Read and write files",
        description =
            "Not a browser file picker. This web app can list and change files in folders you allow " +
                "(Download by default, or all files if you grant that).",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    SMS(
        id = "sms",
        kind = CapabilityKind.BRIDGE,
        title = "Read and send SMS",
        description =
            "Not a browser API. Freedom Launcher must be the default SMS app. " +
                "Only one web app can hold SMS at a time. It can read your inbox and send texts.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    INTENTS(
        id = "intents",
        kind = CapabilityKind.BRIDGE,
        title = "Open links and receive shares",
        description =
            "Open Maps, mailto, sms, and https links via the system chooser; receive shares into " +
                "this web app. Not a package list.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    NOTIFY(
        id = "notify",
        kind = CapabilityKind.BRIDGE,
        title = "Post notifications",
        description =
            "Post a notification that opens this web app when tapped. Not Web Push or FCM.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    CALENDAR(
        id = "calendar",
        kind = CapabilityKind.BRIDGE,
        title = "Read and change calendar",
        description =
            "Not a browser API. This web app can list calendars and create, update, or delete " +
                "events through the launcher.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    ALARMS(
        id = "alarms",
        kind = CapabilityKind.BRIDGE,
        title = "Schedule reminders",
        description =
            "Not a browser API. This web app can schedule launcher-owned reminders that notify " +
                "even when the WebView is closed.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    /**
     * The description text is shown to the user as written. The FLWAKE prefix and the one-holder
     * rule here are only words and are not checked in this enum.
     */
    MAIL(
        id = "mail",
        kind = CapabilityKind.BRIDGE,
        title = "Wakeup mailbox",
        description =
            "Not a browser API. Configure a dedicated IMAP mailbox the launcher polls for signed " +
                "wakeup messages. Only messages starting with FLWAKE are deleted. " +
                "Freedom does not create email accounts. Only one web app can hold mail at a time.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    NFC(
        id = "nfc",
        kind = CapabilityKind.BRIDGE,
        title = "Read NFC tags",
        description =
            "Not a browser API. One-shot read of an NFC tag ID and optional NDEF text when you tap.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    BLUETOOTH(
        id = "bluetooth",
        kind = CapabilityKind.BRIDGE,
        title = "Bluetooth Classic and BLE",
        description =
            "Not a browser API. This web app can use Bluetooth Classic serial and the full BLE " +
                "radio (scan, advertise, GATT client and server). Scan results include nearby device " +
                "addresses and advertisement data, which can reveal who is around you. " +
                "Only one web app can use BLE at a time.",
        defaultGrant = GrantLevel.WHILE_USING,
    ),
    USB(
        id = "usb",
        kind = CapabilityKind.BRIDGE,
        title = "USB host devices",
        description =
            "Not a browser API. List currently attached USB devices and open one you choose. " +
                "Not a radio scan.",
        defaultGrant = GrantLevel.WHILE_USING,
    );

    /**
     * Lookups scan the entries in declaration order. With the current entries no two ids are
     * equal, so each id maps to at most one entry.
     */
    companion object {
        /**
         * The match is exact and case-sensitive. "Geolocation" or " geolocation" returns null, and
         * so does the empty string.
         */
        fun fromId(id: String): Capability? = entries.find { it.id == id }

        /**
         * The result keeps the input order and keeps duplicates. An empty list succeeds with an
         * empty result.
         */
        fun parseManifestList(ids: List<String>): Result<List<Capability>> {
            val out = ArrayList<Capability>()
            // The loop stops at the first unknown id. For example, ["storage", "camera"] resolves
            // STORAGE, then fails on "camera", and the partial list is discarded.
            for (raw in ids) {
                // The error message lists every allowed id in declaration order, joined with ", ",
                // so the message grows when entries are added.
                val cap = fromId(raw) ?: return Result.failure(
                    IllegalArgumentException(
                        "Unknown capability '$raw'. Allowed: ${entries.joinToString { it.id }}",
                    ),
                )
                out.add(cap)
            }
            // For ["storage", "nfc", "storage"] this returns success with [STORAGE, NFC, STORAGE].
            // No deduplication is done.
            return Result.success(out)
        }
    }
}

/** Method prefix for this capability; the same as its [Capability.id]. */
fun Capability.methodPrefix(): String = id
