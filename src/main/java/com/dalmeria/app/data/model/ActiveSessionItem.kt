/*
 * One signed-in session with its address, agent, current flag and time window.
 */
package com.dalmeria.app.data.model

data class ActiveSessionItem(
    val id: String,
    val ipAddress: String? = null,
    val userAgent: String? = null,
    val isCurrent: Boolean = false,
    val createdAt: String = "",
    val expiresAt: String = ""
)
