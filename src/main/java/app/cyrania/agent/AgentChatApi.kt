/*
 * Sends chat-completion requests over HTTP as a server-sent-event stream and folds the streamed
 * chunks into one ModelReply. stream wraps streamOnce in a retry loop. streamOnce builds the JSON
 * request, posts it, turns error statuses into typed exceptions and passes the body to readSse,
 * which feeds each data frame to applyChunk. applyChunk updates one SseAcc with text, reasoning,
 * tool-call fragments, the finish reason and usage, and reports the growing text through the
 * callbacks. Context overflows and failures after streaming begins are never retried, while listed
 * statuses and connect or timeout errors are retried with backoff.
 */
package app.cyrania.agent

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object AgentChatApi {
    /**
     * Streams a chat completion, retrying transient failures up to MAX_ATTEMPTS times.
     * Context overflows surface as ContextOverflowException.
     */
    suspend fun stream(
        apiBase: String,
        apiKey: String,
        model: String,
        maxTokens: Int,
        messages: List<ChatMessage>,
        tools: List<ToolDef>,
        sessionId: String,
        toolChoice: String = "auto",
        onText: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit = {},
    ): ModelReply {
        var lastErr: Throwable? = null
        // Up to MAX_ATTEMPTS (4) tries are made; the last attempt never waits, so at most three
        // delays happen.
        for (attempt in 0 until MAX_ATTEMPTS) {
            try {
                return streamOnce(
                    apiBase,
                    apiKey,
                    model,
                    maxTokens,
                    messages,
                    tools,
                    sessionId,
                    toolChoice,
                    onText,
                    onReasoning,
                )
            } catch (ce: CancellationException) {
                // Cancellation is rethrown untouched so the caller's coroutine stops instead of
                // retrying.
                throw ce
            } catch (e: ContextOverflowException) {
                throw e
            } catch (e: Throwable) {
                // Any other error that isContextOverflow recognizes is converted so the caller
                // sees one exception type for overflows, with a fixed message when the original
                // has none.
                if (isContextOverflow(e)) {
                    throw ContextOverflowException(
                        e.message ?: "prompt exceeds context window",
                    )
                }
                lastErr = e
                if (!isRetryable(e) || attempt == MAX_ATTEMPTS - 1) {
                    // NonRetryableException only marks a failure as final; its cause is thrown so
                    // the caller sees the original error, or the wrapper itself when there is no
                    // cause.
                    val cause = if (e is NonRetryableException) e.cause ?: e else e
                    throw cause
                }
                // Without a Retry-After value the waits are 1s, 2s and 4s after the first, second
                // and third failures.
                delay(backoffMs(attempt, e))
            }
        }
        throw lastErr ?: IllegalStateException("request failed")
    }

    /** Stream a chat completion over SSE, emitting the accumulated text through onText. */
    private suspend fun streamOnce(
        apiBase: String,
        apiKey: String,
        model: String,
        maxTokens: Int,
        messages: List<ChatMessage>,
        tools: List<ToolDef>,
        sessionId: String,
        toolChoice: String,
        onText: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit,
    ): ModelReply {
        // Only the last tool definition carries an ephemeral cache_control marker; with three
        // tools, only index 2 is marked.
        val apiTools = tools.mapIndexed { index, tool ->
            ApiToolDef(
                function = tool.function,
                cache_control = if (index == tools.lastIndex) {
                    CacheControl("ephemeral")
                } else {
                    null
                },
            )
        }
        // An empty tool list is passed as null rather than an empty array, and include_usage asks
        // the stream to report token usage.
        val body = json.encodeToString(
            ChatRequest(
                model = model,
                messages = toApiMessages(messages),
                tools = apiTools.takeIf { it.isNotEmpty() },
                tool_choice = toolChoice,
                max_tokens = maxTokens,
                stream = true,
                stream_options = StreamOpts(include_usage = true),
                session_id = sessionId,
                reasoning = ReasoningOpts("minimal"),
            ),
        )

        // Trailing slashes are trimmed so a base ending in '/' does not produce a double slash
        // before chat/completions.
        val url = URL(apiBase.trimEnd('/') + "/chat/completions")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            // The read timeout bounds each wait for data, not the whole stream. A timeout while
            // reading responseCode is retryable, but one during streaming is wrapped as final.
            readTimeout = 180_000
            doOutput = true
            doInput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Authorization", "Bearer $apiKey")
            // OpenRouter attribution headers.
            setRequestProperty("HTTP-Referer", "https://app-site.example")
            setRequestProperty("X-Title", "Freedom Launcher")
            // The header carries at most the first 256 characters of the session id, while the
            // request body carries it whole.
            setRequestProperty("x-session-id", sessionId.take(256))
        }
        // With no Job in the context, ctxJob is null and no cancellation hook is installed, so
        // cancellation is only noticed by ensureActive between lines.
        val ctxJob = currentCoroutineContext()[Job]
        // The handler disconnects as soon as the job is cancelled, which unblocks a connect or read
        // in progress, and it is disposed in finally so it does not stay registered on a
        // long-lived job after this request.
        @OptIn(InternalCoroutinesApi::class)
        val disposable = ctxJob?.invokeOnCompletion(onCancelling = true) { conn.disconnect() }
        return try {
            // Writing the body and reading responseCode block the thread; only the cancellation
            // handler above can break them off.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // Error statuses carry their body on errorStream, which is read fully to build the
            // error message.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val reader = BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8), 8192)
            if (code !in 200..299) {
                val err = reader.use { it.readText() }
                // Retry-After is used only when it is a whole number of seconds, so "5" becomes
                // 5000 ms; a date value gives null and backoffMs falls back to exponential delay.
                val retryAfterMs = conn.getHeaderField("Retry-After")
                    ?.toLongOrNull()
                    ?.times(1000)
                val errMsg = openRouterError(err, code)
                // A 413 status or an overflow-looking message becomes ContextOverflowException,
                // which stream rethrows without retrying.
                if (code == 413 || isContextOverflowMessage(errMsg)) {
                    throw ContextOverflowException(errMsg)
                }
                // Whether this is retried depends on its code being in RETRY_STATUSES.
                throw HttpStatusException(code, errMsg, retryAfterMs)
            }

            // By this point onText may already have reported text. Any read or parse failure here
            // is wrapped in NonRetryableException, so stream gives up instead of starting the
            // reply over.
            try {
                readSse(reader, onText, onReasoning)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ContextOverflowException) {
                throw e
            } catch (e: Throwable) {
                throw NonRetryableException(e)
            }
        } finally {
            // Disposing first removes the cancellation hook so it cannot fire on a job that
            // outlives this request; disconnect then runs on every path, including errors.
            disposable?.dispose()
            conn.disconnect()
        }
    }

    /** Read the whole SSE body and fold it into a ModelReply. */
    private suspend fun readSse(
        reader: BufferedReader,
        onText: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit,
    ): ModelReply {
        // One accumulator collects every frame of this response, and applyChunk mutates it in
        // place.
        val acc = SseAcc()
        reader.use {
            for (line in it.lineSequence()) {
                // Cancellation is checked before each line, so a cancelled job stops between
                // frames even without the disconnect hook.
                currentCoroutineContext().ensureActive()
                if (line.isEmpty()) continue
                if (line.startsWith(":")) continue // SSE keepalive/comment
                // Other SSE fields, such as event or id lines, are ignored; only data lines carry
                // chunks.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                // The [DONE] sentinel ends reading even if more lines follow.
                if (data == "[DONE]") break
                applyChunk(data, acc, onText, onReasoning)
            }
        }

        // Tool calls are emitted in ascending stream index. Entries that never received a name are
        // dropped, and a missing id is made up: index 0 named search becomes call-0-search. Blank
        // arguments become {}.
        val calls = acc.tools.entries
            .sortedBy { it.key }
            .mapNotNull { (index, tc) ->
                val name = tc.name
                if (name.isBlank()) return@mapNotNull null
                ToolCall(
                    id = tc.id?.takeIf { it.isNotBlank() } ?: "call-$index-$name",
                    function = ToolCallFn(
                        name = name,
                        arguments = tc.arguments.takeIf { it.isNotBlank() } ?: "{}",
                    ),
                )
            }

        // Reasoning alone does not count, so a reply with only reasoning still fails with
        // EMPTY_MODEL, carrying whatever finish reason arrived.
        if (acc.content.isEmpty() && calls.isEmpty()) {
            throw AgentTurnException(
                code = "EMPTY_MODEL",
                message = "empty model response (no text and no tool calls)",
                finishReason = acc.finish,
            )
        }

        // Whitespace-only text passes the check above but is sent as null content, and an empty
        // call list becomes null tool_calls.
        return ModelReply(
            message = ChatMessage(
                role = "assistant",
                content = acc.content.toString().takeIf { it.isNotBlank() },
                tool_calls = calls.ifEmpty { null },
            ),
            finishReason = acc.finish,
            usage = acc.usage,
        )
    }

    /** Apply one decoded SSE data frame to the accumulator, reporting the accumulated text. */
    private suspend fun applyChunk(
        data: String,
        acc: SseAcc,
        onText: suspend (String) -> Unit,
        onReasoning: suspend (String) -> Unit,
    ) {
        // Frames that are not valid JSON objects are skipped silently rather than failing the
        // stream.
        val obj = runCatching { json.parseToJsonElement(data) as? JsonObject }.getOrNull() ?: return
        // Usage can arrive in a chunk with empty choices, so it is stored before the choices
        // check; a later usable usage replaces an earlier one.
        parseUsage(obj)?.let { acc.usage = it }

        val choice = (obj["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
        val finish = choice["finish_reason"]?.jsonPrimitive?.contentOrNull
        // The literal string null and blank values never overwrite an earlier finish reason.
        if (!finish.isNullOrBlank() && finish != "null") acc.finish = finish

        // Some providers send deltas others send a full message object.
        val delta = (choice["delta"] as? JsonObject) ?: (choice["message"] as? JsonObject) ?: return

        // onText receives the full text so far, not the new fragment: fragments Hel and lo report
        // Hel, then Hello.
        extractText(delta["content"])?.takeIf { it.isNotEmpty() }?.let { part ->
            acc.content.append(part)
            onText(acc.content.toString())
        }

        extractReasoning(delta)?.takeIf { it.isNotEmpty() }?.let { part ->
            acc.reasoning.append(part)
            onReasoning(acc.reasoning.toString())
        }

        // A single function_call object is wrapped in an array, so both shapes go through the same
        // loop.
        val toolCalls: JsonArray = (delta["tool_calls"] as? JsonArray)
            ?: delta["function_call"]?.let { JsonArray(listOf(it)) }
            ?: return

        toolCalls.forEachIndexed { pos, element ->
            val tc = element as? JsonObject ?: return@forEachIndexed
            // Fragments are matched to a call by their index field; without one, the position in
            // this chunk's array is used.
            val index = tc["index"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: pos
            val callAcc = acc.tools.getOrPut(index) { ToolCallAcc() }
            // A later non-blank id overwrites an earlier one.
            tc["id"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { it.isNotBlank() }
                ?.let { callAcc.id = it }
            // Name and arguments come from the nested function object when present, otherwise from
            // the call object itself, as with function_call.
            val fn = (tc["function"] as? JsonObject) ?: tc
            mergeToolName(callAcc, fn["name"]?.jsonPrimitive?.contentOrNull)
            // Argument text is concatenated across chunks; a non-string value is serialized to
            // text first.
            fn["arguments"]?.let { callAcc.arguments += jsonToArgString(it) }
        }
    }

    private fun parseUsage(root: JsonObject): TokenUsage? {
        // Returns null when usage is missing or has no numeric prompt_tokens, so such a chunk
        // leaves stored usage alone; the other counts default to 0.
        val usage = root["usage"] as? JsonObject ?: return null

        val prompt = usage["prompt_tokens"]?.jsonPrimitive?.content?.toIntOrNull() ?: return null
        val completion = usage["completion_tokens"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        // Cached and cache-written counts come from prompt_tokens_details
        // (or input_tokens_details).
        val details = usage["prompt_tokens_details"] as? JsonObject
            ?: usage["input_tokens_details"] as? JsonObject
        val cached = details?.get("cached_tokens")?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        val written = details?.get("cache_write_tokens")?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        return TokenUsage(prompt, completion, cached, written)
    }

    private fun extractReasoning(delta: JsonObject): String? {
        // The sources are tried in the order reasoning, reasoning_content, then reasoning_details.
        // The first non-empty one wins, and they are never combined.
        extractText(delta["reasoning"])?.takeIf { it.isNotEmpty() }?.let { return it }
        extractText(delta["reasoning_content"])?.takeIf { it.isNotEmpty() }?.let { return it }
        val details = delta["reasoning_details"] as? JsonArray ?: return null
        // Each detail entry contributes its text, content or summary, so [{text:a},{summary:b}]
        // joins to ab; an all-empty result is null.
        return details.mapNotNull { element ->
            when (element) {
                is JsonObject -> extractText(element["text"])
                    ?: extractText(element["content"])
                    ?: extractText(element["summary"])
                else -> extractText(element)
            }
        }.joinToString("").ifEmpty { null }
    }

    /**
     * Accepts a plain string, an array of parts or a single part object, preferring text over
     * content; [{text:Hi},"!"] yields Hi!.
     */
    private fun extractText(el: JsonElement?): String? = when (el) {
        null, is JsonNull -> null
        is JsonPrimitive -> el.contentOrNull
        is JsonArray -> el.mapNotNull { p ->
            when (p) {
                is JsonPrimitive -> p.contentOrNull
                is JsonObject -> p["text"]?.jsonPrimitive?.contentOrNull
                    ?: p["content"]?.jsonPrimitive?.contentOrNull
                else -> null
            }
        }.joinToString("").ifEmpty { null }
        is JsonObject -> el["text"]?.jsonPrimitive?.contentOrNull
            ?: el["content"]?.jsonPrimitive?.contentOrNull
        else -> null
    }

    /**
     * The name may arrive whole in each chunk or in pieces. Prefix-related values keep the longer
     * one, and others are appended: get then get_weather gives get_weather, get_weather then get
     * keeps get_weather, and get_ then weather gives get_weather.
     */
    private fun mergeToolName(acc: ToolCallAcc, fragment: String?) {
        val f = fragment?.takeIf { it.isNotEmpty() } ?: return
        acc.name = when {
            acc.name.isEmpty() -> f
            acc.name == f -> acc.name
            f.startsWith(acc.name) -> f
            acc.name.startsWith(f) -> acc.name
            else -> acc.name + f
        }
    }

    /**
     * String values are used raw so streamed pieces of JSON text join correctly; null adds
     * nothing.
     */
    private fun jsonToArgString(el: JsonElement): String = when (el) {
        is JsonNull -> ""
        is JsonPrimitive -> el.content
        else -> el.toString()
    }

    // Converts messages to the wire form; content becomes a text-part array, and the
    // first two system messages with content are marked for prompt caching.
    private fun toApiMessages(messages: List<ChatMessage>): List<ApiChatMessage> {
        // systemBlocks counts every system message, including ones with null content, so a
        // contentless system message still uses up one of the two cache marks.
        var systemBlocks = 0
        return messages.map { source ->
            val mark = source.role == "system" && systemBlocks < 2 && source.content != null
            if (source.role == "system") systemBlocks++
            ApiChatMessage(
                role = source.role,
                content = contentElement(source.content, mark),
                tool_call_id = source.tool_call_id,
                name = source.name,
                tool_calls = source.tool_calls,
            )
        }
    }

    /**
     * Null text stays null, so a message with only tool calls sends no content part; otherwise the
     * text becomes one part, with ephemeral cache_control only when cache is set.
     */
    private fun contentElement(text: String?, cache: Boolean): JsonElement? {
        if (text == null) return null
        return JsonArray(
            listOf(
                buildJsonObject {
                    put("type", "text")
                    put("text", text)
                    if (cache) {
                        put("cache_control", buildJsonObject { put("type", "ephemeral") })
                    }
                },
            ),
        )
    }

    /**
     * Listed HTTP statuses and transient network failures are retryable; context
     * overflows and NonRetryableException never are.
     */
    private fun isRetryable(e: Throwable): Boolean {
        // Wrapped stream failures and overflows are final, whatever their cause.
        if (e is NonRetryableException || e is ContextOverflowException) return false
        if (isContextOverflow(e)) return false
        if (e is HttpStatusException) {
            return e.code in RETRY_STATUSES
        }
        // Any exception type not listed here, including other I/O errors, is thrown at once.
        return e is SocketTimeoutException || e is ConnectException || e is UnknownHostException
    }

    /** Honors Retry-After (capped at 30s), otherwise exponential backoff capped at 8s. */
    private fun backoffMs(attempt: Int, e: Throwable): Long {
        val retryAfterMs = (e as? HttpStatusException)?.retryAfterMs
        // A positive Retry-After wins but is capped, so 120 seconds becomes 30000 ms.
        if (retryAfterMs != null && retryAfterMs > 0) return minOf(retryAfterMs, 30_000L)
        // Attempts 0, 1 and 2 give 1000, 2000 and 4000 ms; the 8000 ms cap applies only from
        // attempt 3.
        return minOf(2.0.pow(attempt).toLong() * 1000L, 8_000L)
    }

    private fun openRouterError(body: String, status: Int): String {
        // A body that fails to decode into ErrorWrap, or that has no message, falls back to the
        // status and the first 300 characters of the raw body.
        val parsed = runCatching { json.decodeFromString<ErrorWrap>(body) }.getOrNull()?.error?.message
        return if (!parsed.isNullOrBlank()) parsed else "OpenRouter HTTP $status: ${body.take(300)}"
    }

    /**
     * Counts total tries, not retries.
     */
    private const val MAX_ATTEMPTS = 4

    /**
     * Unknown response fields are ignored and lenient parsing accepts loosely formed JSON;
     * properties still at their declared defaults are not written into requests.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        isLenient = true
    }

    // Retryable statuses: 408 timeout, 409 conflict, 425 too-early, 429 rate limit,
    // and 500/502/503/504. Other statuses are never retried.
    private val RETRY_STATUSES = setOf(408, 409, 425, 429, 500, 502, 503, 504)
}
