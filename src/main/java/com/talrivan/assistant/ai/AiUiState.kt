/*
 * Immutable snapshot of the chat screen: messages, draft input, loading flag and error text.
 */
package com.talrivan.assistant.ai

data class AiUiState(
    val messages: List<UiChatMessage> = emptyList(),
    val inputText: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
