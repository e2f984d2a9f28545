// Stand-in for the agent's chat-completions service (no model can be had here): an HTTP server on
// 127.0.0.1 that reads the app's real request and streams an SSE reply computed from it:
//   "call <tool> <json args>" (several joined by " && ")  -> those tool calls
//   "error <status>"                                      -> that HTTP error
//   a tool result as the last message                    -> "done: <tool> -> <result>"
//   anything else                                        -> "echo: <text>"
// A request whose assistant tool calls lack a tool result is refused with 400, as the API does.
package app.cyrania.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ChatServerStub : AutoCloseable {
    /** Every request body received, oldest first. */
    val requests = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The api_base to configure: `http://127.0.0.1:<port>/v1`. */
    val apiBase: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/chat/completions") { ex ->
            val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            requests.add(body)
            val (status, reply) = when {
                ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").isBlank() -> 401 to error("missing key")
                else -> answer(body)
            }
            val bytes = reply.toByteArray()
            ex.responseHeaders.add("Content-Type", if (status == 200) "text/event-stream" else "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(body: JsonObject): Pair<Int, String> {
        val messages = body["messages"]!!.jsonArray.map { it.jsonObject }
        unansweredCall(messages)?.let { return 400 to error("tool_call_id $it has no tool result") }
        val last = messages.last()
        val text = text(last["content"])
        return when (last["role"]?.jsonPrimitive?.content) {
            "tool" -> 200 to stream(content = "done: ${last["name"]?.jsonPrimitive?.content} -> ${text.take(200)}")
            else -> when {
                text.startsWith("error ") -> text.removePrefix("error ").trim().toInt() to error("asked for an error")
                text.startsWith("call ") -> 200 to stream(calls = text.removePrefix("call ").split(" && ").map {
                    val name = it.trim().substringBefore(' ')
                    name to it.trim().substringAfter(' ', "{}")
                })
                else -> 200 to stream(content = "echo: $text")
            }
        }
    }

    private fun unansweredCall(messages: List<JsonObject>): String? {
        val answered = messages.mapNotNull { it["tool_call_id"]?.jsonPrimitive?.contentOrNull }.toSet()
        return messages.flatMap { (it["tool_calls"] as? JsonArray).orEmpty() }
            .map { it.jsonObject["id"]!!.jsonPrimitive.content }
            .firstOrNull { it !in answered }
    }

    /** The text of a message's content: a string or an array of text parts. */
    private fun text(content: JsonElement?): String = when (content) {
        is JsonPrimitive -> content.contentOrNull.orEmpty()
        is JsonArray -> content.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
        else -> ""
    }

    /** An SSE stream: the content in two deltas, or the tool calls, then the finish and usage chunks. */
    private fun stream(content: String? = null, calls: List<Pair<String, String>> = emptyList()): String {
        val chunks = ArrayList<JsonObject>()
        content?.let { c -> listOf(c.take(c.length / 2), c.drop(c.length / 2)).forEach { chunks.add(delta { put("content", it) }) } }
        calls.forEachIndexed { i, (name, args) ->
            chunks.add(delta {
                putJsonArray("tool_calls") {
                    add(buildJsonObject {
                        put("index", i)
                        put("id", "call_${requests.size}_$i")
                        putJsonObject("function") { put("name", name); put("arguments", args) }
                    })
                }
            })
        }
        chunks.add(buildJsonObject {
            put("choices", buildJsonArray { add(buildJsonObject { putJsonObject("delta") {}; put("finish_reason", if (calls.isEmpty()) "stop" else "tool_calls") }) })
        })
        chunks.add(buildJsonObject { putJsonObject("usage") { put("prompt_tokens", 10); put("completion_tokens", 5) } })
        return chunks.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n"
    }

    private fun delta(body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("choices", buildJsonArray { add(buildJsonObject { put("delta", buildJsonObject(body)) }) })
    }

    private fun error(message: String) = buildJsonObject { putJsonObject("error") { put("message", message) } }.toString()

    override fun close() = server.stop(0)
}
