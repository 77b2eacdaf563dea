/*
 * Models one streamed choice, where a missing delta becomes an empty StreamDelta and a missing
 * message becomes null.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class StreamChoice(
    val delta: StreamDelta = StreamDelta(),
    val message: StreamMessage? = null
)
