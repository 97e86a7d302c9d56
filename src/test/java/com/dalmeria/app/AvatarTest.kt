/*
 * Drives the avatar change through the UI and checks what reaches the server. pickPhoto writes the
 * bytes to a cache file and taps the button. It then asserts that the app asked for an image
 * through GET_CONTENT and answers that request with the file's URI. One test expects a data:image
 * URI whose base64 part encodes exactly the picked bytes. The other picks zero bytes and expects a
 * refusal with nothing stored.
 */
package com.dalmeria.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvatarTest : AppTestSupport() {
    /** Taps "Change photo" and answers the image picker with the given file. */
    private fun pickPhoto(bytes: ByteArray) {
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "avatar.png")
        file.writeBytes(bytes)
        tap("Change photo")
        val activity = activity()
        // The request must already be queued right after the tap, and receiveResult needs this
        // same intent to deliver the answer to it.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("image/*", started.intent.type)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun uploadsPickedPhotoAsDataUri() {
        launch()
        signIn()
        waitForText("@demo")
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D)
        pickPhoto(png)
        waitForText("Profile avatar updated.")
        waitForText("Photo set")
        synchronized(server) {
            val url = server.users["u-1"]!!.getString("avatarUrl")
            val image = server.avatarUploads[url]!!
            assertTrue(image, image.startsWith("data:image/"))
            // Takes the text after ";base64," and compares it with a fresh encoding of the same
            // bytes, which shows that no byte was lost or altered on the way.
            assertEquals(Base64.getEncoder().encodeToString(png), image.substringAfter(";base64,"))
        }
    }

    @Test
    fun showsServerRejectionOfEmptyPhoto() {
        launch()
        signIn()
        waitForText("@demo")
        pickPhoto(ByteArray(0))
        // This is the 400 text that StandInServer.uploadAvatar gives when the payload decodes to
        // no bytes. It checks this before storing anything, hence the empty map below.
        waitForText("image carries no base64 data.")
        synchronized(server) { assertTrue(server.avatarUploads.isEmpty()) }
    }
}
