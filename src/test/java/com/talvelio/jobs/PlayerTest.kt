/*
 * Exercises PlayerActivity on lesson 1011 (collection 1, unit 1, lesson 1), whose shadow media
 * file lasts six seconds. open deletes any cached text, audio and video so that each test
 * downloads them again, optionally seeds an older text, logs in, binds the audio service and
 * builds the activity through a controller kept in a field for the lifecycle test. loaded waits
 * until the page data holds the expected text and the seek bar's max reaches 6000, then fires
 * onPageFinished by hand. The tests drive the seek bar listener, the buttons and the icons, and
 * read statistics back through DatabaseManager callbacks wrapped by ask.
 */
package com.talvelio.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.database.PartVariableData
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.PlayerActivity
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 8 and 20: the lesson player, and the listening statistics and automatic backup that playing records. */
class PlayerTest : AppTest() {
    /**
     * Getters, not stored values, so each use reads the current Robolectric application and its
     * first storage directory.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val root get() = File(FileManager.getStorageDirectories(app)[0])

    /**
     * Set by every open call; closingThePlayerEndsItsRefresher uses it to run pause, stop and
     * destroy in that order.
     */
    private lateinit var controller: ActivityController<PlayerActivity>

    /** Opens lesson "Hello Anna" (collection 1, unit 1, lesson 1) as PartActivity does; its audio lasts 6 s. */
    private fun open(oldText: String? = null): PlayerActivity {
        // Deleting the three files first forces the player to fetch them again, which the download
        // assertions rely on.
        listOf("text1011.bin", "audio1011.mp3", "video1011.mp4").forEach { File(root, "contents/$it").delete() }
        // An older text written in place of the download gives the player a local copy that it can
        // offer to update; mkdirs covers a fresh storage tree.
        if (oldText != null) File(root, "contents/text1011.bin").apply { parentFile!!.mkdirs() }.writeText(oldText)
        logIn()
        // Written before the activity is built, so the player finds this value when it starts.
        SettingsManager.userPreferences.edit().putString("pref_show_help", "0").commit()
        // The shadow media player plays only sources registered with it. This registers the audio
        // path with a 6000 ms duration, which is why loaded waits for a seek bar max of 6000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(File(root, "contents/audio1011.mp3"))), ShadowMediaPlayer.MediaInfo(6000, 0))
        bindAudioService()
        controller = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("collectionId", 1).putExtra("partInd", intArrayOf(0, 0))).setup()
        return controller.get()
    }

    /** Waits for the lesson page and the media, then reports the page loaded, as the WebView would. */
    private fun loaded(player: PlayerActivity, text: String): String {
        val web = shadowOf(player.lessonText.hlWebView)
        // Both conditions are needed: the page text proves the lesson text arrived, and a max of
        // 6000 proves the media was prepared with the registered duration.
        assertTrue(live { web.lastLoadDataWithBaseURL?.data?.contains(text) == true && seekBar(player).max == 6000 })
        // The shadow WebView only records the load, so the client's onPageFinished is called here
        // as a real view would call it. This lets the player go on from a loaded page.
        web.webViewClient.onPageFinished(player.lessonText.hlWebView, "about:blank")
        return web.lastLoadDataWithBaseURL.data
    }

    private fun seekBar(player: PlayerActivity) = player.findViewById<SeekBar>(R.id.seekBar)
    private fun position(player: PlayerActivity) = seekBar(player).progress
    /**
     * Icons are compared by the resource id their drawable was created from, so states such as
     * pause, play or repeat_sentence can be asserted directly.
     */
    private fun icon(player: PlayerActivity, id: Int) = shadowOf(player.findViewById<ImageButton>(id).drawable).createdFromResId

    @Test
    fun aLessonIsDownloadedShownAndPlayed() {
        val player = open()
        val page = loaded(player, "Anna")
        // the text and the audio were downloaded; the word database too, so the words are highlighted
        assertTrue(File(root, "contents/text1011.bin").isFile && File(root, "contents/audio1011.mp3").isFile)
        // A w5 word span with an inline background colour shows that the word database was applied
        // to the text.
        assertTrue(Regex("class=\"word w5\" style=\"background-color").containsMatchIn(page))
        assertTrue(live(5000) { position(player) > 1000 })
        assertEquals(R.drawable.pause, icon(player, R.id.play_pause))

        player.findViewById<View>(R.id.play_pause).performClick()
        assertTrue(live(2000) { icon(player, R.id.play_pause) == R.drawable.play })
        val paused = position(player)
        // A live call whose condition is always false only lets 1.5 s pass; the paused position
        // must not move during that time.
        live(1500) { false }
        assertEquals(paused, position(player))
    }

    @Test
    fun closingThePlayerEndsItsRefresher() {
        val player = open()
        loaded(player, "Anna")
        controller.pause().stop().destroy()
        // After destroy, the player's handler must hold no message with what 0, which is the
        // refresher's message.
        assertFalse(player.handler.hasMessages(0))
    }

    @Test
    fun seekSkipAndTheRepeatModes() {
        val player = open()
        loaded(player, "Anna")
        // milestone entries are in seconds and are multiplied by 1000 to compare with the seek
        // bar's milliseconds. For example, an entry of 2.5 becomes 2500 ms.
        val milestone = (player.part.children!![0] as com.database.PartData.PartContent).milestone
        assertTrue(live(5000) { position(player) > 0 })
        // the user drags the seek bar into the second sentence, skips back to its start, then to the first
        shadowOf(seekBar(player)).onSeekBarChangeListener.onProgressChanged(seekBar(player), 4500, true)
        assertTrue(live(3000) { position(player) >= 4500 })
        player.findViewById<View>(R.id.previousSentence).performClick()
        // The first previous tap goes back to the start of the current sentence, landing at or
        // after milestone[2] but before 4500. A second tap from that start goes to the sentence
        // before it.
        assertTrue(live(3000) { position(player) in (milestone[2] * 1000).toInt() until 4500 })
        player.findViewById<View>(R.id.previousSentence).performClick()
        assertTrue(live(3000) { position(player) < (milestone[2] * 1000).toInt() })
        player.findViewById<View>(R.id.nextSentence).performClick()
        assertTrue(live(3000) { position(player) >= (milestone[2] * 1000).toInt() })

        // sentence repeat plays the first sentence again and again
        player.findViewById<View>(R.id.repeat).performClick()
        assertTrue(live(2000) { icon(player, R.id.repeat) == R.drawable.repeat_sentence })
        shadowOf(seekBar(player)).onSeekBarChangeListener.onProgressChanged(seekBar(player), 0, true)
        live(4500) { false }
        // After 4.5 s of play from 0 with sentence repeat on, the position must still be under
        // milestone[1] seconds plus a 700 ms margin.
        assertTrue(position(player) < (milestone[1] * 1000).toInt() + 700)

        // lesson repeat plays on past the end; with repeat off the end closes the player
        player.findViewById<View>(R.id.repeat).performClick()
        // Each repeat tap moves to the next mode, in the order sentence, lesson, off. With lesson
        // repeat, 7 s runs past the 6 s audio's end without finishing the player; with repeat off,
        // the end closes it within 8 s.
        assertTrue(live(2000) { icon(player, R.id.repeat) == R.drawable.repeat_lesson })
        live(7000) { false }
        assertFalse(player.isFinishing)
        player.findViewById<View>(R.id.repeat).performClick()
        assertTrue(live(2000) { icon(player, R.id.repeat) == R.drawable.repeat_off })
        assertTrue(live(8000) { player.isFinishing })
    }

    @Test
    fun autoScrollIsTheUsersChoice() {
        val player = open()
        loaded(player, "Anna")
        // autoScroll starts true. A tap turns it off in the view at once and stores false under
        // pref_auto_scroll, which is read here with a true default.
        assertTrue(live(5000) { player.lessonText.hlWebView.autoScroll })
        player.findViewById<View>(R.id.autoScroll).performClick()
        assertFalse(player.lessonText.hlWebView.autoScroll)
        assertFalse(SettingsManager.userPreferences.getBoolean("pref_auto_scroll", true))
    }

    @Test
    fun anOlderLessonTextIsUpdated() {
        // a text downloaded before the lesson's version 1
        val player = open("<div version=\"0\"><p class=\"si0\"><span class=\"word w1\">Hello</span> old text</p></div>")
        // The cached text's version 0 is below the lesson's version 1, which makes the second left
        // toolbar button visible. Tapping it loads the new text and overwrites the file.
        loaded(player, "old text")
        val update = player.findViewById<View>(R.id.toolbar_left_button2)
        assertTrue(live(3000) { update.visibility == View.VISIBLE })
        update.performClick()
        loaded(player, "Anna")
        assertTrue(File(root, "contents/text1011.bin").readText().contains("version=\"1\""))
    }

    @Test
    fun withoutAConnectionTheLessonOffersARetry() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network is saved before it is cleared so that it can be restored before the
        // retry tap.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val player = open()
        val retry = player.findViewById<View>(R.id.retry)
        assertTrue(live { retry.visibility == View.VISIBLE })
        connectivity.setActiveNetworkInfo(network)
        retry.performClick()
        loaded(player, "Anna")
    }

    /** The answer that a DatabaseManager request posts to its handler. */
    private fun ask(request: (Handler) -> Unit): Any {
        var answer: Any? = null
        // The callback stores msg.obj and returns true to consume the message. live then waits up
        // to 5 s for it, so the request must post a non-null obj.
        request(Handler(Looper.getMainLooper()) { answer = it.obj; true })
        assertTrue(live(5000) { answer != null })
        return answer!!
    }

    @Test
    fun listeningIsCountedAndTriggersTheBackup() {
        // Epoch seconds, like lastBackupDate. Storing a time six hours back lets the next pause
        // find the last backup older than the threshold.
        val sixHoursAgo = System.currentTimeMillis() / 1000 - 6 * 3600
        val player = open()
        SettingsManager.appPreferences.edit().putLong("lastBackupDate", sixHoursAgo).commit()
        // The total is read before playing so that the later check can require at least 2 more
        // seconds.
        val before = ask { DatabaseManager.GetTotalLstn(it) } as Long
        loaded(player, "Anna")
        assertTrue(live(5000) { icon(player, R.id.play_pause) == R.drawable.pause })
        // Seeking to 0 and then playing about 3 s before the pause gives a stored playerPos of
        // about 3000, inside the 2000..5999 range checked below.
        shadowOf(seekBar(player)).onSeekBarChangeListener.onProgressChanged(seekBar(player), 0, true)
        live(3000)
        player.findViewById<View>(R.id.play_pause).performClick()

        // the pause stores the listening time and the place; more than 5 h since the last backup uploads one
        // (the backup's thread stores the date, then the study time)
        assertTrue(live(15000) { SettingsManager.appPreferences.getLong("lastBackupDate", 0) > sixHoursAgo &&
                SettingsManager.appPreferences.getInt("studyTimeFromLastBackup", -1) == 0 })
        assertTrue(ask { DatabaseManager.GetTotalLstn(it) } as Long >= before + 2)
        // GetParts answers with a Pair whose second value is the PartVariableData for id 1011,
        // holding the stored listening time and player position.
        val part = (ask { DatabaseManager.GetParts(intArrayOf(1011), it) } as android.util.Pair<*, *>).second as PartVariableData
        assertTrue(part.lstnTime > 0 && part.playerPos in 2000..5999)
        // The server's version request, sent with the same account headers, must answer with stat
        // true once the backup has been uploaded.
        val con = URL("http://127.0.0.1:8765/backup.php?request=version").openConnection() as HttpURLConnection
        con.setRequestProperty("X-Email", "demo@example.com")
        con.setRequestProperty("X-Password", "demo1234")
        assertTrue(con.inputStream.reader().readText().contains("\"stat\":true"))
    }
}
