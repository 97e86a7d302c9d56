/*
 * Defines the app's fixed dark palette as top-level colors, which Theme.kt maps into Material
 * color roles.
 */
package com.dalmeria.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is ARGB, and the leading FF makes it fully opaque.
 */
val TheHubDark = Color(0xFF09090B)
val TheHubSurface = Color(0xFF141416)
val TheHubCard = Color(0xFF1C1C20)
val TheHubBorder = Color(0xFF2E2E33)
/**
 * These are aliases, so changing a TheHub value also changes its basement twin.
 */
val basementDark = TheHubDark
val basementSurface = TheHubSurface
val basementCard = TheHubCard
val basementBorder = TheHubBorder

val cyanAccent = Color(0xFF06B6D4)
val cyanGlow = Color(0xFF22D3EE)
val amberAccent = Color(0xFFF59E0B)
val greenStatus = Color(0xFF10B981)
val dangerRed = Color(0xFFEF4444)

val textPrimary = Color(0xFFFAFAFA)
val textSecondary = Color(0xFFA1A1AA)
val textMuted = Color(0xFF71717A)
