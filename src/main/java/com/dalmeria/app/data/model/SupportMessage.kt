/*
 * Immutable record of one support message with its sender's role, name and creation time.
 */
package com.dalmeria.app.data.model

data class SupportMessage(
    val id: String,
    val senderRole: String,
    val senderName: String,
    val message: String,
    val createdAt: String
)
