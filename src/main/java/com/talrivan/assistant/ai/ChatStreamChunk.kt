/*
 * Serializable piece of a streamed reply; when the input omits choices, they default to an empty
 * list.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatStreamChunk(
    val choices: List<StreamChoice> = emptyList()
)
