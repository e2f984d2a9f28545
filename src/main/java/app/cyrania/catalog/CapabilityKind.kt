package app.cyrania.catalog

/** Whether a capability is a standard web API or a launcher bridge. */
enum class CapabilityKind {
    /** Web API handled entirely in the WebView. */
    STANDARD,

    /**
     * Served by the launcher through its bridge rather than the WebView.
     */
    BRIDGE,
}
