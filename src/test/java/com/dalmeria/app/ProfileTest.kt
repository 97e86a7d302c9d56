/*
 * Edits the demo profile through the form and checks the saved values on the server. Each field is
 * cleared before typing, so the saved value is only the new text. The location field is found by
 * its seeded value Porto and then typed into by its label.
 */
package com.dalmeria.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTestSupport() {
    @Test
    fun editsProfileOnTheServer() {
        launch()
        signIn()
        waitForText("@demo")
        compose.onNodeWithText("Display name").performScrollTo().performTextClearance()
        type("Display name", "Demo Renamed")
        compose.onNodeWithText("Porto").performScrollTo().performTextClearance()
        type("Location", "Lisbon")
        tap("Save profile")
        waitForText("Profile updated.")
        val user = synchronized(server) { server.users["u-1"]!! }
        assertEquals("Demo Renamed", user.getString("displayName"))
        assertEquals("Lisbon", user.getString("location"))
    }
}
