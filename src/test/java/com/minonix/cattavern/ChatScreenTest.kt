/*
 * Runs MainActivity under Robolectric against a MockWebServer that answers as a chat completions
 * endpoint, and checks the chat screen through the Compose test rule. Each test queues the
 * server's replies, saves a card and settings aimed at the server through start, then types and
 * clicks, and checks the screen and the JSON body the app sent. awaitReplyDone treats a node
 * described as "重新生成" as the end of a reply. JUnit makes a new instance per test, so each test
 * gets its own server, which stop shuts down once the activities are closed.
 */
package com.minonix.cattavern

import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.minonix.cattavern.data.AppSettings
import com.minonix.cattavern.data.CharacterCard
import com.minonix.cattavern.data.ChatMessage
import com.minonix.cattavern.data.StorageManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Builds a streamed body in which each chunk becomes one "data:" event holding a choices delta
 * with that text, and a "data: [DONE]" event closes the stream. JSONObject.quote keeps any chunk
 * valid JSON, and sse("Pur", "r!") gives two events that the app must join into "Purr!".
 */
fun sse(vararg chunks: String) = chunks.joinToString("") {
    "data: {\"choices\":[{\"delta\":{\"content\":${JSONObject.quote(it)}}}]}\n\n"
} + "data: [DONE]\n\n"

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer().apply { start() }
    private val mia = CharacterCard(name = "Mia Cat", description = "A cat", firstMes = "Meow, hi")

    @After fun stop() {
        closeApps()
        server.shutdown()
    }

    /**
     * The settings aim apiUrl at this test's server and set the streaming and HTML switches; by
     * default streaming is on, HTML is off and the card is mia.
     */
    private fun start(stream: Boolean = true, html: Boolean = false, card: CharacterCard = mia): ActivityScenario<MainActivity> {
        given(card, settings = AppSettings(apiUrl = server.url("/v1/chat/completions").toString(), streamEnabled = stream, htmlEnabled = html))
        return launchApp()
    }

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)
    private fun send(text: String) { type(text); compose.onNodeWithContentDescription("发送").performClick() }
    /**
     * takeRequest gives null after 5 seconds without a request, so the !! fails the test when the
     * app sent nothing.
     */
    private fun lastRequestMessages() = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONArray("messages")
    private fun awaitReplyDone() = compose.waitUntil(5_000) {
        compose.onAllNodesWithContentDescription("重新生成").fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun streamedReplyEndsAsOneMessageAndIsKeptAfterARestart() {
        server.enqueue(MockResponse().setBody(sse("Pur", "r!")))
        val scenario = start()
        send("Hello Mia")
        compose.waitForText("Purr!")
        awaitReplyDone()
        assertEquals(1, compose.onAllNodesWithText("Purr!").fetchSemanticsNodes().size)
        // Index 0 is the system prompt built from the card, index 2 is the greeting and index 3 is
        // the typed text.
        val sent = lastRequestMessages()
        assertTrue(sent.getJSONObject(0).getString("content").contains("You are Mia Cat."))
        assertEquals("Meow, hi", sent.getJSONObject(2).getString("content"))
        assertEquals("Hello Mia", sent.getJSONObject(3).getString("content"))

        // The second launch seeds nothing, so both messages can only come from what the first run
        // saved.
        scenario.close()
        launchApp()
        compose.onNodeWithText("Hello Mia").assertExists()
        compose.onNodeWithText("Purr!").assertExists()
    }

    @Test fun withStreamingOffTheWholeReplyArrives() {
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"content":"Whole reply"}}]}"""))
        start(stream = false)
        send("Hi")
        compose.waitForText("Whole reply")
    }

    @Test fun keyboardSendSendsAndBlankInputSendsNothing() {
        server.enqueue(MockResponse().setBody(sse("ok")))
        start()
        // Whitespace-only input is tried through both the IME action and the "发送" button;
        // waitForIdle lets any work they started settle before the count is read.
        type("   ")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitForIdle()
        assertEquals(0, server.requestCount)
        type("via keyboard")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForText("ok")
        assertEquals(1, server.requestCount)
    }

    @Test fun serverErrorShowsAsFailureMessage() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("overloaded"))
        start()
        send("Hi")
        compose.waitForText("❌ Error 500: overloaded")
    }

    @Test fun stopKeepsThePartialReply() {
        // No length and an open socket: the reply stops after its first chunk until the server shuts down.
        server.enqueue(MockResponse().setBody(sse("Part one").substringBefore("data: [DONE]")).removeHeader("Content-Length").setSocketPolicy(SocketPolicy.KEEP_OPEN))
        start()
        send("Tell me")
        compose.waitForText("Part one")
        // The server holds the socket open, so only this click ends the reply, and the partial
        // text must survive it.
        compose.onNodeWithContentDescription("停止").performClick()
        awaitReplyDone()
        compose.onNodeWithText("Part one").assertExists()
    }

    @Test fun regenerateDropsTheLastReplyAndSendsTheLastUserTextAgain() {
        server.enqueue(MockResponse().setBody(sse("New reply")))
        given(mia)
        // The chat is saved under "Mia_Cat" and must show for the card named "Mia Cat"; it ends
        // with a reply to "Again?", which regenerate replaces.
        StorageManager(app).saveChat("Mia_Cat", listOf(ChatMessage("assistant", "Meow, hi"), ChatMessage("user", "Again?"), ChatMessage("assistant", "Old reply")))
        start()
        compose.onNodeWithContentDescription("重新生成").performClick()
        compose.waitForText("New reply")
        compose.onNodeWithText("Old reply").assertDoesNotExist()
        compose.onNodeWithText("Again?").assertExists()
        val sent = lastRequestMessages()
        // The last message sent is the user's text, so the dropped reply is not part of the
        // request.
        assertEquals("Again?", sent.getJSONObject(sent.length() - 1).getString("content"))
    }

    @Test fun clearGoesBackToTheGreeting() {
        given(mia)
        StorageManager(app).saveChat("Mia_Cat", listOf(ChatMessage("assistant", "Meow, hi"), ChatMessage("user", "Old question")))
        start()
        compose.onNodeWithText("Old question").assertExists()
        compose.onNodeWithContentDescription("清空聊天").performClick()
        compose.onNodeWithText("Old question").assertDoesNotExist()
        compose.onNodeWithText("Meow, hi").assertExists()
    }

    @Test fun htmlRendersOnlyWhenOn() {
        start(html = true, card = mia.copy(firstMes = "<b>bold</b> cat")).use {
            compose.onNodeWithText("bold cat").assertExists()
        }
        // Only settings are saved here, so the card from the first launch stays stored, and this
        // second launch must show the greeting's tags as plain text.
        given(settings = AppSettings(htmlEnabled = false))
        launchApp()
        compose.onNodeWithText("<b>bold</b> cat").assertExists()
    }
}
