/*
 * Handles the mail bridge methods: configure checks IMAP settings from the request, saves them and
 * asks a running bridge service to restart its mail poll. status reports the stored host and user,
 * and pollNow runs one poll and reports its count.
 */
package app.cyrania.bridge.modules

import android.content.Context
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.BridgeService
import app.cyrania.bridge.jsonArg
import app.cyrania.mail.MailConfig
import app.cyrania.mail.MailConfigStore
import app.cyrania.mail.MailPoller
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

class MailModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "mail.status" -> status()
        "mail.pollNow" -> pollNow()
        "mail.configure" -> configure(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private fun configure(request: BridgeRequest): BridgeOutcome {
        val host = jsonArg(request.args, "host") ?: return BridgeOutcome.Err("invalid_args", "host required")
        val user = jsonArg(request.args, "user") ?: return BridgeOutcome.Err("invalid_args", "user required")
        val password = jsonArg(request.args, "password") ?: return BridgeOutcome.Err("invalid_args", "password required")
        val hmacSecret = jsonArg(request.args, "hmacSecret") ?: return BridgeOutcome.Err("invalid_args", "hmacSecret required")
        // A missing or non-numeric port becomes 993.
        val port = request.args["port"]?.jsonPrimitive?.content?.toIntOrNull() ?: 993
        // Only "0" and "false" switch STARTTLS off; any other given value switches it on.
        val useSslExplicit = request.args["startTls"]?.jsonPrimitive?.content?.let {
            when (it.lowercase()) {
                "0", "false" -> false
                else -> true
            }
        }
        // Without startTls the port decides: 993 gives false and 143 gives true. A startTls value
        // that is given always wins.
        val useSsl = useSslExplicit ?: (port != 993)
        // Rejects, for example, port 143 with startTls "false"; port 993 passes with either value.
        if (port != 993 && !useSsl) {
            return BridgeOutcome.Err("invalid_args", "IMAP requires port 993 or STARTTLS")
        }
        // Only whitespace is checked in host; any other characters pass.
        if (host.any { it.isWhitespace() }) {
            return BridgeOutcome.Err("invalid_args", "invalid host")
        }
        val config = MailConfig(host, port, user, password, hmacSecret, useSsl)
        // A blank field would be saved but never read back as a configuration.
        if (!config.configured) return BridgeOutcome.Err("invalid_args", "host, user, password and hmacSecret must not be blank")
        // Saving comes before the restart, so the store already holds the new settings. When there
        // is no service instance the restart is skipped and the call still succeeds.
        MailConfigStore.save(context, config)
        BridgeService.instanceOrNull()?.restartMailPoll()
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("ok", JsonPrimitive(true))
                put("address", JsonPrimitive(user))
            }
        )
    }

    /**
     * configured is always present; host and user appear only when the store has them.
     */
    private fun status(): BridgeOutcome {
        val s = MailConfigStore.status(context)
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("configured", JsonPrimitive(s.configured))
                s.host?.let { put("host", JsonPrimitive(it)) }
                s.user?.let { put("user", JsonPrimitive(it)) }
            }
        )
    }

    private suspend fun pollNow(): BridgeOutcome {
        // Runs in the caller's coroutine, and the poller's count is returned as handled.
        val n = MailPoller.pollOnce(context)
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("handled", JsonPrimitive(n))
            }
        )
    }
}
