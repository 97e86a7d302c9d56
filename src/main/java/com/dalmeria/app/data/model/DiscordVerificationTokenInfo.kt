/*
 * Pairs a verification token with its expiry time, both kept as strings.
 */
package com.dalmeria.app.data.model

data class DiscordVerificationTokenInfo(
    val token: String,
    val expiresAt: String
)
