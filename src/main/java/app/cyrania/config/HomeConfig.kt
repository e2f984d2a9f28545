package app.cyrania.config

/** Pull gestures from home.toml: open distances in dp and the fraction past which a pull snaps open. */
data class HomeConfig(
    val swipeOpenDp: Float,
    val snapFraction: Float,
    val agentOpenDp: Float,
    val agentSnapFraction: Float,
)
