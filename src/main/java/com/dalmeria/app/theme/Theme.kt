/*
 * Wraps content in MaterialTheme with one fixed dark color scheme from Color.kt and the typography
 * from Type.kt. No light scheme or system setting is checked, so DalmeRiaTheme always renders
 * dark.
 */
package com.dalmeria.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads. Roles not set here keep darkColorScheme's defaults. Each
 * container is a darker tint of its accent, and its on-container color is lighter for contrast.
 */
private val WorkshopColorScheme = darkColorScheme(
    primary = cyanAccent,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF0E3A42),
    onPrimaryContainer = cyanGlow,
    secondary = amberAccent,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF3D2A08),
    onSecondaryContainer = Color(0xFFFDE68A),
    error = dangerRed,
    onError = Color.White,
    background = basementDark,
    onBackground = textPrimary,
    surface = basementSurface,
    onSurface = textPrimary,
    surfaceVariant = basementCard,
    onSurfaceVariant = textSecondary,
    outline = basementBorder,
)

/**
 * Only composables inside content read these colors and styles through MaterialTheme.
 */
@Composable
fun DalmeRiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = WorkshopColorScheme,
        typography = Typography,
        content = content
    )
}
