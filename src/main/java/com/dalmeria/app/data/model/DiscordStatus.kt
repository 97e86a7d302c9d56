package com.dalmeria.app.data.model

/**
 * Discord account linking status.
 */
data class DiscordStatus(
    val connected: Boolean = false,
    val discordUsername: String? = null,
    val discordId: String? = null,
    val notifyOnMentions: Boolean = true
)
