/*
 * Launches the app and checks that all five tab labels are shown at once. It then waits for the
 * first project title, which shows that the project list loaded.
 */
package com.dalmeria.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {
    @Test
    fun opensMainScreenWithFiveTabsAndLoadsProjects() {
        launch()
        for (tab in listOf("Projects", "Downloads", "Cards", "PCs", "Account")) {
            compose.onNodeWithText(tab).assertIsDisplayed()
        }
        waitForText("Home Dashboard")
    }
}
