/*
 * Robolectric UI tests for the Account tab's session list and account linking. Each one launches
 * MainActivity against the server started by AppTestSupport, acts only through visible text, then
 * checks both the screen and the server's own maps. Those maps are read while holding the server's
 * lock.
 */
package com.dalmeria.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import thehub.StandInServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestSupport() {
    @Test
    fun listsSessionsAndRevokesTheOtherOne() {
        launch()
        signIn()
        waitForText("TheHub-Desktop/1.0")
        waitForText("This device")
        tap("Revoke")
        waitForText("Session revoked successfully.")
        // The revoked session must leave the list, not just produce the success message.
        compose.waitUntilDoesNotExist(hasText("TheHub-Desktop/1.0"), 15_000)
        val agents = synchronized(server) {
            server.sessions.values.filter { it.getString("userId") == "u-1" }.map { it.getString("userAgent") }
        }
        // Only the Android session, the one the app signed in with, remains for u-1.
        assertEquals(listOf("TheHub-Android/1.0"), agents)
    }

    @Test
    fun refusedRevokeKeepsTheSessionAndSaysSo() {
        launch()
        signIn()
        waitForText("TheHub-Desktop/1.0")
        // This device's session ends elsewhere, so the server refuses the revoke with a 401.
        synchronized(server) {
            server.sessions.values.removeIf { it.getString("userId") == "u-1" && it.getString("userAgent") == "TheHub-Android/1.0" }
        }
        tap("Revoke")
        // The error shows and the success message does not, while the desktop session stays both
        // listed and stored.
        waitForText("Could not revoke session.")
        compose.onNodeWithText("Session revoked successfully.").assertDoesNotExist()
        waitForText("TheHub-Desktop/1.0")
        assertEquals(1, synchronized(server) { server.sessions.values.count { it.getString("userId") == "u-1" } })
    }

    @Test
    fun linkedAccountShowsItsNameAndGetsNoCode() {
        launch()
        signIn(StandInServer.SECOND_USER, StandInServer.SECOND_PASSWORD)
        // The second user is already linked, so the name shows straight after sign-in.
        waitForText("Linked as maria.k")
        tap("Generate code")
        waitForText("This account is already linked.")
        // No code may be stored for u-2 after the refusal.
        assertEquals(null, synchronized(server) { server.verifyCodes["u-2"] })
    }

    @Test
    fun generatesAVerificationCodeThatTheStatusShowsAgain() {
        launch()
        signIn()
        waitForText("Not linked")
        tap("Generate code")
        waitForText("Verification code generated!")
        val code = synchronized(server) { server.verifyCodes["u-1"]!!.getString("token") }
        waitForText("Code: $code")
        // A fresh activity must show the same code and still Not linked, so the code has to be
        // loaded again rather than held by the closed activity.
        relaunch()
        openTab("Account")
        waitForText("Code: $code")
        compose.onNodeWithText("Not linked").assertExists()
    }
}
