/*
 * Relays Telecom call lifecycle events to BridgeService as JSON-payload telephony events. Each
 * added call is recorded in CallsState and given a shared callback, so every later state change
 * emits "telephony.state". Incoming ringing calls also emit "telephony.incoming" before their
 * first state report. On removal the callback is unregistered, the call leaves CallsState, and
 * "telephony.ended" is sent with an empty object.
 */
package app.cyrania.telephony

import android.telecom.Call
import android.telecom.InCallService
import app.cyrania.bridge.BridgeService
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * In-call service: tracks calls in CallsState and pushes call events to
 * BridgeService.telephonyEvent.
 */
class FreedomInCallService : InCallService() {

    /**
     * One callback instance serves every call, so onCallRemoved can unregister it with the same
     * object it registered.
     */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = emitState(call)
    }

    override fun onCallAdded(call: Call) {
        CallsState.add(call)
        call.registerCallback(callback)
        val details = call.details
        val isIncoming = details.callDirection == Call.Details.DIRECTION_INCOMING
        if (isIncoming && details.state == Call.STATE_RINGING) {
            val handle = details.handle?.schemeSpecificPart.orEmpty()
            // Only a safe E.164 number is echoed; handles containing '*' or '#'
            // (USSD/MMI codes) are blanked.
            val e164 = if (TelephonyBridge.isSafeE164(handle)) handle else ""
            // display is blanked only for '*' or '#', while e164 is also blank when isSafeE164
            // fails; for example "12345" keeps display "12345" but gets e164 "" because it has
            // fewer than 7 digits.
            val display = if (handle.any { it == '*' || it == '#' }) "" else handle
            val payload = buildJsonObject {
                put("handle", JsonPrimitive(display))
                put("e164", JsonPrimitive(e164))
            }.toString()
            BridgeService.telephonyEvent(applicationContext, "telephony.incoming", payload)
        }
        // The callback fires only on changes, so the initial state is emitted here once.
        emitState(call)
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(callback)
        CallsState.remove(call)
        BridgeService.telephonyEvent(applicationContext, "telephony.ended", "{}")
    }

    private fun emitState(call: Call) {
        val payload = buildJsonObject { put("state", JsonPrimitive(stateName(call.state))) }.toString()
        BridgeService.telephonyEvent(applicationContext, "telephony.state", payload)
    }

    /**
     * Any state not listed maps to "unknown" instead of failing.
     */
    private fun stateName(state: Int): String = when (state) {
        Call.STATE_NEW -> "new"
        Call.STATE_DIALING -> "dialing"
        Call.STATE_RINGING -> "ringing"
        Call.STATE_HOLDING -> "holding"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_DISCONNECTED -> "disconnected"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "select_account"
        Call.STATE_CONNECTING -> "connecting"
        Call.STATE_DISCONNECTING -> "disconnecting"
        Call.STATE_PULLING_CALL -> "pulling"
        else -> "unknown"
    }
}
