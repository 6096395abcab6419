/*
 * Sends character chats to a chat-completions style HTTP endpoint and lists the endpoint's models,
 * all over one shared OkHttp client. Both streamChat and chat build the same JSON payload through
 * buildRequestBody. That payload flattens the card's system prompt, example dialogues, first
 * message and history into one role-merged message array. streamChat reads the reply as "data: "
 * lines and emits each delta's text, while chat returns the first choice's whole message. Request
 * and HTTP failures in those two come back as text starting with "❌"; fetchModels throws instead.
 */
package com.minonix.cattavern.network

import com.minonix.cattavern.data.AppSettings
import com.minonix.cattavern.data.CharacterCard
import com.minonix.cattavern.data.ChatMessage
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiClient {

    /**
     * The 60-second read timeout applies to each socket read, so a stream that stalls longer than
     * that between chunks fails inside the read loop.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Returns a cold flow, so no request is sent until it is collected; flowOn moves the blocking
     * call and reads onto the IO dispatcher. The flow emits either content fragments or a single
     * error string.
     */
    fun streamChat(
        settings: AppSettings,
        character: CharacterCard,
        messages: List<ChatMessage>
    ): Flow<String> = flow {
        val body = buildRequestBody(settings, character, messages, stream = true)
        // Request.Builder.url throws on a blank or malformed URL; that is caught here and emitted
        // as text instead of failing the collector.
        val request = try {
            Request.Builder()
                .url(settings.apiUrl.trim())
                .addHeader("Authorization", "Bearer ${settings.apiKey.trim()}")
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build()
        } catch (e: Exception) {
            emit("❌ 网络请求失败: ${e.message}")
            return@flow
        }

        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            emit("❌ 网络请求失败: ${e.message}")
            return@flow
        }

        // On a non-2xx status, the whole error body is read and emitted as one chunk, and no
        // streaming happens.
        if (!response.isSuccessful) {
            val errorBody = response.body?.string() ?: "Unknown error"
            emit("❌ Error ${response.code}: $errorBody")
            return@flow
        }

        // InputStreamReader is built without a charset here, so bytes are decoded with the
        // platform default.
        val reader = BufferedReader(InputStreamReader(response.body!!.byteStream()))
        var line: String?

        try {
            // For example, the line data: {"choices":[{"delta":{"content":"Hi"}}]} emits "Hi".
            // Lines without the "data: " prefix, such as blank separators, are ignored, and chunks
            // with empty or missing content emit nothing.
            while (reader.readLine().also { line = it } != null) {
                if (line!!.startsWith("data: ")) {
                    val data = line!!.removePrefix("data: ").trim()
                    // The "[DONE]" sentinel ends the loop before any JSON parse is attempted.
                    if (data == "[DONE]") break
                    try {
                        val json = JSONObject(data)
                        val choices = json.optJSONArray("choices")
                        if (choices != null && choices.length() > 0) {
                            val delta = choices.getJSONObject(0).optJSONObject("delta")
                            val content = delta?.optString("content", "") ?: ""
                            if (content.isNotEmpty()) emit(content)
                        }
                    } catch (_: Exception) { }
                }
            }
        } finally {
            // Closing in finally releases the connection whether the loop ends normally, breaks on
            // "[DONE]", throws, or the collector cancels.
            response.close()
        }
    }.flowOn(Dispatchers.IO)

    /**
     * This is the non-streaming variant: any exception, including a reply whose first choice has
     * no "message" object, becomes an "❌ Error" string. It never throws to the caller.
     */
    suspend fun chat(
        settings: AppSettings,
        character: CharacterCard,
        messages: List<ChatMessage>
    ): String = withContext(Dispatchers.IO) {
        try {
            val body = buildRequestBody(settings, character, messages, stream = false)
            val request = Request.Builder()
                .url(settings.apiUrl.trim())
                .addHeader("Authorization", "Bearer ${settings.apiKey.trim()}")
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            // The status check comes after the body has been read, so error replies carry the
            // server's text.
            if (!response.isSuccessful) return@withContext "❌ Error ${response.code}: $responseBody"
            val json = JSONObject(responseBody)
            val choices = json.optJSONArray("choices")
            if (choices != null && choices.length() > 0) {
                choices.getJSONObject(0).getJSONObject("message").optString("content", "")
            } else responseBody
        } catch (e: Exception) {
            "❌ Error: ${e.message}"
        }
    }

    /**
     * Unlike the chat calls, this one throws on blank input, bad URLs, HTTP errors and empty
     * results, so callers must catch.
     */
    suspend fun fetchModels(apiUrl: String, apiKey: String): List<String> = withContext(Dispatchers.IO) {
        val cleanUrl = apiUrl.trim()
        val cleanKey = apiKey.trim()
        if (cleanUrl.isBlank()) throw Exception("API URL 不能为空")
        val modelsUrl = when {
            cleanUrl.endsWith("/chat/completions") -> cleanUrl.replace("/chat/completions", "/models")
            cleanUrl.endsWith("/chat/completions/") -> cleanUrl.replace("/chat/completions/", "/models")
            cleanUrl.contains("/v1") -> {
                val base = cleanUrl.substringBefore("/v1")
                "$base/v1/models"
            }
            cleanUrl.endsWith("/") -> "${cleanUrl}models"
            else -> "$cleanUrl/models"
        }
        val request = try {
            Request.Builder().url(modelsUrl).addHeader("Authorization", "Bearer $cleanKey").get().build()
        } catch (e: Exception) { throw Exception("URL 格式错误: ${e.message}") }
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}: $responseBody")
        val models = mutableListOf<String>()
        val trimmedBody = responseBody.trim()
        // Two reply shapes are accepted: a bare array of strings or objects, or an object holding
        // a "data" or "models" array. For object items, "id" is used, falling back to "name".
        if (trimmedBody.startsWith("[")) {
            val array = JSONArray(trimmedBody)
            for (i in 0 until array.length()) {
                val item = array.opt(i)
                if (item is String) models.add(item)
                else if (item is JSONObject) models.add(item.optString("id", item.optString("name")))
            }
        } else if (trimmedBody.startsWith("{")) {
            val json = JSONObject(trimmedBody)
            val data = json.optJSONArray("data") ?: json.optJSONArray("models")
            if (data != null) {
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i)
                    if (item != null) {
                        val id = item.optString("id", item.optString("name"))
                        if (id.isNotBlank()) models.add(id)
                    } else {
                        val idStr = data.optString(i)
                        if (idStr.isNotBlank()) models.add(idStr)
                    }
                }
            }
        }
        // The list is deduplicated and then sorted in plain String order, so uppercase names sort
        // before lowercase.
        if (models.isEmpty()) throw Exception("未找到模型列表")
        models.distinct().sorted()
    }

    /**
     * Build the API request body in this order:
     * [System Prompt] -> [Example Dialogues] -> [First Message] -> [Chat History]
     */
    private fun buildRequestBody(
        settings: AppSettings,
        character: CharacterCard,
        history: List<ChatMessage>,
        stream: Boolean
    ): RequestBody {
        // Messages are collected here in prompt order and only merged by role in step 5.
        val rawMessages = mutableListOf<JSONObject>()

        // 1. Build System Prompt, with post-history instructions appended to it
        val fullSystemPrompt = StringBuilder()
        fullSystemPrompt.append(character.buildSystemPrompt(settings.personaName))
        if (character.postHistoryInstructions.isNotBlank()) {
            fullSystemPrompt.append("\n\n### 补充指令:\n")
            fullSystemPrompt.append(character.postHistoryInstructions)
        }

        rawMessages.add(JSONObject().apply {
            put("role", "system")
            put("content", fullSystemPrompt.toString().trim())
        })

        // 2. Build Example Dialogues ({{mesExample}}) as separate message objects
        if (character.mesExample.isNotBlank()) {
            // For example, "<START>\n{{user}}: Hi\n{{char}}: Hello" yields a user "Hi" and an
            // assistant "Hello". Lines without a colon are dropped, and text after the first colon
            // becomes the content.
            val examples = character.mesExample.split("<START>")
            for (ex in examples) {
                val trimmedEx = ex.trim()
                if (trimmedEx.isBlank()) continue
                val lines = trimmedEx.split("\n")
                for (line in lines) {
                    val cleanLine = line.trim()
                    if (cleanLine.contains(":")) {
                        // Lines from {{user}} or User are user messages, all others assistant
                        val role = if (cleanLine.startsWith("{{user}}:") || cleanLine.startsWith("User:")) "user" else "assistant"
                        // A line such as "Note: x" is also kept, as an assistant message with
                        // content "x".
                        val contentStr = cleanLine.substringAfter(":").trim()
                        if (contentStr.isNotBlank()) {
                            rawMessages.add(JSONObject().apply {
                                put("role", role)
                                put("content", contentStr)
                            })
                        }
                    }
                }
            }
        }

        // 3. Build First Message ({{firstMes}}) as an assistant message
        if (character.firstMes.isNotBlank()) {
            rawMessages.add(JSONObject().apply {
                put("role", "assistant")
                put("content", character.firstMes.trim())
            })
        }

        // 4. Build Chat History
        for (msg in history) {
            // Skip assistant messages that exactly match firstMes to avoid duplication
            if (msg.role == "assistant" && msg.content == character.firstMes) continue
            // The duplicate check above compares untrimmed history text to the untrimmed firstMes,
            // while step 3 sends it trimmed.
            rawMessages.add(ChatMessage.toApiJson(msg))
        }

        // 5. Finalization & Role Merging
        // Consecutive messages of the same role are merged into one.
        val finalMessages = JSONArray()
        // Merging edits the JSON objects from rawMessages in place. For example, [system,
        // assistant, user, user] becomes system, user ".", assistant, and one user message whose
        // content is the two texts joined by "\n".
        if (rawMessages.isNotEmpty()) {
            var lastMsg = rawMessages[0]
            for (i in 1 until rawMessages.size) {
                val currentMsg = rawMessages[i]
                if (lastMsg.getString("role") == currentMsg.getString("role")) {
                    // Merge content with a single newline
                    lastMsg.put("content", lastMsg.getString("content") + "\n" + currentMsg.getString("content"))
                } else {
                    // Force alternating: if system is followed by assistant, insert a placeholder user message
                    if (lastMsg.getString("role") == "system" && currentMsg.getString("role") == "assistant") {
                        finalMessages.put(lastMsg)
                        finalMessages.put(JSONObject().apply {
                            put("role", "user")
                            put("content", ".")
                        })
                        lastMsg = currentMsg
                    } else {
                        finalMessages.put(lastMsg)
                        lastMsg = currentMsg
                    }
                }
            }
            // The last pending message is never written inside the loop, so it has to be added
            // here.
            finalMessages.put(lastMsg)
        }

        val json = JSONObject().apply {
            put("model", settings.model)
            put("messages", finalMessages)
            
            // The check is a case-insensitive substring match. Any model name containing "o1" or
            // "o3" anywhere, such as "o3-mini", gets no temperature and is sent
            // max_completion_tokens instead of max_tokens.
            val cleanModel = settings.model.lowercase()
            if (!cleanModel.contains("o1") && !cleanModel.contains("o3")) {
                put("temperature", settings.temperature)
            }
            
            // 如果是 o1/o3 系列模型，使用 max_completion_tokens
            if (cleanModel.contains("o1") || cleanModel.contains("o3")) {
                put("max_completion_tokens", settings.maxTokens)
            } else {
                put("max_tokens", settings.maxTokens)
            }
            // "stream" is only present when true; the non-streaming request leaves the field out.
            if (stream) put("stream", true)
        }
        return json.toString().toRequestBody("application/json".toMediaType())
    }
}
