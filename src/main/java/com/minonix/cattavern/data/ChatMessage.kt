/*
 * Holds one chat turn and converts it to JSON in two ways: toJson and fromJson keep the timestamp
 * for storage, while toApiJson sends only role and content.
 */
package com.minonix.cattavern.data

import org.json.JSONException
import org.json.JSONObject

data class ChatMessage(
    val role: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("role", role)
            put("content", content)
            put("timestamp", timestamp)
        }
    }

    companion object {
        /**
         * Missing fields fall back to role "user", empty content and the current time, so partial
         * records still load.
         */
        fun fromJson(json: JSONObject): ChatMessage {
            return ChatMessage(
                role = json.optString("role", "user"),
                content = json.optString("content", ""),
                timestamp = json.optLong("timestamp", System.currentTimeMillis())
            )
        }

        @Throws(JSONException::class)
        fun toApiJson(msg: ChatMessage): JSONObject {
            return JSONObject().apply {
                put("role", msg.role)
                put("content", msg.content)
            }
        }
    }
}
