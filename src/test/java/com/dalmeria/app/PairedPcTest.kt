/*
 * Drives the PCs tab against the demo user's paired machines and checks each control action in
 * both the UI and the server's device JSON. status() reads a managed project's status, or one
 * workflow process's status, from the first PC. pressOnCard clicks a button inside the card with
 * the given text, since each project card has its own Stop and Restart. The last test turns remote
 * management off on the server and expects the refusal text with the status left unchanged.
 */
package com.dalmeria.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PairedPcTest : AppTestSupport() {
    private fun openPcsTab() {
        launch()
        signIn()
        openTab("PCs")
        waitForText("Workshop PC")
    }

    /** The stand-in's status of a managed project on Workshop PC, or of one of its workflow's process. */
    private fun status(projectId: String, workflow: Int? = null): String = synchronized(server) {
        // first() throws when no project has this id, and getJSONObject throws when the chosen
        // workflow has no process yet.
        val projects = server.devices["u-1"]!![0].getJSONArray("managedProjects")
        val project = (0 until projects.length()).map { projects.getJSONObject(it) }.first { it.getString("id") == projectId }
        if (workflow == null) project.getString("status")
        else project.getJSONArray("workflows").getJSONObject(workflow).getJSONObject("process").getString("status")
    }

    private fun pressOnCard(button: String, card: String) {
        // hasAnyAncestor keeps only the button that sits under that card's node, and
        // performScrollTo brings it on screen before the click.
        compose.onNode(hasText(button) and hasAnyAncestor(hasText(card))).performScrollTo().performClick()
    }

    @Test
    fun listsPcsWithHardwareAndManagedProjects() {
        openPcsTab()
        for (text in listOf("WORKSHOP-PC", "ONLINE", "8-core desktop CPU (8 Cores)", "16 GB / 32 GB",
                "412 GB Free of 953 GB", "MANAGED PROJECTS", "Home Dashboard", "Hub Bot")) {
            waitForText(text)
        }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Old Laptop"))
        for (text in listOf("OFFLINE", "8 GB / 8 GB", "19 GB Free of 238 GB", "REMOTE MANAGER LISTENER IS DISABLED")) {
            waitForText(text)
        }
        // Old Laptop's managed project must stay hidden even though the seed lists it under that
        // PC.
        compose.onNodeWithText("Backup Job").assertDoesNotExist()
    }

    @Test
    fun startsAWorkflowAndStopsAndRestartsProjects() {
        openPcsTab()
        tap("Home Dashboard")
        waitForText("Run tests")
        // The first EXEC is taken as the first workflow's button, which is why the process of
        // workflow 0 is read below.
        compose.onAllNodesWithText("EXEC")[0].performScrollTo().performClick()
        waitForText("Project command (START) executed on remote device.")
        waitForText("RUNNING...")
        assertEquals("RUNNING", status("mp-1", workflow = 0))

        pressOnCard("Stop", "Home Dashboard")
        // Both matchers apply to one node, so the card's merged semantics must hold the title and
        // the status together.
        compose.waitUntilAtLeastOneExists(hasText("Home Dashboard") and hasText("STOPPED"), 15_000)
        assertEquals("STOPPED", status("mp-1"))

        pressOnCard("Restart", "Hub Bot")
        compose.waitUntilAtLeastOneExists(hasText("Hub Bot") and hasText("RUNNING"), 15_000)
        assertEquals("RUNNING", status("mp-2"))
    }

    @Test
    fun refusedCommandShowsTheServersReason() {
        openPcsTab()
        waitForText("Hub Bot")
        // Flipped on the server after the list has loaded, so the Stop button is still offered but
        // the request is refused with a 403 naming the PC.
        synchronized(server) { server.devices["u-1"]!![0].put("remoteManagementEnabled", false) }
        pressOnCard("Stop", "Home Dashboard")
        waitForText("Remote management is disabled on Workshop PC.")
        compose.onNodeWithText("Project command (stop) executed on remote device.").assertDoesNotExist()
        assertEquals("RUNNING", status("mp-1"))
    }
}
