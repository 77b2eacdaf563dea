/*
 * Serializable message with a role and its text, one entry in a chat request's message list.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String
)
