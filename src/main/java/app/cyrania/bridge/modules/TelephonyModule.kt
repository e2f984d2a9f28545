/*
 * Routes telephony bridge requests by method name to private handlers, and each handler reports
 * its result as a BridgeOutcome Ok or an Err code such as invalid_args, role_missing or
 * os_permission_missing. The actions on a single call act on whatever Call CallsState.pick()
 * returns, so they depend on in-call state kept outside this class. Call-log actions check an OS
 * permission and then go through the context's ContentResolver, while placing a call goes through
 * TelecomManager. The only state held here is the Context passed in.
 */
package app.cyrania.bridge.modules

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.telecom.Call
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import androidx.core.content.ContextCompat
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg
import app.cyrania.telephony.CallsState
import app.cyrania.telephony.TelephonyBridge
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * `telephony.*` bridge module. Every action except `call` first passes the
 * dialer-role gate: `RoleManager.isRoleHeld(ROLE_DIALER)` — if the launcher
 * is not the default dialer the action returns `role_missing` without
 * touching the telephony stack.
 *
 * Design decisions:
 *  - `call` uses `TelecomManager.placeCall`, NOT `ACTION_CALL`.
 *  - Per-call actions use the [CallsState] Call registry (null -> the
 *    "invalid_args" no-active-call rule).
 *  - `dtmf` takes one digit, a single playDtmfTone with stopDtmfTone
 *    300 ms later.
 *  - Call-log READ needs READ_CALL_LOG; without it the result is
 *    os_permission_missing.
 */
class TelephonyModule(private val context: Context) : BridgeModule {

    /**
     * Unknown method names come back as unsupported, with the method name as the message. Only
     * telephony.call bypasses withDialer, so it works even when another app is the default dialer.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "telephony.listCalls" -> withDialer { listCalls(request) }
        "telephony.answer" -> withDialer { answer() }
        "telephony.reject" -> withDialer { reject() }
        "telephony.end" -> withDialer { end() }
        "telephony.call" -> call(request)
        "telephony.dtmf" -> withDialer { dtmf(request) }
        "telephony.hold" -> withDialer { hold(request) }
        "telephony.deleteCall" -> withDialer { deleteCall(request) }
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    // --- Dialer-role gate -------------------------------------------

    private suspend fun withDialer(block: suspend () -> BridgeOutcome): BridgeOutcome =
        if (!isDefaultDialer()) {
            // The block is never invoked on this path, so no permission check, argument parsing or
            // telephony call runs when the role is missing.
            BridgeOutcome.Err("role_missing", "Default dialer role required")
        } else {
            block()
        }

    private fun isDefaultDialer(): Boolean {
        // If the RoleManager service lookup returns null, the gate treats the app as not holding
        // the role.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return rm.isRoleHeld(RoleManager.ROLE_DIALER)
    }

    // --- Call actions -----------------------------------------------

    private fun call(request: BridgeRequest): BridgeOutcome {
        // Surrounding whitespace is trimmed before validation, so " +4930123456 " is checked and
        // dialled as "+4930123456".
        val number = request.args.jsonArg("e164")?.trim()
            ?: return BridgeOutcome.Err("invalid_args", "e164 required")
        if (!isSafeE164(number)) {
            // "*#" MMI/USSD codes can execute carrier functions.
            return BridgeOutcome.Err("invalid_args", "Refusing MMI/USSD or non E.164 number")
        }
        // The number check runs before this permission check, so a rejected number reports
        // invalid_args even when CALL_PHONE is also missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return BridgeOutcome.Err("os_permission_missing", "CALL_PHONE not granted to the launcher")
        }
        val tm = context.getSystemService(TelecomManager::class.java)
            ?: return BridgeOutcome.Err("os_permission_missing", "Telecom unavailable")
        // Uri.fromParts puts the number into a tel: URI, and no extras bundle is passed. Ok is
        // returned as soon as placeCall returns, without waiting for the call to connect.
        tm.placeCall(Uri.fromParts("tel", number, null), null)
        return BridgeOutcome.Ok()
    }

    private fun answer(): BridgeOutcome {
        val call = CallsState.pick()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        // The call is answered as audio only, so an incoming video call is accepted without video.
        call.answer(VideoProfile.STATE_AUDIO_ONLY)
        return BridgeOutcome.Ok()
    }

    private fun reject(): BridgeOutcome {
        val call = CallsState.pick()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        // reject(false, null) declines the call without sending a text-message reply.
        call.reject(false, null)
        return BridgeOutcome.Ok()
    }

    private fun end(): BridgeOutcome {
        val call = CallsState.pick()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        // disconnect only issues the request, so the call's state change arrives later through
        // Telecom, after Ok has been returned.
        call.disconnect()
        return BridgeOutcome.Ok()
    }

    private fun hold(request: BridgeRequest): BridgeOutcome {
        val call = CallsState.pick()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        // Both a JSON boolean true and the string "true" give the content "true".
        // toBooleanStrictOrNull accepts only exact "true" or "false", so "yes", "1" or "True" are
        // rejected with hold required.
        val holdOn = request.args["hold"]?.jsonPrimitive
            ?.content?.toBooleanStrictOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "hold required")
        if (holdOn) call.hold() else call.unhold()
        return BridgeOutcome.Ok()
    }

    /**
     * DTMF: one playDtmfTone, a 300 ms tone, stopDtmfTone.
     * The digit must be exactly one dialable key.
     */
    private suspend fun dtmf(request: BridgeRequest): BridgeOutcome {
        val call = CallsState.pick()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        val digit = request.args.jsonArg("digit")
            ?: return BridgeOutcome.Err("invalid_args", "digit required")
        // For example, "5" and "#" pass, while "12", "" and "A" fail.
        if (digit.length != 1 || digit[0] !in "0123456789*#") {
            return BridgeOutcome.Err("invalid_args", "digit must be one of 0-9*#")
        }
        call.playDtmfTone(digit[0])
        // delay suspends rather than blocking the thread. stopDtmfTone must follow playDtmfTone,
        // because the tone keeps sounding until it is stopped.
        delay(300L)
        call.stopDtmfTone()
        return BridgeOutcome.Ok()
    }

    // --- Call log ---------------------------------------------------

    /**
     * Recent call log, newest first, at most `limit` (1..100, default 50)
     * entries. Without READ_CALL_LOG the result is os_permission_missing.
     */
    private fun listCalls(request: BridgeRequest): BridgeOutcome {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return BridgeOutcome.Err("os_permission_missing", "READ_CALL_LOG not granted")
        }
        // An absent or non-numeric limit falls back to 50, and the value is then clamped: 0
        // becomes 1, 500 becomes 100 and 20 stays 20.
        val limit = (request.args["limit"]?.jsonPrimitive?.intOrNull ?: 50)
            .coerceIn(1, 100)
        val calls = buildJsonArray {
            // If query returns null, use is skipped and an empty array is returned. Otherwise use
            // closes the cursor even if building the array throws.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                ),
                null,
                null,
                CallLog.Calls.DEFAULT_SORT_ORDER,
            )?.use { cursor ->
                var count = 0
                // The row cap is applied while reading rather than in the query, so the provider
                // is asked for the whole sorted log.
                while (cursor.moveToNext() && count < limit) {
                    add(
                        buildJsonObject {
                            // These column indexes follow the projection order above, so
                            // reordering the projection means changing these getters too. A null
                            // id or number becomes an empty string.
                            put("id", cursor.getString(0) ?: "")
                            put("number", cursor.getString(1) ?: "")
                            // type is the CallLog integer code for incoming, outgoing, missed and
                            // so on. date is in epoch milliseconds and duration is in seconds.
                            put("type", cursor.getInt(2))
                            put("date", cursor.getLong(3))
                            put("duration", cursor.getLong(4))
                        },
                    )
                    count++
                }
            }
        }
        return BridgeOutcome.Ok(calls)
    }

    private fun deleteCall(request: BridgeRequest): BridgeOutcome {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return BridgeOutcome.Err("os_permission_missing", "WRITE_CALL_LOG not granted")
        }
        // The id is bound as a selection argument rather than spliced into the SQL. An id that
        // matches no row deletes nothing and still returns Ok.
        val id = request.args.jsonArg("id")
            ?: return BridgeOutcome.Err("invalid_args", "id required")
        context.contentResolver.delete(CallLog.Calls.CONTENT_URI, "${CallLog.Calls._ID}=?", arrayOf(id))
        return BridgeOutcome.Ok()
    }

    /**
     * Because the check lives on the companion, it can be run without a module instance, using the
     * same rule that call() applies.
     */
    companion object {
        // Delegates to the policy object.
        fun isSafeE164(number: String): Boolean = TelephonyBridge.isSafeE164(number)
    }
}
