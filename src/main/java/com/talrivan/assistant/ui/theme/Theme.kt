/*
 * Wraps content in MaterialTheme with one of two fixed color schemes, chosen by the caller's
 * darkTheme flag.
 */
package com.talrivan.assistant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these slots are set in both schemes; every other color role keeps the Material 3 default
 * for light or dark.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF7C4DFF),
    onPrimary = Color.White,
    surface = Color(0xFFF5F5F5),
    onSurface = Color(0xFF1C1B1F),
    surfaceVariant = Color(0xFFE8E8E8)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFB388FF),
    onPrimary = Color(0xFF1A0A33),
    surface = Color(0xFF2D2D2D),
    onSurface = Color(0xFFE6E1E5),
    surfaceVariant = Color(0xFF3D3D3D)
)

@Composable
fun TalrivanAssistantTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // With darkTheme defaulting to false, callers get the light scheme unless they pass true.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
