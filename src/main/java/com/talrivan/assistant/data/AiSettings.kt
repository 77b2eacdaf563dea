/*
 * Immutable settings with defaults for endpoint, model, system prompt, and the floating overlay's
 * visibility, position and mode.
 */
package com.talrivan.assistant.data

data class AiSettings(
    val baseUrl: String = "https://api.deepseek.com/",
    val model: String = "deepseek-chat",
    val systemPrompt: String = "请简洁准确地回答问题。",
    val overlayEnabled: Boolean = false,
    val overlayX: Float = 0f,
    val overlayY: Float = 400f,
    val overlayStealthMode: OverlayStealthMode = OverlayStealthMode.STEALTH
)
