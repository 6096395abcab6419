/*
 * Keeps settings, character cards and per-character chat histories as JSON files under the app's
 * private files directory. Cards go to characters/<safe name>.json and chats to
 * chats/<name>_chat.json. Loaders return defaults, null or an empty list when a file is missing or
 * cannot be parsed, so a corrupt file looks like absent data.
 */
package com.minonix.cattavern.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageManager(context: Context) {
    private val charsDir = File(context.filesDir, "characters")
    private val chatsDir = File(context.filesDir, "chats")
    private val settingsFile = File(context.filesDir, "settings.json")

    /**
     * Creating both folders up front lets later writes assume their parent directory exists.
     */
    init {
        charsDir.mkdirs()
        chatsDir.mkdirs()
    }

    // ---- Settings ----

    fun loadSettings(): AppSettings {
        if (!settingsFile.exists()) return AppSettings()
        return try {
            AppSettings.fromJson(JSONObject(settingsFile.readText()))
        } catch (e: Exception) {
            AppSettings()
        }
    }

    fun saveSettings(settings: AppSettings) {
        settingsFile.writeText(settings.toJson().toString())
    }

    // ---- Characters ----

    @Throws(JSONException::class)
    fun saveCharacter(card: CharacterCard): String {
        // Different names that map to the same safe name share one file, so the later save
        // replaces the earlier one.
        val safeName = safeName(card.name)
        val file = File(charsDir, "$safeName.json")
        file.writeText(card.toJson().toString())
        return file.absolutePath
    }

    /**
     * Takes the stored base name as it is, such as the first item of a listCharacters pair.
     */
    fun loadCharacter(name: String): CharacterCard? {
        val file = File(charsDir, "$name.json")
        if (!file.exists()) return null
        return try {
            CharacterCard.fromJson(JSONObject(file.readText()))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each pair is the file's base name and its raw JSON text, sorted by base name, and an
     * unreadable directory gives an empty list.
     */
    fun listCharacters(): List<Pair<String, String>> {
        return charsDir.listFiles { f -> f.extension == "json" }
            ?.map { it.nameWithoutExtension to it.readText() }
            ?.sortedBy { it.first }
            ?: emptyList()
    }

    fun deleteCharacter(name: String) {
        File(charsDir, "$name.json").delete()
    }

    // ---- Chats ----

    fun loadChat(characterName: String): List<ChatMessage> {
        val file = File(chatsDir, "${characterName}_chat.json")
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { ChatMessage.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveChat(characterName: String, messages: List<ChatMessage>) {
        val arr = JSONArray()
        for (msg in messages) arr.put(msg.toJson())
        // Named by the same rule as the character's file, whose name loadChat is given.
        File(chatsDir, "${safeName(characterName)}_chat.json").writeText(arr.toString())
    }

    fun clearChat(characterName: String) {
        File(chatsDir, "${characterName}_chat.json").delete()
    }

    companion object {
        /** The name a character is stored under: spaces and punctuation become "_". */
        fun safeName(name: String) = name.replace(Regex("[^\\w\\u4e00-\\u9fff]"), "_")
    }
}
