/*
 * Drives SettingsActivity the way a user would. Each test opens the activity, waits with settle,
 * finds the preference fragment by its tag and works on preference rows. row finds a preference's
 * view through the adapter's position callback, and summary reads the text under it. pick taps a
 * row and then an entry of the list dialog that opens. Checks compare what is shown with what
 * SettingsManager.userPreferences holds.
 */
package com.talvelio.jobs

import android.content.ContextWrapper
import android.support.v7.app.AlertDialog
import android.support.v7.preference.ListPreference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceGroup
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.SettingsManager
import com.talvelio.common.HelpActivity
import com.talvelio.common.R
import com.talvelio.common.SettingsActivity
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job 25: settings show their values and store what the user picks. */
@Config(qualifiers = "w400dp-h2400dp")
class SettingsTest : AppTest() {
    /**
     * A getter, so each read goes to SettingsManager.userPreferences as it is at that moment.
     */
    private val prefs get() = SettingsManager.userPreferences

    /**
     * The cast fails the test at once if no fragment has the tag Settings or the fragment is not a
     * PreferenceFragmentCompat.
     */
    private fun fragment(act: SettingsActivity) = act.supportFragmentManager.findFragmentByTag("Settings") as PreferenceFragmentCompat

    /** The list row of a preference, as the user sees it. */
    private fun row(f: PreferenceFragmentCompat, key: String): View {
        val adapter = f.listView.adapter as PreferenceGroup.PreferencePositionCallback
        // findViewHolderForAdapterPosition gives null for a position with no laid-out row, and !!
        // turns that into a failure; the tall screen in the class's Config keeps more rows laid
        // out.
        return f.listView.findViewHolderForAdapterPosition(adapter.getPreferenceAdapterPosition(key))!!.itemView
    }

    private fun summary(f: PreferenceFragmentCompat, key: String) = row(f, key).findViewById<TextView>(android.R.id.summary).text.toString()

    /** Taps the preference's row and picks entry [index] in the dialog it opens. */
    private fun pick(f: PreferenceFragmentCompat, key: String, index: Int) {
        row(f, key).performClick()
        settle(300)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // getChildAt counts visible children, so it matches the entry index only while the
        // dialog's list shows its first entry at the top.
        list.performItemClick(list.getChildAt(index), index, index.toLong())
        settle(300)
    }

    @Test
    fun eachSettingShowsItsValueAndStoresTheChoice() {
        val act = start(SettingsActivity::class.java)
        settle(300)
        val f = fragment(act)
        for ((key, i) in listOf("pref_storageLocation" to 1, "pref_player_text_size" to 0, "pref_leitnerDefaultPronounciation" to 1)) {
            val p = f.findPreference(key) as ListPreference
            // Before any pick, the summary must name the entry whose value is stored. The key is
            // the assertion message, so a failure names the setting.
            assertEquals(key, p.entries[p.findIndexOfValue(p.value)].toString(), summary(f, key))
            pick(f, key, i)
            // After a pick, for example index 1 of pref_storageLocation, the stored string must be
            // entryValues[1] and the summary entries[1].
            assertEquals(key, p.entryValues[i].toString(), prefs.getString(key, null))
            assertEquals(key, p.entries[i].toString(), summary(f, key))
        }
        val goal = row(f, "pref_study_duration_goal")
        // One DPAD_RIGHT press moves the seek bar; the stored goal and the label beside the bar
        // are then read back separately.
        goal.findViewById<SeekBar>(android.support.v7.preference.R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(22, prefs.getInt("pref_study_duration_goal", 0))
        assertEquals(String.format(ZApplication.GetLocale(), "%d minutes", 30), goal.findViewById<TextView>(android.support.v7.preference.R.id.seekbar_value).text.toString())
    }

    @Test
    fun helpTurnedOffAndOnStartsOver() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settle(300)
        pick(fragment(controller.get()), "pref_show_help", 0)
        assertEquals("0", prefs.getString("pref_show_help", null))
        // Entry 0 stores "0" and turns help off, so no stage counts as still ahead.
        assertFalse(HelpActivity.IsBeforeStage(1))
        pick(fragment(controller.get()), "pref_show_help", 1)
        // The check follows a pause and resume of the same activity; by then help must start over
        // from before stage 1.
        controller.pause().resume()
        assertTrue(HelpActivity.IsBeforeStage(1))
    }

    @Test
    fun aNewThemeIsStoredAndApplied() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settle(300)
        pick(fragment(controller.get()), "pref_appTheme", 1)
        assertEquals("1", prefs.getString("pref_appTheme", null))
        settle(300)
        // The fragment is fetched again through the controller after a further settle, and entry 1
        // must show as Dark.
        assertEquals("Dark", summary(fragment(controller.get()), "pref_appTheme"))
    }

    @Test
    fun aTroubleshootRunEndsOnTheScreenThatIsOpenThen() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settle(300)
        fragment(controller.get()).findPreference("troubleshoot_v7_0_0").performClick()
        controller.recreate()
        // The activity is recreated while the run started by the click is still going. settle then
        // polls until the latest dialog shows the done string; a missing content view prints as
        // "null" and keeps the poll going.
        assertTrue(settle { (ShadowDialog.getLatestDialog() as MaterialDialog).contentView?.text.toString() == controller.get().getString(R.string.done) })
        // the dialog is built on the screen that is open, not on the one that was destroyed
        assertTrue(generateSequence(ShadowDialog.getLatestDialog().context) { (it as? ContextWrapper)?.baseContext }.any { it === controller.get() })
    }
}
