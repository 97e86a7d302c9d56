/*
 * Exercises the notification bell and the push prompt shown after sign-in. The first test reads
 * the unread badge, marks all read and checks that every stored entry is read. The others accept
 * the prompt and expect a registered token, or decline it and expect that choice to hold across a
 * relaunch with no token on the server.
 */
package com.dalmeria.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppTestSupport() {
    // On the default 320x470dp screen the push prompt and the list squeeze the sheet's buttons
    // to zero height, so this runs on a common phone size.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun bellShowsUnreadCountAndMarksAllRead() {
        launch()
        signIn()
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitForText("Ticket reply")
        // StandInServer's seed gives u-1 two unread notifications out of three, so the badge reads
        // 2 and two rows carry Unread.
        compose.onNodeWithText("2").assertIsDisplayed()
        assertEquals(2, compose.onAllNodesWithText("Unread").fetchSemanticsNodes().size)
        // Opening the sheet reloads the list.
        settle()
        compose.onNodeWithText("Mark all read").performClick()
        compose.waitUntilDoesNotExist(hasText("Unread"), 15_000)
        compose.onNodeWithText("2").assertDoesNotExist()
        val read = synchronized(server) { server.notifications["u-1"]!!.map { it.getBoolean("read") } }
        // Three entries, all true: the one seeded as read keeps its flag and the two unread ones
        // were flipped by mark-all.
        assertEquals(listOf(true, true, true), read)
    }

    @Test
    fun enablesPushOnTheServerThenTurnsItOff() {
        launch()
        signIn()
        compose.onNodeWithText("Enable").performClick()
        compose.waitUntilDoesNotExist(hasText("Turn on push notifications?"), 15_000)
        val tokens = synchronized(server) { server.pushTokens["u-1"]!!.toMap() }
        // The map must hold only client-token mapped to android. toMap copies it inside the lock,
        // so the assertion runs on a snapshot.
        assertEquals(mapOf("client-token" to "android"), tokens)
        // isToggleable must match a single node, so the push switch has to be the only toggle on
        // screen.
        val pushSwitch = compose.onNode(isToggleable()).performScrollTo().assertIsOn()
        pushSwitch.performClick()
        pushSwitch.assertIsOff()
    }

    @Test
    fun notNowDismissesThePromptAcrossRelaunch() {
        launch()
        signIn()
        compose.onNodeWithText("Not now").performClick()
        compose.waitUntilDoesNotExist(hasText("Turn on push notifications?"), 15_000)
        relaunch()
        openTab("Account")
        waitForText("Sign out")
        compose.onNodeWithText("Turn on push notifications?").assertDoesNotExist()
        // isNullOrEmpty covers both a user with no token map and one with an empty map, so
        // declining must leave nothing registered.
        assertTrue(synchronized(server) { server.pushTokens["u-1"].isNullOrEmpty() })
    }
}
