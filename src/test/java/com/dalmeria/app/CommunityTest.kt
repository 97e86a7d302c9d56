/*
 * Covers the community chat both ways. Signed out, it reads the seeded messages and the presence
 * count, and there is no message field. Signed in, it sends a blank message first and then a real
 * one. The server must end up with exactly one new message, which shows the blank one was never
 * posted.
 */
package com.dalmeria.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityTest : AppTestSupport() {
    @Test
    fun readsChatAndPresenceSignedOut() {
        launch()
        openTab("Account")
        waitForText("Maria K.: Welcome to TheHub chat, read the rules.")
        waitForText("Demo Member: Hi all, the dashboard build is up.")
        // demo and maria hold the seeded sessions.
        waitForText("2 online")
        // Signed out, the chat is read-only.
        compose.onNodeWithText("Message").assertDoesNotExist()
    }

    @Test
    fun postsMessageSignedInAndDropsBlankOne() {
        launch()
        signIn()
        waitForText("Maria K.: Nice, trying it tonight.")
        val before = synchronized(server) { server.messages.size }
        type("Message", "   ")
        tap("Send")
        // Lets any reaction to the blank send settle before the field is reused, so a stray post
        // would show up in the count checked below.
        compose.waitForIdle()
        type("Message", "Trying the build now.")
        tap("Send")
        waitForText("Demo Member: Trying the build now.")
        synchronized(server) {
            assertEquals(before + 1, server.messages.size)
            assertEquals("Trying the build now.", server.messages.last().getString("content"))
        }
        // A blank message would have come back as the stand-in's rejection.
        compose.onNodeWithText("Message cannot be empty.").assertDoesNotExist()
    }
}
