package app.cyrania.bridge.modules

import app.cyrania.bridge.BridgeService

/** Forwards an event for [owner] to the given service. */
internal suspend fun emitEvent(
    service: BridgeService,
    owner: String,
    event: String,
    payload: String,
) {
    // Suspends until the service's emit returns; owner selects the receiving web app.
    service.emit(owner, event, payload)
}
