/*
 * Holds one user's account and profile as an immutable value. Only id, username, displayName and
 * email have no default, so they must be given.
 */
package com.dalmeria.app.data.model

/**
 * Role and status are plain strings rather than enums, so any value compiles and nothing here
 * checks it.
 */
data class UserProfile(
    val id: String,
    val username: String,
    val displayName: String,
    val email: String,
    val role: String = "USER",
    val status: String = "ACTIVE",
    val avatarUrl: String? = null,
    val bio: String? = null,
    val websiteUrl: String? = null,
    val githubUrl: String? = null,
    val location: String? = null,
    val skills: String? = null,
    val vipRole: Boolean = false,
    val chatRulesAgreed: Boolean = false,
    val createdAt: String = "",
)
