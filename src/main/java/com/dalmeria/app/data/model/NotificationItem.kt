/*
 * One notification with title and message; it starts unread unless read is set.
 */
package com.dalmeria.app.data.model

data class NotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val read: Boolean = false,
    val createdAt: String = "",
)
