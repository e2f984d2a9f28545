package app.cyrania.bridge

/** The view a module uses to push an event to its Web UI. */
interface BridgeEventSink {
    /**
     * Id of the web app whose UI receives dispatched events.
     */
    val webAppId: String
    fun dispatchEvent(event: String, payloadJson: String)
}
