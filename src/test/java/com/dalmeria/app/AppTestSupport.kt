package com.dalmeria.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.app.data.local.AuthStore
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.Rule
import thehub.StandInServer

/**
 * Starts the stand-in server on a free port, points AuthStore's server setting at it and opens
 * MainActivity as a user would. The JVM gets Android's own HTTP stack from android-all, as a device
 * has, so ApiClient's PATCH calls go out as they do on Android.
 */
abstract class AppTestSupport {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: StandInServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        // Called before every test, but only the first call in the JVM takes effect.
        useAndroidHttpStack()
        server = StandInServer.start(0)
        // The server URL is stored before any launch, so the activity reads it on start.
        AuthStore(ApplicationProvider.getApplicationContext()).baseServerUrl = server.url()
    }

    @After
    fun stopServer() {
        // The activity is closed before the server stops.
        scenario?.close()
        server.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun activity(): MainActivity {
        var current: MainActivity? = null
        // onActivity runs its block before returning, so current is set here. Calling this before
        // launch throws.
        scenario!!.onActivity { current = it }
        return current!!
    }

    fun relaunch() {
        scenario?.close()
        launch()
    }

    /** Taps a tab of the bottom bar and lets the loads it starts answer. */
    fun openTab(label: String) {
        compose.onNodeWithText(label).performClick()
        settle()
    }

    /**
     * Lets the answers of loads already sent reach the screen, so that a later action's local
     * update is not overwritten by an older answer arriving after it.
     */
    fun settle() {
        // waitForIdle does not wait for network replies, so a fixed half second gives them time to
        // land first.
        Thread.sleep(500)
        compose.waitForIdle()
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) {
        try {
            compose.waitUntil(timeoutMs) {
                // A substring match, so "Code: $code" also finds longer lines that contain it.
                compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            // What the screen showed instead goes to the test's output.
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            throw e
        }
    }

    fun tap(text: String) {
        // onNodeWithText requires exactly one match. Scrolling first lets controls low in the
        // Account column be clicked.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    fun type(label: String, text: String) {
        compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    }

    /**
     * Without arguments, this signs in as the demo user.
     */
    fun signIn(user: String = StandInServer.DEMO_USER, password: String = StandInServer.DEMO_PASSWORD) {
        openTab("Account")
        type("Username or email", user)
        type("Password", password)
        tap("Sign in")
        // A signed-in user is taken back to the first tab.
        waitForText("Signed in to TheHub.")
        // Sign-in moves the screen to the Projects tab, so the Account tab is opened again to
        // reach Sign out.
        openTab("Account")
        waitForText("Sign out")
    }

    companion object {
        fun useAndroidHttpStack() {
            // URL's factory can be set once per JVM; later calls throw, and the first one stays.
            runCatching {
                URL.setURLStreamHandlerFactory { protocol ->
                    when (protocol) {
                        "http" -> com.android.okhttp.HttpHandler()
                        "https" -> com.android.okhttp.HttpsHandler()
                        else -> null
                    }
                }
            }
        }
    }
}
