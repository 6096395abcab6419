package com.minonix.cattavern

import com.minonix.cattavern.data.AppSettings
import com.minonix.cattavern.data.CharacterCard
import com.minonix.cattavern.data.ChatMessage
import com.minonix.cattavern.network.ApiClient
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer().apply { start() }
    private val api = ApiClient()
    private val mia = CharacterCard(name = "Mia", firstMes = "Hi")

    @After fun stop() = server.shutdown()

    private fun settings(model: String = "gpt-4o-mini") =
        AppSettings(apiUrl = server.url("/v1/chat/completions").toString(), model = model, personaName = "Ann", temperature = 0.5f, maxTokens = 99)

    private fun reply(text: String) = MockResponse().setBody("""{"choices":[{"message":{"content":"$text"}}]}""")

    private fun sent(): JSONObject = JSONObject(server.takeRequest().body.readUtf8())

    private fun turns(body: JSONObject) = body.getJSONArray("messages").let { messages ->
        (0 until messages.length()).map { messages.getJSONObject(it).run { getString("role") + ":" + getString("content") } }
    }

    @Test fun requestBodyBuildsThePromptAndAlternatesTurns() = runBlocking {
        server.enqueue(reply("one"))
        server.enqueue(reply("two"))
        val card = mia.copy(description = "A cat", mesExample = "<START>\n{{user}}: Hey\nno colon here\n{{char}}: Yo", postHistoryInstructions = "Be brief")
        val history = listOf(ChatMessage("assistant", "Hi"), ChatMessage("user", "a"), ChatMessage("user", "b"))
        assertEquals("one", api.chat(settings(), card, history))
        val body = sent()
        assertEquals(
            listOf(
                "system:A cat\n\nYou are Mia. The user's name is Ann. Stay in character at all times. " +
                    "Write detailed, engaging responses.\n\n### 补充指令:\nBe brief",
                "user:Hey", "assistant:Yo\nHi", "user:a\nb"
            ),
            turns(body)
        )
        assertEquals(99, body.getInt("max_tokens"))
        assertEquals(0.5, body.getDouble("temperature"), 1e-6)
        assertFalse(body.has("stream") || body.has("max_completion_tokens"))

        assertEquals("two", api.chat(settings("o1-mini"), mia, listOf(ChatMessage("user", "yo"))))
        val o1 = sent()
        assertEquals(listOf("user:.", "assistant:Hi", "user:yo"), turns(o1).drop(1))
        assertEquals(99, o1.getInt("max_completion_tokens"))
        assertFalse(o1.has("temperature") || o1.has("max_tokens"))
    }

    @Test fun streamEmitsDataChunksUntilDone() = runBlocking {
        server.enqueue(
            MockResponse().setBody(
                ": keep-alive\nevent: message\ndata: not json\n" +
                    "data: {\"choices\":[{\"delta\":{\"role\":\"assistant\"}}]}\n" +
                    sse("A", "B") + sse("after done")
            )
        )
        assertEquals(listOf("A", "B"), api.streamChat(settings(), mia, listOf(ChatMessage("user", "go"))).toList())
        assertTrue(sent().getBoolean("stream"))
    }

    @Test fun failuresComeBackAsText() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        server.enqueue(MockResponse().setBody("""{"note":"no choices"}"""))
        server.enqueue(MockResponse().setResponseCode(401).setBody("bad key"))
        assertEquals("❌ Error 500: down", api.chat(settings(), mia, emptyList()))
        assertEquals("""{"note":"no choices"}""", api.chat(settings(), mia, emptyList()))
        assertEquals(listOf("❌ Error 401: bad key"), api.streamChat(settings(), mia, emptyList()).toList())
        val refused = settings().copy(apiUrl = "http://127.0.0.1:1/v1/chat/completions")
        assertTrue(api.chat(refused, mia, emptyList()).startsWith("❌ Error: "))
        assertTrue(api.streamChat(refused, mia, emptyList()).toList().single().startsWith("❌ 网络请求失败: "))
    }

    @Test fun fetchModelsDerivesTheModelsUrl() = runBlocking {
        val base = server.url("/").toString()
        for ((url, path) in listOf(
            "${base}v1/chat/completions" to "/v1/models",
            "${base}x/chat/completions/" to "/x/models",
            "${base}api/v1/engines" to "/api/v1/models",
            base to "/models",
            base.removeSuffix("/") to "/models"
        )) {
            server.enqueue(MockResponse().setBody("""["m"]"""))
            assertEquals(listOf("m"), api.fetchModels(" $url ", "k"))
            assertEquals(path, server.takeRequest().path)
        }
    }

    @Test fun fetchModelsReadsBothShapesSortedAndDistinct() = runBlocking {
        server.enqueue(MockResponse().setBody("""["b", {"id":"a"}, {"name":"c"}, "b"]"""))
        server.enqueue(MockResponse().setBody("""{"models":[{"id":"z"}, "y", {"id":""}]}"""))
        server.enqueue(MockResponse().setBody("""{"data":[]}"""))
        assertEquals(listOf("a", "b", "c"), api.fetchModels(settings().apiUrl, ""))
        assertEquals(listOf("y", "z"), api.fetchModels(settings().apiUrl, ""))
        val error = runCatching { api.fetchModels(settings().apiUrl, "") }.exceptionOrNull()
        assertEquals("未找到模型列表", error?.message)
    }
}
