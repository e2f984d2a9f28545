/*
 * Drives the agent sheet on the home screen end to end under Robolectric, with a local chat server
 * stub as the model, so each reply and tool call is scripted by the text a test sends. Every test
 * starts from TestHost.setUp, an agent.toml that points at the stub, and a new chat. It then
 * either opens the sheet through the intent extra a notification uses, or calls AgentSession
 * directly. Replies and tool results arrive from background work, so the helpers pump the main
 * looper until a text shows or the input field accepts typing. The stub is closed after each test.
 */
package app.cyrania.agent

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.cyrania.TestHost
import app.cyrania.stubs.ChatServerStub
import app.cyrania.ui.home.HomeActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgentJobsTest {
    /**
     * The rule launches no activity itself: openSheet starts HomeActivity through
     * ActivityScenario, and the rule only finds and drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A new stub for each test instance; its apiBase goes into agent.toml, and its requests list
     * records every request the app sent it.
     */
    private val model = ChatServerStub()
    private val config get() = TestHost.app.configStore

    @Before fun setUp() {
        TestHost.setUp()
        // Model name "stub" and the stub's base URL, written before each test because each test
        // gets a new app.
        config.write("agent.toml", "api_base = \"${model.apiBase}\"\nmodel = \"stub\"\n")
        // A new session, so the session id and events log read later belong to this test alone.
        AgentSession.newChat(TestHost.app)
    }

    @After fun tearDown() = model.close()

    /** The home screen with the agent sheet open, as a notification's openAgent extra opens it. */
    private fun openSheet() {
        ActivityScenario.launch<HomeActivity>(Intent(TestHost.app, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_OPEN_AGENT, true))
        // Advances the main looper by 500 ms of fake time so the sheet's opening work runs before
        // compose settles.
        TestHost.idle(500)
        compose.waitForIdle()
    }

    /**
     * Polls for up to 10 s for any node whose text contains [text]; a substring match, since a
     * result line can sit inside a longer message.
     */
    private fun await(text: String) =
        TestHost.await(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun send(message: String) {
        // The field takes text again once the agent's last turn is over.
        TestHost.await { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(message)
        compose.onNodeWithText("Send").performClick()
    }

    @Test fun keyFromTheSheetIsStoredEncryptedAndOpensTheThread() {
        openSheet()
        compose.onNodeWithText("Paste an OpenRouter API key", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("sk-secret-123")
        compose.onNodeWithText("Save key").performClick()
        // "Send" only appears once the key is accepted and the thread has replaced the key prompt.
        await("Send")
        assertEquals("sk-secret-123", AgentKeyStore.get(TestHost.app))
        // The key reads back through AgentKeyStore, but its plain text is not in the preferences
        // file that backs it.
        val prefs = File(TestHost.app.dataDir, "shared_prefs/agent_secrets.xml").readText()
        assertFalse(prefs.contains("sk-secret-123"))
    }

    @Test fun messageStreamsTheReplyIntoTheThreadAndIsLogged() {
        // A stored key skips the key prompt, so the sheet opens straight on the thread.
        AgentKeyStore.set(TestHost.app, "sk-test")
        openSheet()
        send("hello there")
        await("echo: hello there")
        // The log for the current session id holds one JSON line per event, and both the user and
        // the assistant turns must be there.
        val session = File(TestHost.app.filesDir, "agent/sessions/${AgentSession.sessionId.value}/events.jsonl").readText()
        assertTrue(session.contains("\"type\":\"user\"") && session.contains("\"type\":\"assistant\""))
        // Exactly one request reached the stub, and it asked for a streamed reply.
        assertEquals("true", model.requests.single()["stream"].toString())
    }

    @Test fun readToolsRunAtOnceAndWritesWaitForApplyOrReject() {
        AgentKeyStore.set(TestHost.app, "sk-test")
        openSheet()
        // The stub turns "call <tool> <json>" into a tool call. A read tool such as config.list
        // runs without asking, and its result shows as "done: tool -> result".
        send("call config.list {}")
        await("done: config.list -> agent.toml")

        send("""call theme.set {"name":"paper"}""")
        // A write tool waits on the Apply/Reject prompt instead, and the theme stays at
        // tokyo-night until Apply is pressed.
        await("Apply these writes?")
        assertEquals("tokyo-night", config.config.value.currentTheme)
        compose.onNodeWithText("Apply").performClick()
        await("done: theme.set -> theme paper")
        assertEquals("paper", config.config.value.currentTheme)

        send("""call theme.set {"name":"tokyo-night"}""")
        await("Apply these writes?")
        // Rejecting sends "rejected by user" back as the tool result, and the theme stays at
        // paper.
        compose.onNodeWithText("Reject").performClick()
        await("done: theme.set -> rejected by user")
        assertEquals("paper", config.config.value.currentTheme)
    }

    @Test fun questionsAreAnsweredAndAQuestionBesideAWriteStillGetsAResult() {
        AgentKeyStore.set(TestHost.app, "sk-test")
        openSheet()
        send("""call question {"prompt":"Which colour?","options":["Red","Blue"]}""")
        // The question tool shows its options with a Submit button; the option picked becomes the
        // tool result.
        await("Submit")
        compose.onNodeWithText("Blue").performClick()
        compose.onNodeWithText("Submit").performClick()
        await("done: question -> Blue")

        // One turn with two tool calls joined by "&&": a write that needs Apply, and a question
        // beside it.
        send("""call theme.set {"name":"paper"} && question {"prompt":"Sure?","options":["Yes"]}""")
        await("Apply these writes?")
        compose.onNodeWithText("Apply").performClick()
        // The model accepts the next request only if both tool calls have results.
        await("done: theme.set -> theme paper")
    }

    @Test fun turnWithTheSheetClosedPostsANotificationThatOpensTheAgent() {
        AgentKeyStore.set(TestHost.app, "sk-test")
        // With the panel marked closed, the reply goes to a notification rather than to the sheet.
        AgentSession.panelOpen = false
        AgentSession.send(TestHost.app, "ping")
        val nm = shadowOf(TestHost.app.getSystemService(NotificationManager::class.java))
        TestHost.await(10_000) { nm.allNotifications.isNotEmpty() }
        val notice = nm.allNotifications.single()
        assertEquals("echo: ping", notice.extras.getCharSequence("android.text").toString())
        // Tapping the notification opens HomeActivity with EXTRA_OPEN_AGENT set, the same intent
        // openSheet uses.
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra(HomeActivity.EXTRA_OPEN_AGENT, false))
    }

    @Test fun dictationPutsTheTranscriptIntoTheDraft() {
        AgentKeyStore.set(TestHost.app, "sk-test")
        // Dictation needs the record-audio permission and a recognition service the package
        // manager can resolve; the ResolveInfo gives it one.
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(TestHost.app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } },
        )
        openSheet()
        compose.onNodeWithContentDescription("Dictate").performClick()
        // The recognizer the Dictate tap created; its first result string must appear in the
        // draft.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("make it dark")) })
        await("make it dark")
    }
}
