/*
 * Checks agent rules that need no UI. webfetch gets a scheme check against a loopback HTTPS server
 * that uses TestHost.tls. The chat API gets an HTTP error from the stub. Context-overflow errors
 * must be recognised, and AgentContext gets budget and tail checks on small hand-made histories.
 */
package app.cyrania.agent

import app.cyrania.TestHost
import app.cyrania.config.AgentConfig
import app.cyrania.stubs.ChatServerStub
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AgentRulesTest {
    @Before fun setUp() = TestHost.setUp()

    @Test fun webfetchReadsHttpsPagesAndRefusesPlainHttp() {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(TestHost.tls)
            createContext("/doc") { ex -> "<h1>Docs</h1>".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        try {
            val tools = AgentTools(TestHost.app)
            assertEquals("<h1>Docs</h1>", runBlocking { tools.execute("webfetch", """{"url":"https://127.0.0.1:${server.address.port}/doc"}""") })
            // The same server and path over http fails, and only the exception message is
            // compared.
            val http = runCatching { runBlocking { tools.execute("webfetch", """{"url":"http://127.0.0.1:${server.address.port}/doc"}""") } }
            assertEquals("only https URLs", http.exceptionOrNull()?.message)
        } finally {
            server.stop(0)
        }
    }

    @Test fun httpErrorsAreNotRetriedUnlessTransientAndOverflowIsRecognised() {
        ChatServerStub().use { model ->
            val failure = runCatching {
                // The stub answers the user text "error 401" with that status, which reaches the
                // caller as HttpStatusException.
                runBlocking { AgentChatApi.stream(model.apiBase, "k", "m", 100, listOf(ChatMessage("user", "error 401")), emptyList(), "s", onText = {}) }
            }.exceptionOrNull()
            assertEquals(401, (failure as HttpStatusException).code)
            // One request only: a 401 is not transient, so it is not retried.
            assertEquals(1, model.requests.size)
            assertEquals("HTTP 401: asked for an error", AgentError.from(failure).display())
        }
        // The overflow text is found even on the wrapped cause, not just on the outer exception.
        assertTrue(isContextOverflow(RuntimeException(IllegalStateException("This model's maximum context length is 8192 tokens"))))
        assertFalse(isContextOverflow(RuntimeException("rate limited")))
        assertEquals("CONTEXT_OVERFLOW", AgentError.from(ContextOverflowException("too big")).code)
    }

    @Test fun budgetAndTailKeepToolCallsWithTheirResults() {
        // With a 32,000 window, one 80,000-character message is over budget and "hi" is not.
        val cfg = AgentConfig("x", "m", maxTokens = 4096, contextWindow = 32_000)
        val big = ChatMessage("user", "x".repeat(80_000))
        assertTrue(AgentContext.overBudget(listOf(big), emptyList(), cfg))
        assertFalse(AgentContext.overBudget(listOf(ChatMessage("user", "hi")), emptyList(), cfg))
        // Id c1 ties the assistant's tool_calls entry to the tool message's tool_call_id; index 3
        // is that tool result and index 2 is its call.
        val call = ToolCall("c1", function = ToolCallFn("config.list", "{}"))
        val history = listOf(
            ChatMessage("system", "s"), ChatMessage("user", "a"),
            ChatMessage("assistant", tool_calls = listOf(call)), ChatMessage("tool", "r", tool_call_id = "c1"),
        )
        // A tail that would start on the tool result starts at its tool call instead.
        assertEquals(2, AgentContext.repairTailStart(history, 3))
    }
}
