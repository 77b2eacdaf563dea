/*
 * Immutable chat entry for display; isStreaming is false unless set.
 */
package com.talrivan.assistant.ai

data class UiChatMessage(
    val id: Long,
    val role: String,
    val content: String,
    val isStreaming: Boolean = false
)
