/*
 * Holds the chat screen's state as read-only StateFlows: settings, the selected character card,
 * its message list, streaming progress, the stored character list and fetched model names. The
 * state changes only through this class's methods. init must run first, because it creates the
 * storage that the other storage methods use, loads settings and selects the first stored
 * character. sendMessage appends the user message, then a coroutine either fills streamingContent
 * chunk by chunk or waits for one reply, and appends the assistant reply before saving the chat.
 * stopStreaming and regenerate act on that same job and message list.
 */
package com.minonix.cattavern

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.minonix.cattavern.data.AppSettings
import com.minonix.cattavern.data.CharacterCard
import com.minonix.cattavern.data.ChatMessage
import com.minonix.cattavern.data.StorageManager
import com.minonix.cattavern.network.ApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CatViewModel : ViewModel() {
    /**
     * Holds only the job from the most recent sendMessage; stopStreaming and onCleared cancel it.
     */
    private var streamJob: Job? = null
    private val api = ApiClient()
    /**
     * Assigned in init; touching it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var storage: StorageManager

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _currentCharacter = MutableStateFlow<CharacterCard?>(null)
    val currentCharacter: StateFlow<CharacterCard?> = _currentCharacter.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    private val _streamingContent = MutableStateFlow("")
    val streamingContent: StateFlow<String> = _streamingContent.asStateFlow()

    /**
     * Comes from storage.listCharacters(); the first value of each pair is the name that init
     * passes to selectCharacter.
     */
    private val _characters = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val characters: StateFlow<List<Pair<String, String>>> = _characters.asStateFlow()

    private val _availableModels = MutableStateFlow<List<String>>(emptyList())
    val availableModels: StateFlow<List<String>> = _availableModels.asStateFlow()

    fun init(context: Context) {
        storage = StorageManager(context)
        _settings.value = storage.loadSettings()
        refreshCharacters()
        val chars = storage.listCharacters()
        if (chars.isNotEmpty()) {
            selectCharacter(chars.first().first)
        }
    }

    fun updateSettings(new: AppSettings) {
        _settings.value = new
        storage.saveSettings(new)
    }

    fun refreshCharacters() {
        _characters.value = storage.listCharacters()
    }

    /**
     * An unknown name gives a null card and leaves the current character and messages unchanged.
     * An empty saved chat with a non-blank greeting shows just the greeting, which is not written
     * back here.
     */
    fun selectCharacter(name: String) {
        val char = storage.loadCharacter(name)
        if (char != null) {
            _currentCharacter.value = char
            val chat = storage.loadChat(name)
            _messages.value = if (chat.isEmpty() && char.firstMes.isNotBlank()) {
                listOf(ChatMessage("assistant", char.firstMes))
            } else {
                chat
            }
        }
    }

    fun saveCharacter(card: CharacterCard) {
        storage.saveCharacter(card)
        refreshCharacters()
        _currentCharacter.value = card
        // Only the in-memory list is reset to the greeting; any chat already stored for this card
        // is not read or changed here.
        _messages.value = if (card.firstMes.isNotBlank()) {
            listOf(ChatMessage("assistant", card.firstMes))
        } else {
            emptyList()
        }
    }

    fun deleteCharacter(name: String) {
        storage.deleteCharacter(name)
        refreshCharacters()
        // name is the stored one, which can differ from the card's name.
        if (_currentCharacter.value?.name?.let(StorageManager::safeName) == name) {
            _currentCharacter.value = null
            _messages.value = emptyList()
        }
    }

    fun clearChat() {
        val char = _currentCharacter.value ?: return
        // A blank greeting gives an empty list, and that list is also written to storage,
        // overwriting the saved chat.
        val first = char.firstMes.takeIf { it.isNotBlank() }?.let {
            listOf(ChatMessage("assistant", it))
        } ?: emptyList()
        _messages.value = first
        storage.saveChat(char.name, first)
    }

    fun sendMessage(text: String) {
        val char = _currentCharacter.value ?: return
        val userMsg = ChatMessage("user", text)
        // This snapshot, with the new user message, is what the API receives; later appends
        // re-read _messages.value instead.
        val updated = _messages.value + userMsg
        _messages.value = updated
        _streamingContent.value = ""
        _isStreaming.value = true

        streamJob = viewModelScope.launch {
            try {
                val fullContent = StringBuilder()
                if (_settings.value.streamEnabled) {
                    api.streamChat(_settings.value, char, updated).collect { chunk ->
                        // Error chunks are shown but not added to the response text
                        if (chunk.startsWith("❌")) {
                            _streamingContent.value = chunk
                            return@collect
                        }
                        fullContent.append(chunk)
                        _streamingContent.value = fullContent.toString()
                    }
                    // If only error chunks arrived, the last one becomes the reply: a single "❌
                    // timeout" chunk leaves fullContent blank, so "❌ timeout" is appended.
                    val finalContent = fullContent.toString().ifBlank { _streamingContent.value }
                    _messages.value = _messages.value + ChatMessage("assistant", finalContent)
                } else {
                    val response = api.chat(_settings.value, char, updated)
                    _messages.value = _messages.value + ChatMessage("assistant", response)
                }
                // Reached only on success, so error messages added in the catch block below are
                // not saved.
                storage.saveChat(char.name, _messages.value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val errMsg = ChatMessage("assistant", "❌ ${e.message}")
                _messages.value = _messages.value + errMsg
            } finally {
                _isStreaming.value = false
                _streamingContent.value = ""
            }
        }
    }

    fun stopStreaming() {
        streamJob?.cancel()
        _isStreaming.value = false
        // The partial text is read right after cancel and kept as the reply unless it is blank or
        // an error chunk; it is not saved to storage here.
        val partial = _streamingContent.value
        if (partial.isNotBlank() && !partial.startsWith("❌")) {
            _messages.value = _messages.value + ChatMessage("assistant", partial)
        }
        _streamingContent.value = ""
    }

    fun regenerate() {
        val messages = _messages.value.toMutableList()
        // For [greeting, user "a", assistant "b"] the index is 1, the list is cut to [greeting],
        // and sendMessage appends "a" again. With no user message, nothing changes.
        val lastUserIndex = messages.indexOfLast { it.role == "user" }
        if (lastUserIndex >= 0) {
            val userText = messages[lastUserIndex].content
            _messages.value = messages.subList(0, lastUserIndex)
            sendMessage(userText)
        }
    }

    fun fetchModels(apiUrl: String, apiKey: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // On success the list replaces availableModels and onResult gets null; on failure
                // onResult gets the exception's message, or its toString when that message is
                // null.
                val models = api.fetchModels(apiUrl, apiKey)
                _availableModels.value = models
                onResult(null)
            } catch (e: Throwable) {
                onResult(e.message ?: e.toString())
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        streamJob?.cancel()
    }
}
