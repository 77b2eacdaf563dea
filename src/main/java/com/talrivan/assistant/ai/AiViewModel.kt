/*
 * Runs one chat turn at a time against the DeepSeek-style API, keeping all screen state in a
 * single StateFlow. sendMessage reads the settings and API key, then appends the user message and
 * an empty streaming assistant placeholder. It streams deltas from apiClient into that placeholder
 * through appendAssistantDelta. It then clears the streaming flag and sets loading and error.
 * Every change goes through _uiState.update. The isLoading flag, set before the coroutine starts,
 * makes further sends return early until the call finishes.
 */
package com.talrivan.assistant.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrivan.assistant.data.AiSettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class AiViewModel(
    private val repository: AiSettingsRepository,
    private val apiClient: AiApiClient = AiApiClient()
) : ViewModel() {
    private val _uiState = MutableStateFlow(AiUiState())
    val uiState: StateFlow<AiUiState> = _uiState.asStateFlow()
    /**
     * Each send uses two ids, one for the user message and one for the assistant placeholder, so
     * ids keep rising within this ViewModel.
     */
    private var nextMessageId = 1L

    fun updateInput(text: String) {
        // Editing the draft also clears any error shown.
        _uiState.update { it.copy(inputText = text, error = null) }
    }

    fun sendMessage() {
        val text = _uiState.value.inputText.trim()
        // isLoading is set synchronously on the next line, so a second tap returns here before the
        // coroutine has even started.
        if (text.isEmpty() || _uiState.value.isLoading) return
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            val settings = repository.settingsFlow.first()
            val apiKey = repository.getApiKey()
            // A blank key stops here, before any message is added, and ends loading.
            if (apiKey.isBlank()) {
                _uiState.update { it.copy(error = "请先在设置中填写 DeepSeek API Key", isLoading = false) }
                return@launch
            }
            // History is captured before the new pair is appended. It skips any still-streaming
            // placeholder and blank replies, such as an assistant turn that got no content, so
            // only completed turns are resent.
            val history = _uiState.value.messages
                .filterNot { it.isStreaming }
                .filter { it.content.isNotBlank() }
                .map { ChatMessage(it.role, it.content) }
            val userMessage = UiChatMessage(
                id = nextMessageId++,
                role = "user",
                content = text
            )
            val assistantMessage = UiChatMessage(
                id = nextMessageId++,
                role = "assistant",
                content = "",
                isStreaming = true
            )
            _uiState.update {
                it.copy(
                    messages = it.messages + userMessage + assistantMessage,
                    inputText = "",
                    isLoading = true,
                    error = null
                )
            }
            // Request order is the optional system prompt, then prior turns, then the new user
            // text, which is not in history because it was appended after the snapshot.
            val requestMessages = buildList {
                if (settings.systemPrompt.isNotBlank()) {
                    add(ChatMessage("system", settings.systemPrompt))
                }
                addAll(history)
                add(ChatMessage("user", text))
            }
            val result = apiClient.sendChat(
                baseUrl = settings.baseUrl,
                apiKey = apiKey,
                model = settings.model,
                messages = requestMessages
            ) { delta ->
                appendAssistantDelta(delta)
            }
            // The streaming flag is cleared on the last message. An exception is worded by
            // AiApiClient.describeError, and a success that left the assistant reply blank gets
            // the model-name hint. Otherwise error becomes null.
            withContext(Dispatchers.Main.immediate) {
                _uiState.update { state ->
                    val updated = state.messages.toMutableList()
                    val lastIndex = updated.lastIndex
                    val last = updated.getOrNull(lastIndex)
                    // Only the last message is changed, and only if it is still marked streaming.
                    if (last?.isStreaming == true) {
                        updated[lastIndex] = last.copy(isStreaming = false)
                    }
                    val reply = updated.getOrNull(lastIndex)
                    val errorText = result.exceptionOrNull()?.let { AiApiClient.describeError(it) }
                        ?: if (reply?.role == "assistant" && reply.content.isBlank() && result.isSuccess) {
                            "未收到回复，请检查模型名称是否为 deepseek-chat"
                        } else {
                            null
                        }
                    state.copy(
                        messages = updated,
                        isLoading = false,
                        error = errorText
                    )
                }
            }
        }
    }

    /**
     * Each delta is appended to the last message only while it is still streaming. An empty list,
     * or a message already finalized, leaves the state unchanged, so any delta that arrives after
     * finalization is dropped.
     */
    private suspend fun appendAssistantDelta(delta: String) {
        withContext(Dispatchers.Main.immediate) {
            _uiState.update { state ->
                val messages = state.messages.toMutableList()
                val last = messages.lastOrNull() ?: return@update state
                if (!last.isStreaming) return@update state
                messages[messages.lastIndex] = last.copy(content = last.content + delta)
                state.copy(messages = messages)
            }
        }
    }

    /**
     * Only the error is cleared; messages and input stay as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
