/*
 * Serializable holder for an error message, which decodes as null when the field is missing.
 */
package com.talrivan.assistant.ai

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val message: String? = null
)
