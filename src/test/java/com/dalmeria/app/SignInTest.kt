/*
 * Covers sign-in and sign-out: the empty, wrong-password and two-factor answers, and a session
 * kept across relaunch. It also checks what sign-out must undo: the server session, the push
 * token, the stored token and any chat verification code. authStore() builds a new AuthStore on
 * each call.
 */
package com.dalmeria.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.app.data.local.AuthStore
import com.dalmeria.app.ui.main.MainScreenViewModel
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import thehub.StandInServer

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestSupport() {
    private fun authStore() = AuthStore(ApplicationProvider.getApplicationContext())

    @Test
    fun answersEmptyWrongAndTwoFactorSignIns() {
        launch()
        openTab("Account")
        tap("Sign in")
        waitForText("Please enter your username/email and password.")
        type("Username or email", StandInServer.DEMO_USER)
        type("Password", "wrong-pass")
        tap("Sign in")
        waitForText("Invalid username/email or password.")
        for (field in listOf("Username or email", "Password")) {
            compose.onNodeWithText(field).performScrollTo().performTextClearance()
        }
        type("Username or email", StandInServer.TWO_FACTOR_USER)
        type("Password", StandInServer.TWO_FACTOR_PASSWORD)
        tap("Sign in")
        waitForText("Two-factor authentication required")
        // A correct two-factor password gets requires2FA and no token, so nothing may be stored
        // and the screen stays signed out.
        assertNull(authStore().getToken())
        compose.onNodeWithText("Sign out").assertDoesNotExist()
    }

    @Test
    fun staysSignedInAfterRestart() {
        launch()
        signIn()
        val token = authStore().getToken()!!
        // The stored token must key a server session owned by u-1.
        synchronized(server) { assertEquals("u-1", server.sessions[token]!!.getString("userId")) }
        relaunch()
        openTab("Account")
        waitForText("@demo")
        waitForText("Sign out")
    }

    @Test
    fun signOutUnregistersPushTokenAndClearsSession() {
        launch()
        signIn()
        compose.onNodeWithText("Enable").performClick()
        // Waits on the server's map rather than the UI, because the registration must exist before
        // sign-out can be shown to remove it.
        compose.waitUntil(15_000) {
            synchronized(server) { server.pushTokens["u-1"]?.containsKey("client-token") == true }
        }
        val token = authStore().getToken()!!
        tap("Sign out")
        waitForText("Signed out of TheHub.")
        waitForText("Username or email")
        synchronized(server) {
            // The token entry must be gone while the per-user map remains, so the !! holds, and
            // the session under the old token must be removed.
            assertFalse(server.pushTokens["u-1"]!!.containsKey("client-token"))
            assertFalse(server.sessions.containsKey(token))
        }
        assertNull(authStore().getToken())
    }

    @Test
    fun signOutDropsTheDiscordCodeOfTheAccountThatLeft() {
        launch()
        signIn()
        tap("Generate code")
        waitForText("Verification code generated!")
        tap("Sign out")
        waitForText("Username or email")
        // Reads the view model state directly, since a cleared code leaves nothing on screen to
        // assert against.
        val state = ViewModelProvider(activity())[MainScreenViewModel::class.java].uiState.value
        assertNull(state.discordVerificationToken)
        assertNull(state.discordVerifySuccessMessage)
        signIn(StandInServer.SECOND_USER, StandInServer.SECOND_PASSWORD)
        waitForText("Linked as maria.k")
        // Signing in as the second user, whose account is already linked, must not bring back the
        // first user's code message.
        compose.onNodeWithText("Verification code generated!", substring = true).assertDoesNotExist()
    }

    @Test
    fun signOutClearsLocalSessionWhenServerCannotBeReached() {
        launch()
        signIn()
        val closedPort = ServerSocket(0).use { it.localPort }
        // The server becomes unreachable only after sign-in, so the sign-out request fails and the
        // local token must still be dropped.
        authStore().baseServerUrl = "http://127.0.0.1:$closedPort"
        tap("Sign out")
        waitForText("Username or email")
        assertNull(authStore().getToken())
    }
}
