package app.cyrania.telephony

import android.telecom.Call
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide list of the current calls, populated by FreedomInCallService.
 */
object CallsState {
    /**
     * Copy-on-write lets pick() iterate a stable snapshot while calls are added or removed.
     */
    private val calls = CopyOnWriteArrayList<Call>()

    fun add(call: Call) {
        // Adding the same call twice is ignored.
        if (call !in calls) calls.add(call)
    }

    fun remove(call: Call) {
        calls.remove(call)
    }

    /** Best call to act on: ringing first, then active/dialing/holding/connecting, else the last added. */
    fun pick(): Call? =
        calls.firstOrNull { it.state == Call.STATE_RINGING }
            ?: calls.firstOrNull {
                // A ringing call outranks the others. Among these four states the earliest added
                // wins.
                it.state == Call.STATE_ACTIVE ||
                    it.state == Call.STATE_DIALING ||
                    it.state == Call.STATE_HOLDING ||
                    it.state == Call.STATE_CONNECTING
            }
            ?: calls.lastOrNull()
}
