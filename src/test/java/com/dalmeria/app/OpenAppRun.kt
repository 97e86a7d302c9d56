package com.dalmeria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.app.data.local.AuthStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's command that opens the app under Robolectric, its host here, against the
 * stand-in (or the server named by -Dthehub.server), writes a screenshot of the main screen to
 * target/main-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OpenAppRun : AppTestSupport() {
    @Test
    fun openApp() {
        val authStore = AuthStore(ApplicationProvider.getApplicationContext())
        // A -Dthehub.server value overrides the stored server address, and it must be set before
        // launch.
        System.getProperty("thehub.server")?.let { authStore.baseServerUrl = it }
        println("Server: ${authStore.baseServerUrl}")
        launch()
        // More than six texts is taken to mean the screen has loaded. The wait fails after 15 s.
        compose.waitUntil(15_000) { texts().size > 6 }
        compose.waitForIdle()
        val view = activity().window.decorView
        // Sized from the decor view, so the window must already be laid out. Drawing relies on the
        // native graphics mode set above.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        texts().forEach { println(it) }
    }

    /**
     * Joins each node's text parts with spaces, giving one line per node.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") }
}
