package com.dalmeria.app.data.model

/**
 * Result of generating a Discord verification token.
 */
data class DiscordGenerateVerifyTokenResponse(
    val success: Boolean = false,
    val token: String? = null,
    val expiresAt: String? = null,
    val instructions: String? = null,
    val error: String? = null,
)
