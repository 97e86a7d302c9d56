package com.dalmeria.app.data.model

/**
 * Discord account linking status.
 */
data class DiscordStatus(
    val linked: Boolean = false,
    val discordUsername: String? = null,
    val discordId: String? = null,
    val notifyEvents: Boolean = true
)
