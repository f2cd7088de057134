package com.talvelio.jobs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.manage.SettingsManager
import com.talvelio.common.DiscourseActivity
import com.talvelio.common.PartActivity
import com.talvelio.common.PlayerActivity
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import com.talvelio.zbook.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Jobs 10 and 27: the lesson's end button (mark the remaining words known, open the forum), and resuming the last lesson from home. */
class LessonFlowTest : AppTest() {
    /** Opens lesson "The Cat" (collection 1, unit 1, lesson 2) as the part page does, bound to the real audio service. */
    private fun openLesson(): PlayerActivity {
        val app = RuntimeEnvironment.getApplication()
        val root = FileManager.getStorageDirectories(app)[0]
        // The shadow media player needs media info for a source before it can play it; this
        // lesson's audio lasts 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(File(root, "contents/audio1012.mp3"))), ShadowMediaPlayer.MediaInfo(2000, 0))
        bindAudioService()
        // Indices are zero-based: {0, 1} is the second lesson of the first unit.
        val player = start(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("collectionId", 1).putExtra("partInd", intArrayOf(0, 1)))
        // time passes as on a phone: the player re-checks the word database every 2 s while it downloads
        assertTrue(settle(30000) { later(); shadowOf(player.lessonText.hlWebView).lastLoadDataWithBaseURL != null })
        return player
    }

    /**
     * Moves the main looper's clock 100 ms so delayed posts run.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Every activity that [from] started, first first. */
    private fun started(from: android.app.Activity) = generateSequence { shadowOf(from).nextStartedActivity }.toList().reversed()

    /** Persian digits (the app's locale) as ASCII. */
    private fun plain(s: CharSequence) = s.map { if (it in '\u06F0'..'\u06F9') '0' + (it - '\u06F0') else it }.joinToString("")

    /** The page's end-of-lesson button, which calls the Android.onExtraEvent bridge. */
    private fun endButton(player: PlayerActivity) {
        val bridge = shadowOf(player.lessonText.hlWebView).getJavascriptInterface("Android")
        // isAccessible is set so the call works whatever the method's visibility.
        bridge.javaClass.getDeclaredMethod("onExtraEvent").apply { isAccessible = true }.invoke(bridge)
    }

    @Test
    fun endButtonMarksRemainingWordsKnownThenOpensTheForum() {
        logIn()
        val player = openLesson()
        endButton(player)
        settle(3000)
        // the part page shows the lesson's words all known (0% unseen)
        val part = start(PartActivity::class.java, Intent(player, PartActivity::class.java).putExtra("collectionId", 1).putExtra("partInd", intArrayOf(0)))
        val list = part.findViewById<RecyclerView>(R.id.childrenList)
        // Waits for the lesson's row, index 2, to show 0% once its digits are read as ASCII.
        assertTrue(settle { laidOut(list).getOrNull(2)?.findViewById<View>(R.id.unseenRatio)?.findViewById<TextView>(R.id.statText)?.text?.let { plain(it) } == "0%" })

        // with no unseen word left, the same button opens the lesson's forum
        val again = openLesson()
        endButton(again)
        settle(500)
        // Other activities may start first, so the last forum start is taken.
        val forum = started(again).last { it.component!!.className == DiscourseActivity::class.java.name }
        // The forum gets the ids 1, 1001 and 1012; the last matches the lesson's audio1012 file.
        assertArrayEquals(intArrayOf(1, 1001, 1012), forum.getIntArrayExtra("idList"))
    }

    @Test
    fun homeSnackbarResumesTheLastLesson() {
        logIn()
        val player = openLesson()
        // Home can only offer the resume once the player has stored its status.
        assertTrue(settle { SettingsManager.appPreferences.getString("lastPlayerStatus", "")!!.isNotEmpty() })
        player.finish()
        val home = start(MainActivity::class.java)
        assertTrue(settle(15000) {
            later()
            home.findViewById<TextView>(R.id.snack_text) != null
        })
        // Drains earlier starts so the next call sees only those caused by the click.
        started(home)
        (home.findViewById<TextView>(R.id.snack_text).parent as View).performClick()
        // the back stack of the lesson: collection page, unit page, then the player on top
        val stack = started(home)
        assertEquals(listOf(PartActivity::class.java.name, PartActivity::class.java.name, PlayerActivity::class.java.name), stack.map { it.component!!.className })
        assertArrayEquals(intArrayOf(0), stack[1].getIntArrayExtra("partInd"))
        assertArrayEquals(intArrayOf(0, 1), stack[2].getIntArrayExtra("partInd"))
        assertEquals(1, stack[2].getIntExtra("collectionId", 0))
        // Resuming clears the stored status.
        assertEquals("", SettingsManager.appPreferences.getString("lastPlayerStatus", ""))
    }
}
