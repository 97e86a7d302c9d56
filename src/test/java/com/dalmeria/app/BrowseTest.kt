/*
 * Reads the signed-out public feeds: projects with their owners, cards with view counts, and the
 * offline state. The expected strings match the server's seeded data. scrollListTo drives the
 * scrollable list until a node with the text is composed, so items below the fold can be asserted.
 */
package com.dalmeria.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.app.data.local.AuthStore
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTestSupport() {
    @Test
    fun listsPublicProjects() {
        launch()
        waitForText("Home Dashboard")
        compose.onNodeWithText("One page for every home service.").assertIsDisplayed()
        compose.onNodeWithText("by Demo Member").assertIsDisplayed()
        scrollListTo("HARDWARE")
        compose.onNodeWithText("Desk Lamp Rig").assertIsDisplayed()
        compose.onNodeWithText("A lamp with a tiny controller.").assertIsDisplayed()
    }

    @Test
    fun showsOfflineStateWhenServerCannotBeReached() {
        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so connections to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Set before launch() so the first load already targets the closed port.
        AuthStore(ApplicationProvider.getApplicationContext()).baseServerUrl = "http://127.0.0.1:$closedPort"
        launch()
        waitForText("Offline: TheHub can't be reached.")
        compose.onNodeWithText("No projects yet.").assertIsDisplayed()
    }

    @Test
    fun browsesPublishedCards() {
        launch()
        openTab("Cards")
        waitForText("Home servers and Kotlin.")
        compose.onNodeWithText("42 views").assertIsDisplayed()
        scrollListTo("by Maria K.")
        compose.onNodeWithText("Admin at TheHub.").assertIsDisplayed()
        compose.onNodeWithText("318 views").assertIsDisplayed()
        // The signed-out feed holds only published cards.
        compose.onNodeWithText("Demo (draft)").assertDoesNotExist()
    }

    private fun scrollListTo(text: String) {
        // onNode requires a single match, so this assumes only one scrollable container is on
        // screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    }
}
