/*
 * Describes a roleplay character and builds the system prompt sent for it. Cards come from JSON,
 * either flat or with fields nested under a "data" object, or from pipe-separated raw text. toJson
 * writes the snake_case keys that fromJson reads first.
 */
package com.minonix.cattavern.data

import org.json.JSONObject

data class CharacterCard(
    val name: String = "AI",
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val firstMes: String = "你好呀~有什么想聊的吗？",
    val mesExample: String = "",
    val systemPrompt: String = "",
    val postHistoryInstructions: String = ""
) {
    fun buildSystemPrompt(personaName: String): String {
        val sb = StringBuilder()
        // A non-blank systemPrompt replaces description, personality and scenario entirely, and
        // the name and persona sentences are appended either way.
        if (systemPrompt.isNotBlank()) {
            sb.append(systemPrompt)
        } else {
            if (description.isNotBlank()) sb.append(description).append("\n\n")
            if (personality.isNotBlank()) sb.append("Personality: ").append(personality).append("\n\n")
            if (scenario.isNotBlank()) sb.append("Scenario: ").append(scenario).append("\n\n")
        }
        sb.append("You are ").append(name).append(".")
        // Example: with name "Mimi", persona "Bob" and only description "A cat" set, the result is
        // "A cat", two newlines, then "You are Mimi. The user's name is Bob. Stay in
        // character...".
        if (personaName.isNotBlank()) sb.append(" The user's name is ").append(personaName).append(".")
        sb.append(" Stay in character at all times. Write detailed, engaging responses.")
        // The result always ends with the fixed sentence, so trim only strips leading whitespace
        // carried in from the card text.
        return sb.toString().trim()
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("description", description)
        put("personality", personality)
        put("scenario", scenario)
        put("first_mes", firstMes)
        put("mes_example", mesExample)
        put("system_prompt", systemPrompt)
        put("post_history_instructions", postHistoryInstructions)
    }

    companion object {
        fun fromJson(json: JSONObject): CharacterCard {
            // Fields may be nested under a "data" object
            val data = if (json.has("data") && json.opt("data") is JSONObject) {
                json.getJSONObject("data")
            } else {
                json
            }
            // first_mes and mes_example fall back to their camelCase keys when the snake_case key
            // is missing.
            return CharacterCard(
                name = data.optString("name", "AI"),
                description = data.optString("description", ""),
                personality = data.optString("personality", ""),
                scenario = data.optString("scenario", ""),
                firstMes = data.optString("first_mes", data.optString("firstMes", "你好呀~")),
                mesExample = data.optString("mes_example", data.optString("mesExample", "")),
                systemPrompt = data.optString("system_prompt", ""),
                postHistoryInstructions = data.optString("post_history_instructions", "")
            )
        }

        fun fromRawText(text: String): CharacterCard {
            // limit = 3 keeps further pipes inside the first message, so "Mimi|A cat|Hi|there"
            // gives firstMes "Hi|there". Empty text yields name "AI" and a blank description.
            val parts = text.split("|", limit = 3)
            return CharacterCard(
                name = parts.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: "AI",
                description = parts.getOrNull(1)?.trim() ?: "",
                firstMes = parts.getOrNull(2)?.trim() ?: "你好呀~"
            )
        }
    }
}
