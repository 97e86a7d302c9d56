/*
 * Works the signed-in support screen: it lists the seeded ticket, opens a new one, has one
 * refused, then replies to a ticket and closes it. The checks on new tickets read the server's
 * last ticket, so they rely on creation appending to the list. TH-1003 is one past the highest
 * seeded number, TH-1002.
 */
package com.dalmeria.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SupportTest : AppTestSupport() {
    @Test
    fun listsTicketsAndOpensANewOne() {
        launch()
        signIn()
        waitForText("TH-1001 Cannot pair my laptop")
        type("Category", "Devices")
        type("Subject", "PC shows offline")
        type("Description", "Workshop PC is up but shows offline.")
        tap("Open ticket")
        waitForText("Ticket TH-1003 opened successfully.")
        waitForText("TH-1003 PC shows offline")
        val ticket = synchronized(server) { server.tickets.last() }
        assertEquals("TH-1003", ticket.getString("ticketNumber"))
        assertEquals("u-1", ticket.getString("userId"))
        assertEquals("Devices", ticket.getString("category"))
        assertEquals("PC shows offline", ticket.getString("subject"))
        // The description becomes the ticket's first message, so index 0 holds it.
        val first = synchronized(server) { ticket.getJSONArray("messages").getJSONObject(0) }
        assertEquals("Workshop PC is up but shows offline.", first.getString("message"))
    }

    @Test
    fun ticketWithoutSubjectIsRefusedAndTheFormKept() {
        launch()
        signIn()
        waitForText("TH-1001 Cannot pair my laptop")
        type("Description", "Forgot the subject.")
        tap("Open ticket")
        waitForText("subject is required.")
        waitForText("Forgot the subject.")
        // Still two tickets, the seeded count, so the refused form created nothing.
        assertEquals(2, synchronized(server) { server.tickets.size })
    }

    @Test
    fun opensATicketRepliesAndClosesIt() {
        launch()
        signIn()
        waitForText("TH-1001 Cannot pair my laptop")
        tap("TH-1001 Cannot pair my laptop")
        waitForText("TheHub Support: Is remote management on?")
        waitForText("Demo Member: The pairing code fails.")
        type("Reply", "Yes, it is on.")
        tap("Send reply")
        waitForText("Demo Member: Yes, it is on.")
        val messages = synchronized(server) { server.tickets.first().getJSONArray("messages") }
        // The two seeded messages plus the reply make three, with the reply at index 2.
        assertEquals(3, messages.length())
        assertEquals("Yes, it is on.", messages.getJSONObject(2).getString("message"))
        tap("Close ticket")
        compose.waitUntilDoesNotExist(hasText("Ticket TH-1001"), 15_000)
        // The short timeout suffices because the reply text is expected to vanish together with
        // the ticket view already confirmed gone.
        compose.waitUntilDoesNotExist(hasText("Demo Member: Yes, it is on."), 1_000)
    }
}
