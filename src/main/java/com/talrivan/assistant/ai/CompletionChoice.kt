/*
 * Holds one completion choice; its message is null when the serialized data omits it.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class CompletionChoice(
    val message: ChatMessage? = null
)
