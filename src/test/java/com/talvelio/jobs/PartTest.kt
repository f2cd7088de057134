/*
 * Drives the collection and part pages through Robolectric. Each test logs in, then opens
 * PartActivity with a collection id and an optional partInd path; open asserts that the page's
 * base layout became visible before it returns. The helpers read view text with Persian digits
 * turned into ASCII, pick toolbar popup items through the shadow popup menu, and read the text of
 * the HelpActivity the page starts. The tests cover, in turn, the onboarding help, the collection
 * header and its sort choice, the licence gate before and after a product grant, and the files
 * menu's download, move, remove and editor link.
 */
package com.talvelio.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListPopupWindow
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.PurchaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.talvelio.common.HelpActivity
import com.talvelio.common.PartActivity
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Jobs 6 and 7: the collection / part page (with its licence gate) and a part's files menu. */
class PartTest : AppTest() {
    /** Opens the part page as the home screen and the part page itself start it. */
    private fun open(collectionId: Int, partInd: IntArray?, showInfo: Boolean = false): PartActivity {
        // showInfo is always put, defaulting to false, while partInd is added only when given. So
        // open(1, null) opens the collection level itself, and intArrayOf(0) opens its first unit.
        val intent = Intent(ZApplication.appContext, PartActivity::class.java).putExtra("collectionId", collectionId).putExtra("showInfo", showInfo)
        if (partInd != null) intent.putExtra("partInd", partInd)
        val act = start(PartActivity::class.java, intent)
        // Returning early would let callers read views that are still hidden while the page loads;
        // the assert fails the test if the condition given to settle never holds.
        assertTrue(settle { act.findViewById<View>(R.id.baseLayout).visibility == View.VISIBLE })
        return act
    }

    /** A view's text, Persian digits (the app's locale) as ASCII. */
    private fun text(act: PartActivity, id: Int) = act.findViewById<TextView>(id).text.map { if (it in '\u06F0'..'\u06F9') '0' + (it - '\u06F0') else it }.joinToString("")

    /**
     * Opens the left toolbar button's popup, then fires its click listener straight from the
     * shadow with the item of id item, so the item is chosen without the popup being drawn.
     */
    private fun menu(act: PartActivity, item: Int) {
        act.findViewById<View>(R.id.toolbar_left_button).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /** Lays [act] out as a phone's frame, lets the help's delay pass, and closes the help it started: that help's text. */
    private fun helpShown(act: Activity): String {
        // The frame is laid out before any looper time passes.
        frame(act)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // nextStartedActivity consumes the intent, so each call reads the help started since the
        // previous call. Replaying that intent into a real HelpActivity with setup fills its text
        // view, and finishing and destroying it ends its lifecycle before the test moves on.
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(act).nextStartedActivity).setup()
        return help.get().findViewById<TextView>(R.id.helpText).text.toString().also { help.get().finish(); help.destroy() }
    }

    @Test
    fun aNewLearnerMeetsEachOnboardingStageInOrder() {
        // Each stage's help is checked in order: the collection page asks to open the part list,
        // the open list asks to open a part, and the unit page reached from row 1 asks to show the
        // part's details.
        logIn()
        val collection = open(1, null, showInfo = true)
        assertEquals(collection.getString(R.string.help_open_part_list), helpShown(collection))
        collection.findViewById<View>(R.id.showChildrenList).performClick()
        assertEquals(collection.getString(R.string.help_open_part), helpShown(collection))
        // Row 0 of the children list is the header holding the sort spinner, so row 1 is the first
        // child. The activity that this click started is cast to PartActivity, the unit page.
        laidOut(collection.findViewById(R.id.childrenList))[1].performClick()
        val unit = next(collection) as PartActivity
        assertTrue(settle { unit.findViewById<View>(R.id.baseLayout).visibility == View.VISIBLE })
        assertEquals(collection.getString(R.string.help_show_part_detail), helpShown(unit))
    }

    /**
     * Clicks the positive button of the latest MaterialDialog; the move and remove menu actions
     * need it before they act.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    @Test
    fun collectionPageShowsInfoChildrenSortAndRating() {
        logIn()
        val act = open(1, null, showInfo = true)
        assertEquals("\u06AF\u0627\u0645\u200C\u0647\u0627\u06CC \u0646\u062E\u0633\u062A", text(act, R.id.partTitle)) // First Steps
        assertTrue(text(act, R.id.extraInfo).contains("Sara Lane"))
        // the seeded total rating of collection 1: one vote of 4
        assertTrue(settle { text(act, R.id.imgBut0) == "4★" })
        // txtStat0 carries the vote count beside the star average, here the one seeded vote.
        assertTrue(text(act, R.id.txtStat0).contains("1"))
        // The right toolbar button reveals the children list. Its 3 rows are the header with the
        // sort spinner and the two children below it.
        act.findViewById<View>(R.id.toolbar_right_button).performClick()
        val list = act.findViewById<RecyclerView>(R.id.childrenList)
        assertEquals(View.VISIBLE, list.visibility)
        val rows = laidOut(list)
        assertEquals(3, rows.size)
        // sort by last visit: the header's spinner, item 1; the choice is kept for every part page
        val spinner = rows[0].findViewById<View>(R.id.sortSpinner)
        spinner.performClick()
        // The spinner keeps its popup in a private field named popup, so the popup is read by
        // reflection and its item 1 is clicked. performItemClick returns true when the item was
        // handled, and the choice must land in pref_parts_sort_type as 1.
        assertTrue((spinner.javaClass.getDeclaredField("popup").apply { isAccessible = true }.get(spinner) as ListPopupWindow).performItemClick(1))
        assertEquals(1, SettingsManager.appPreferences.getInt("pref_parts_sort_type", 0))
    }

    @Test
    fun licensedPartOpensOnlyWhenOwned() {
        logIn()
        // Collection 2 at partInd [1] sits behind a licence: after the tap the children list stays
        // GONE and a dialog shows instead.
        val locked = open(2, intArrayOf(1))
        assertEquals("\u0648\u06CC\u0698\u0647", text(locked, R.id.partTitle)) // Bonus
        locked.findViewById<View>(R.id.showChildrenList).performClick()
        settle(500)
        assertEquals(View.GONE, locked.findViewById<View>(R.id.childrenList).visibility)
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)

        // A grant on the server alone is not seen by the app: CheckInventory must fetch it again,
        // and HasProduct("premium", false) turning true shows that the local inventory caught up
        // before the page is reopened.
        server.grantProduct("demo@example.com", "premium")
        PurchaseManager.CheckInventory()
        assertTrue(settle { PurchaseManager.HasProduct("premium", false) })
        val owned = open(2, intArrayOf(1))
        assertEquals(View.VISIBLE, owned.findViewById<View>(R.id.childrenList).visibility)
    }

    @Test
    fun filesMenuDownloadsMovesAndDeletes() {
        logIn()
        val act = open(1, intArrayOf(0))
        // The files named for ids 1011 and 1012 that make up this unit. The download counts as
        // done once GeneralResourceAvailable is non-zero for every one of them.
        val names = listOf("contents/text1011.bin", "contents/audio1011.mp3", "contents/text1012.bin")
        menu(act, R.id.download)
        assertTrue(settle { names.all { ResourceManager.GeneralResourceAvailable(it) != 0 } })

        menu(act, R.id.moveToSD)
        confirm()
        // the stand-in phone has no SD card: the move stops with that error
        assertTrue(settle { act.progressDialog == null })
        assertEquals(act.getString(R.string.move_resource_error_sd_not_available), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        assertTrue(names.all { ResourceManager.GeneralResourceAvailable(it) == 1 })

        // No settle wraps the check after confirm, so removal must have finished by the time the
        // click returns.
        menu(act, R.id.removeFile)
        confirm()
        assertTrue(names.all { ResourceManager.GeneralResourceAvailable(it) == 0 })

        // The wigit item starts a view intent whose data is the editor address built from the app
        // name, the language code and the unit's path under collections; the address must match
        // exactly.
        menu(act, R.id.wigit)
        assertEquals("https://editor.example/edit/?name=${ZApplication.appName}&code=en&path=collections/_first-steps/unit-1",
            shadowOf(act).nextStartedActivity.dataString)
    }
}
