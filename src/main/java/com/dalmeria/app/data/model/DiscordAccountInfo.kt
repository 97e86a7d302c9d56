package com.dalmeria.app.data.model

/**
 * Discord account link status.
 */
data class DiscordAccountInfo(
    val discordId: String,
    val username: String,
    val avatarUrl: String? = null,
    val linkedAt: String? = null,
    val guildMember: Boolean = false,
)
