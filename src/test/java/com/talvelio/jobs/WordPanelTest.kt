/*
 * Drives PlayerActivity's word panel, a drawer opened by tapping a word in the lesson text.
 * openLesson sets up the login, turns help off, fakes the audio, binds the audio service, starts
 * the player on the first lesson of collection 1 and waits for the lesson page. select calls the
 * page's JavaScript interface directly, and click presses panel buttons. run lets real time pass
 * on the main looper and draws frames, which the drawer's slide needs. The first test expects the
 * drawer to stay shut without the features product; the second walks through the panel's actions
 * and reads their effects from the server, the cache and the databases.
 */
package com.talvelio.jobs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.database.WordData
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.DictionaryActivity
import com.talvelio.common.PlayerActivity
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Job 9: the word panel of the lesson player, behind the highlight quota. */
class WordPanelTest : AppTest() {
    /** As settle, with the device clock running as on a phone (delayed retries, drawer animations). */
    private fun run(timeoutMs: Long = 10000, player: PlayerActivity? = null, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            // Advances the looper by the wall time since the last round, so delayed posts run
            // about when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // a frame, which moves the drawer's slide
            player?.window?.decorView?.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
            // With the default done, which is always false, run simply waits out timeoutMs.
            if (done()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline decides the result.
        return done()
    }

    /** Opens lesson "Hello Anna" as PartActivity does, bound to the audio service as the system would bind it. */
    private fun openLesson(): PlayerActivity {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        // "0" turns help off before the player starts.
        SettingsManager.userPreferences.edit().putString("pref_show_help", "0").commit()
        val audio = File(FileManager.getStorageDirectories(app)[0], "contents/audio1011.mp3")
        // Gives the lesson's audio file a 6000 ms duration in ShadowMediaPlayer, which knows
        // nothing of the file otherwise.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(audio)), ShadowMediaPlayer.MediaInfo(6000, 0))
        bindAudioService()
        val player = start(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)
            .putExtra("collectionId", 1).putExtra("partInd", intArrayOf(0, 0)))
        val page = shadowOf(player.lessonText.hlWebView)
        // Waits up to 60 s for the lesson HTML, recognised by the word Anna.
        assertTrue(run(60000) { page.lastLoadDataWithBaseURL?.data?.contains("Anna") == true })
        // Robolectric's WebView runs no page, so the page-finished callback is delivered by hand.
        page.webViewClient.onPageFinished(player.lessonText.hlWebView, "about:blank")
        run(500)
        return player
    }

    /** A tap on a word of the lesson, as the page's script reports it ("Hello, my name is Anna." is sentence 0). */
    private fun select(player: PlayerActivity, wordId: Int) {
        // Passes the word id, the sentence index and the sentence text with its surrounding
        // spaces.
        player.lessonText.hlWebView.WebAppInterface().onWordSelect("$wordId", "0", " Hello, my name is Anna. ")
        // select does not fail if the drawer stays shut, so the quota test can check the drawer
        // itself.
        run(3000, player) { drawerOpen(player) }
    }

    private fun drawerOpen(player: PlayerActivity) = player.findViewById<DrawerLayout>(R.id.word_drawer).isDrawerOpen(Gravity.START)

    private fun click(player: PlayerActivity, id: Int) {
        player.findViewById<View>(id).performClick()
        // 1.5 s of frames lets the button's work and any drawer slide finish.
        run(1500, player)
    }

    @Test
    fun withoutTheFeaturesProductTheQuotaKeepsThePanelShut() {
        val player = openLesson()
        select(player, 3)
        // Word 3 stays shut behind the quota, and the purchase dialog for highlights shows
        // instead.
        assertFalse(drawerOpen(player))
        assertEquals(player.getString(R.string.purchase_required_highlight),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun thePanelMarksCommentsPronouncesSearchesAndAddsToLeitner() {
        server.grantProduct("demo@example.com", PurchaseManager.PRODUCT_FEATURES)
        logIn()
        PurchaseManager.CheckInventory()
        // The product is granted on the server before login, and the inventory check must finish
        // with it present.
        assertTrue(settle { !PurchaseManager.IsInitializing() && PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false) })
        val player = openLesson()

        select(player, 3)
        assertTrue(drawerOpen(player))
        assertEquals("Name", player.findViewById<TextView>(R.id.word).text.toString())
        val page = shadowOf(player.findViewById<WebView>(R.id.dictionary))
        // The dictionary WebView loads the server's search for the lower-cased word and its id,
        // with the account email as the X-Email header.
        assertTrue(settle { page.lastLoadedUrl == server.baseUrl() + "wordsearch.php?word=name&word_id=3" })
        assertEquals("demo@example.com", page.lastAdditionalHttpHeaders["X-Email"])

        click(player, R.id.pronunciationUS)
        // US pronunciation caches a non-empty file named after the word id and accent.
        assertTrue(settle { File(player.cacheDir, "pronounce_3_us").length() > 0 })

        click(player, R.id.search)
        val search = shadowOf(player).nextStartedActivity
        assertEquals(DictionaryActivity::class.java.name, search.component!!.className)
        assertEquals("name", search.getStringExtra("word"))

        // The comment is saved trimmed; statBut6 marks the word known and closes the drawer.
        player.findViewById<TextView>(R.id.comment).text = " a label "
        click(player, R.id.statBut6)
        assertFalse(drawerOpen(player))
        assertTrue(settle { DatabaseManager.wordDatabase.GetWord(3)!!.stat == WordData.STAT_KNOWN })
        assertEquals("a label", DatabaseManager.wordDatabase.GetWord(3)!!.comment)

        select(player, 11)
        click(player, R.id.leitner)
        assertTrue(settle { DatabaseManager.leitnerDatabase.GetLeitner(11) != null })
        // Adding word 11 to Leitner stores the trimmed sentence, while the word's status stays
        // unknown.
        assertEquals("Hello, my name is Anna.", DatabaseManager.leitnerDatabase.GetLeitner(11)!!.sentence)
        assertEquals(WordData.STAT_UNKNOWN, DatabaseManager.wordDatabase.GetWord(11)!!.stat)
        // a boxed word that is not due yet: the time left, update and remove
        select(player, 11)
        assertTrue(settle { player.findViewById<View>(R.id.updateLeitner).isShown && player.findViewById<View>(R.id.removeLeitner).isShown })
        assertTrue(player.findViewById<TextView>(R.id.leitnerTime).text.startsWith("Next review"))
    }
}
