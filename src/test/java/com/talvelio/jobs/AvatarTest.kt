/*
 * Logs in, opens MainActivity and waits for the avatar URL the server gives the demo account. It
 * then taps the avatar, answers the gallery intent it starts with a picked image and checks the
 * stored preferences, the uploaded file and the prompt text. pick registers a media store row, a
 * png MIME mapping and an input stream for that row, then returns the row's URI as the picker's
 * result.
 */
package com.talvelio.jobs

import android.app.Activity
import android.content.Intent
import android.content.ContentValues
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.view.View
import android.widget.TextView
import com.manage.SettingsManager
import com.talvelio.zbook.MainActivity
import com.talvelio.zbook.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.net.URL

/** Job 28: the user's avatar on the home drawer's header, shown and uploaded (avatar.php). */
class AvatarTest : AppTest() {
    private val prefs get() = SettingsManager.appPreferences

    private fun message(main: MainActivity) = main.findViewById<TextView>(R.id.uploadAvatarMessage).text.toString()

    private fun home(): MainActivity {
        logIn()
        val main = start(MainActivity::class.java)
        // The URL is stored after the start completes, so it is awaited before the prompt is
        // checked.
        assertTrue(settle { prefs.getString("user_avatar_url", "") == server.baseUrl() + "files/img/avatar_demo.png" })
        assertEquals(main.getString(R.string.uploadAvatarMessage), message(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.uploadAvatarMessage).visibility)
        return main
    }

    /** Taps the avatar and picks [image] in the gallery that opens; its stream, as a pipe's, tells only what has arrived. */
    private fun pick(main: MainActivity, image: ByteArray) {
        main.findViewById<View>(R.id.user_picture).performClick()
        // The avatar tap must start an ACTION_PICK activity for a result.
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        // the gallery's image: its row in the media store and its bytes
        val uri = main.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.MIME_TYPE, "image/png"); put(MediaStore.Images.Media.DISPLAY_NAME, "me.png") })!!
        // Lets the png extension resolve to image/png, the same type as the row's.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // available reports at most 512 bytes, so for a 3000-byte image a reader that stops at
        // available() gets only 512.
        shadowOf(main.contentResolver).registerInputStream(uri, object : FilterInputStream(ByteArrayInputStream(image)) { override fun available() = Math.min(super.available(), 512) })
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun theAvatarShowsAndAnUploadReplacesIt() {
        val main = home()
        // Byte i is i times 7 cut to a byte; for example, index 40 gives 280, which is stored as
        // 24.
        val image = ByteArray(3000) { (it * 7).toByte() }
        pick(main, image)
        // user_avatar_defined turns true only after the upload, and the URL then points under
        // files/avatar/.
        assertTrue(settle { prefs.getBoolean("user_avatar_defined", false) })
        val url = prefs.getString("user_avatar_url", "")!!
        assertTrue(url.startsWith(server.baseUrl() + "files/avatar/") && url.endsWith(".png"))
        // The download must give back all 3000 bytes, so an upload that stopped at the first
        // available() chunk fails here.
        assertArrayEquals(image, URL(url).readBytes())
        // Once an avatar is defined, the prompt text is cleared.
        assertEquals("", message(main))
    }

    @Test
    fun aFailedUploadSaysSoAndKeepsThePicture() {
        val main = home()
        // Every call answers 503 during the pick, so the upload fails and a toast says so.
        serverDown {
            pick(main, ByteArray(100))
            assertTrue(settle { ShadowToast.getTextOfLatestToast() == "Upload failed" })
        }
        assertFalse(prefs.getBoolean("user_avatar_defined", false))
        assertEquals(server.baseUrl() + "files/img/avatar_demo.png", prefs.getString("user_avatar_url", ""))
    }
}
