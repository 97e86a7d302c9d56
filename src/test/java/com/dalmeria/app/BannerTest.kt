/*
 * Checks two ways a status banner goes away. The error banner from signing in with empty fields
 * closes on Dismiss. The success banner from a real sign-in clears once another tab is opened,
 * with no Dismiss control left behind.
 */
package com.dalmeria.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import thehub.StandInServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BannerTest : AppTestSupport() {
    @Test
    fun bannersClearOnDismissAndOnTabChange() {
        launch()
        openTab("Account")
        tap("Sign in")
        waitForText("Please enter your username/email and password.")
        compose.onNodeWithText("Dismiss").performClick()
        compose.waitUntilDoesNotExist(hasText("Please enter your username/email and password."), 15_000)

        type("Username or email", StandInServer.DEMO_USER)
        type("Password", StandInServer.DEMO_PASSWORD)
        tap("Sign in")
        waitForText("Signed in to TheHub.")
        openTab("Cards")
        // Switching tabs alone must clear it, since no dismiss click happens in this half.
        compose.waitUntilDoesNotExist(hasText("Signed in to TheHub."), 15_000)
        compose.onNodeWithText("Dismiss").assertDoesNotExist()
    }
}
