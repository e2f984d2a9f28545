package app.cyrania.bridge

/** A module handles the host-enforced methods of one namespace. */
interface BridgeModule {
    /**
     * Suspends, so a module can await a user pick or confirm before returning.
     */
    suspend fun invoke(request: BridgeRequest): BridgeOutcome
}
