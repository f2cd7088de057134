/*
 * Checks the Leitner review. boxed logs in, updates the word database, marks the given words
 * unknown and adds each to the Leitner box with a date some days back and a sentence made from the
 * word. open binds the audio service and starts the review, with an optional sort mode and id
 * list. The tests step through known, unknown and skip answers and the remove dialog, fall back to
 * text to speech when a sentence has no audio, keep a box entry across word updates and a
 * transfer, and check an empty review and its release of the service.
 */
package com.talvelio.jobs

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.database.WordData
import com.manage.DatabaseManager
import com.talvelio.common.LeitnerActivity
import com.talvelio.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale
import kotlin.concurrent.thread

/** Job 12: the Leitner review. */
class LeitnerTest : AppTest() {
    /** Words the user put in the Leitner box [days] ago, as unknown words. */
    private fun boxed(days: Int, vararg ids: Int) {
        logIn()
        DatabaseManager.UpdateWordDatabase(Handler())
        DatabaseManager.CacheWordsIfDidnt()
        // Waits up to 30000 ms for the update to end and the first id to be readable; a throw from
        // GetWord counts as not yet, and an empty ids would throw at ids[0].
        settle(30000) { !DatabaseManager.UpdateWordDatabaseRunning && runCatching { DatabaseManager.wordDatabase.GetWord(ids[0]) != null }.getOrDefault(false) }
        for (id in ids) {
            val word = DatabaseManager.wordDatabase.GetWord(id)!!
            word.stat = WordData.STAT_UNKNOWN
            DatabaseManager.wordDatabase.UpdateWord(word)
            // The box date is now minus days times 86,400,000 ms, so 3 days is 259,200,000 ms
            // back; the sentence is The, the word and sentence, e.g. The cat sentence.
            DatabaseManager.leitnerDatabase.AddLeitner(id, System.currentTimeMillis() - days * 86_400_000L, "", "The ${word.word} sentence.")
        }
    }

    private fun open(sortMode: LeitnerActivity.SortMode? = null, ids: IntArray? = null): LeitnerActivity {
        val intent = Intent()
        // Without a sort mode no extras are put, and ids is sent only together with a mode.
        if (sortMode != null) intent.putExtra("sort_mode", sortMode.ordinal).putExtra("ids", ids)
        // The audio service is bound before the activity starts; the last test checks it is
        // unbound after destroy.
        bindAudioService()
        val act = start(LeitnerActivity::class.java, intent)
        settle { act.findViewById<View>(R.id.progress).visibility == View.GONE }
        return act
    }

    private fun word(act: Activity) = act.findViewById<TextView>(R.id.word).text.toString()

    private fun click(act: Activity, id: Int) {
        act.findViewById<View>(id).performClick()
        settle(300)
    }

    @Test
    fun dueWordsAreReviewedInTheirSortOrder() {
        // Ids 19, 13 and 11 are Tea, Cat and Town, so ascending order starts at Cat.
        boxed(3, 19, 13, 11)
        val act = open(LeitnerActivity.SortMode.ALPHABETIC_ASCE, intArrayOf(19, 13, 11))
        assertEquals("Cat", word(act))
        assertEquals("The cat sentence.", act.findViewById<TextView>(R.id.sentence).text.toString())

        // Skip sends Cat behind the others, so after Tea and Town it comes back.
        click(act, R.id.skip)
        assertEquals("Tea", word(act))
        click(act, R.id.known)
        assertEquals("Town", word(act))
        click(act, R.id.unknown)
        assertEquals("Cat", word(act))
        // Known on Tea adds a right answer to 19 and moves it to semi-known; unknown on Town adds
        // a wrong answer to 11.
        assertTrue(settle { DatabaseManager.leitnerDatabase.GetLeitner(19)!!.rightAns == 1 && DatabaseManager.leitnerDatabase.GetLeitner(11)!!.wrongAns == 1 })
        assertEquals(WordData.STAT_SEMIKNOWN_1, DatabaseManager.wordDatabase.GetWord(19)!!.stat)

        // The toolbar's remove button takes the word out of the box and, moved to white, marks it known.
        click(act, R.id.toolbar_right_button2)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        (dialog.findViewById(R.id.move_to_white) as RadioButton).isChecked = true
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(settle { DatabaseManager.leitnerDatabase.GetLeitner(13) == null })
        assertEquals(WordData.STAT_KNOWN, DatabaseManager.wordDatabase.GetWord(13)!!.stat)
        // With 13 removed and the others already answered, the empty text ends with the
        // all-reviewed string.
        assertTrue(act.findViewById<TextView>(R.id.leitnerEmpty).text.endsWith(act.getString(R.string.all_leitner_reviewd)))
    }

    @Test
    fun withoutSentenceAudioTheSentenceIsSpoken() {
        boxed(1, 25)
        // Locale.US is marked available in the shadow engine before the review opens.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val act = open()
        assertEquals("Good", word(act))
        click(act, R.id.playSentence)
        // No audio was kept for this sentence: the app offers speech instead, once.
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        val check = shadowOf(act).nextStartedActivityForResult
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.action)
        // The voice-data check is answered as passed; the last created TextToSpeech is taken after
        // it.
        shadowOf(act).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, Intent())
        // the engine reports that it is ready
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        settle(500)
        // The spoken text is the sentence stored in the box for word 25.
        assertEquals("The good sentence.", tts.lastSpokenText)
    }

    @Test
    fun aWordKeepsItsCountsAndItsBoxAcrossUpdatesAndMerges() {
        boxed(1, 11)
        // Word 13 is outside the box; it goes to semi-known first and then to known.
        val word = DatabaseManager.wordDatabase.GetWord(13)!!
        word.stat = WordData.STAT_SEMIKNOWN_1
        DatabaseManager.wordDatabase.UpdateWord(word)
        word.stat = WordData.STAT_KNOWN
        // The first value UpdateWord returns for the semi-known to known step must be 1.0.
        assertEquals(1.0, DatabaseManager.wordDatabase.UpdateWord(word)[0], 0.0)
        val sentence = DatabaseManager.leitnerDatabase.GetLeitner(11)!!.sentence
        // The transfer runs on its own thread and join waits for it; afterwards id 10 must hold
        // the box entry with 11's sentence.
        thread { DatabaseManager.TransferLeitnerIfExist(10, 11, false) }.join()
        assertEquals(sentence, DatabaseManager.leitnerDatabase.GetLeitner(10)?.sentence)
    }

    @Test
    fun anEmptyReviewOffersNoWordAndLetsTheServiceGo() {
        logIn()
        bindAudioService()
        // An empty id list with shuffle leaves nothing to review.
        val intent = Intent().putExtra("sort_mode", LeitnerActivity.SortMode.SHUFFLE.ordinal).putExtra("ids", intArrayOf())
        val controller = Robolectric.buildActivity(LeitnerActivity::class.java, intent).setup()
        val act = controller.get()
        settle { act.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.leitnerEmpty).visibility)
        click(act, R.id.toolbar_right_button) // search
        // With no word shown, search starts nothing and remove opens no dialog.
        assertNull(shadowOf(act).nextStartedActivity)
        click(act, R.id.toolbar_right_button2) // remove
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        controller.pause().stop().destroy()
        // After destroy there must be one unbound connection, the one for the service bound before
        // the start.
        assertEquals(1, shadowOf(act.application).unboundServiceConnections.size)
    }
}
