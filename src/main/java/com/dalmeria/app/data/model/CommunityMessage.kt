/*
 * One community message with its author's details; only avatarUrl (null) and role ("USER") have
 * defaults.
 */
package com.dalmeria.app.data.model

data class CommunityMessage(
    val id: String,
    val userId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val role: String = "USER",
    val content: String,
    val createdAt: String
)
