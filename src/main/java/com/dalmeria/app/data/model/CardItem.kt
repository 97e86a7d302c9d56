/*
 * Holds one card's data; only id, slug and title are required, and the rest default to empty,
 * null, "minimal", zero or true.
 */
package com.dalmeria.app.data.model

data class CardItem(
    val id: String,
    val slug: String,
    val title: String,
    val bio: String = "",
    val avatarUrl: String? = null,
    val theme: String = "minimal",
    val viewsCount: Int = 0,
    val isPublished: Boolean = true,
    val username: String = "",
    val displayName: String = "",
    val authorAvatar: String? = null
)
