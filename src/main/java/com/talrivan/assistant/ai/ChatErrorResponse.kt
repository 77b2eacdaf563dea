/*
 * Serializable error envelope whose error object decodes as null when the field is missing.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatErrorResponse(
    val error: ApiError? = null
)
