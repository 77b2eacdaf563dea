/*
 * Carries one streamed fragment of content and reasoning_content text, each null when omitted.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class StreamDelta(
    val content: String? = null,
    val reasoning_content: String? = null
)
