/*
 * Serializable response whose choices list decodes as empty when the field is missing.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatCompletionResponse(
    val choices: List<CompletionChoice> = emptyList()
)
