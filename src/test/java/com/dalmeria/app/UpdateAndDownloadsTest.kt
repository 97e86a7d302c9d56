/*
 * Covers the update prompt and the downloads tab. The prompt appears when the server's release is
 * newer than this build, and Later hides it. Lowering versionCode to 2 must produce no prompt
 * within three seconds. The downloads test records the offered APK, checks that the server put it
 * first in the list, then clears the history on both sides.
 */
package com.dalmeria.app

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateAndDownloadsTest : AppTestSupport() {
    private fun scrollToItem(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    }

    @Test
    fun newerReleasePromptsAndLaterDismisses() {
        launch()
        waitForText("Update available: 3.0.0")
        waitForText("Remote workflows on paired PCs")
        compose.onNodeWithText("Later").performClick()
        compose.waitUntilDoesNotExist(hasText("Update available: 3.0.0"), 15_000)
    }

    @Test
    fun releaseNotNewerThanThisBuildShowsNoPrompt() {
        // Set before launch so the first release check already sees versionCode 2, which the test
        // treats as not newer than the running build.
        synchronized(server) { server.androidRelease.put("versionCode", 2) }
        launch()
        waitForText("Home Dashboard")
        // assertThrows turns the timeout into the pass condition: no node containing the text may
        // appear for 3 seconds.
        assertThrows(ComposeTimeoutException::class.java) {
            compose.waitUntilAtLeastOneExists(hasText("Update available", substring = true), 3_000)
        }
    }

    @Test
    fun listsRecordsAndClearsDownloadHistory() {
        launch()
        signIn()
        openTab("Downloads")
        waitForText("dashboard-guide.pdf")
        scrollToItem("TheHub-2.0.0.apk")
        scrollToItem("Clear history")
        compose.onNodeWithText("Download").performClick()
        waitForText("TheHub-3.0.0.apk")
        // Downloading the release is also expected to remove the update prompt.
        compose.onNodeWithText("Update available: 3.0.0").assertDoesNotExist()
        // first() is the new record because StandInServer.recordDownload inserts at index 0.
        val recorded = synchronized(server) { server.downloads["u-1"]!!.first() }
        assertEquals("TheHub-3.0.0.apk", recorded.getString("filename"))
        assertEquals("APP", recorded.getString("category"))
        assertTrue(recorded.getString("sourceUrl").endsWith("/downloads/TheHub-3.0.0.apk"))
        tap("Clear history")
        waitForText("No downloads yet.")
        assertTrue(synchronized(server) { server.downloads["u-1"]!!.isEmpty() })
    }
}
