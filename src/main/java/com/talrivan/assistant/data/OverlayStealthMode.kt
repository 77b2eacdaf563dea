package com.talrivan.assistant.data

/**
 * Entry names are the stored values, so they must stay stable.
 */
enum class OverlayStealthMode {
    STEALTH,
    BALANCED;

    companion object {
        // Missing or unknown stored values fall back to STEALTH.
        fun fromStored(value: String?): OverlayStealthMode =
            entries.firstOrNull { it.name == value } ?: STEALTH
    }
}
