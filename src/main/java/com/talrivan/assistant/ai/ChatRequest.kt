/*
 * Serializable chat request that names a model and lists its messages; streaming is on unless the
 * caller disables it.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val stream: Boolean = true
)
