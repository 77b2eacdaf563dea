/*
 * Decodes one streamed chunk; either text field may be absent and stays null.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class StreamMessage(
    val content: String? = null,
    val reasoning_content: String? = null
)
