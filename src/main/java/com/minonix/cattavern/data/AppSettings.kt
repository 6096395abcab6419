/*
 * Holds the chat client's connection and generation options and converts them to and from a flat
 * JSON object. toJson writes snake_case keys, and fromJson reads them back, using the constructor
 * defaults for any missing key.
 */
package com.minonix.cattavern.data

import org.json.JSONObject

data class AppSettings(
    val apiUrl: String = "",
    val apiKey: String = "",
    val model: String = "gpt-4o-mini",
    val personaName: String = "User",
    val temperature: Float = 0.8f,
    val maxTokens: Int = 1024,
    val streamEnabled: Boolean = true,
    val htmlEnabled: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("api_url", apiUrl)
        put("api_key", apiKey)
        put("model", model)
        put("persona_name", personaName)
        // Temperature is kept as a Float, and fromJson reads it with optDouble and narrows it
        // back.
        put("temperature", temperature)
        put("max_tokens", maxTokens)
        put("stream", streamEnabled)
        put("html_enabled", htmlEnabled)
    }

    companion object {
        /**
         * The API key is read from "apiKey" when present, otherwise from "api_key", which is the
         * name toJson writes.
         */
        fun fromJson(json: JSONObject): AppSettings = AppSettings(
            apiUrl = json.optString("api_url", ""),
            apiKey = json.optString("apiKey", json.optString("api_key", "")),
            model = json.optString("model", "gpt-4o-mini"),
            personaName = json.optString("persona_name", "User"),
            temperature = json.optDouble("temperature", 0.8).toFloat(),
            maxTokens = json.optInt("max_tokens", 1024),
            streamEnabled = json.optBoolean("stream", true),
            htmlEnabled = json.optBoolean("html_enabled", false)
        )
    }
}
