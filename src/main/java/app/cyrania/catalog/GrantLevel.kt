package app.cyrania.catalog

/** How widely a capability is allowed for a given app. */
enum class GrantLevel {
    /**
     * Never the default of any capability declared in Capability.
     */
    DENIED,

    /** The default grant of every capability. */
    WHILE_USING,

    ONCE,

    CONFIRM_EACH,
}
