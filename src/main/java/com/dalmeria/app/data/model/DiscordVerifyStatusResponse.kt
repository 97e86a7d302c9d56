/*
 * Link state with optional account and active token; defaults to unlinked, both null.
 */
package com.dalmeria.app.data.model

data class DiscordVerifyStatusResponse(
    val linked: Boolean = false,
    val discordAccount: DiscordAccountInfo? = null,
    val activeToken: DiscordVerificationTokenInfo? = null,
)
