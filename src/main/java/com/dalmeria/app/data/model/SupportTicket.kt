/*
 * Immutable summary of a support ticket, whose status is OPEN when none is given.
 */
package com.dalmeria.app.data.model

data class SupportTicket(
    val id: String,
    val ticketNumber: String,
    val category: String,
    val subject: String,
    val status: String = "OPEN",
    val createdAt: String = "",
    val updatedAt: String = ""
)
