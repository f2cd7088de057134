/*
 * Drives the dictionary screen against the test server. After login and a word database update,
 * the word given in the intent loads its description page in the WebView, with the user's email as
 * a header, and a search with no match shows a not-found text. A second flow adds an online
 * dictionary from the add dialog and meets a purchase dialog for a downloaded one until the
 * features product is granted. It then checks the order that a long press on the dictionary tab
 * lists, and that clicking an added row again removes it.
 */
package com.talvelio.jobs

import android.content.Intent
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.DictionaryActivity
import com.talvelio.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Job 11: dictionary (look up, description page, online and downloaded dictionaries, their order and removal). */
class DictionaryTest : AppTest() {
    private fun webView(act: DictionaryActivity) = shadowOf(act.findViewById<WebView>(R.id.dictionary))

    private fun openWith(word: String): DictionaryActivity {
        logIn()
        DatabaseManager.UpdateWordDatabase(Handler())
        DatabaseManager.CacheWordsIfDidnt()
        // Waits up to 30000 ms for the update to end and for word 13, the id the description URL
        // expects for cat, to be readable; runCatching counts a throw from GetWord as not yet.
        settle(30000) { !DatabaseManager.UpdateWordDatabaseRunning && runCatching { DatabaseManager.wordDatabase.GetWord(13) != null }.getOrDefault(false) }
        return start(DictionaryActivity::class.java, Intent().putExtra("word", word))
    }

    /** Opens the add dialog from the description bar and clicks the button of the row named [title]. */
    private fun clickRow(act: DictionaryActivity, title: String) {
        act.findViewById<View>(R.id.addDictionary).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val content = dialog.customView as LinearLayout
        // Rows are filled in after the dialog opens, so this waits until more than one child
        // exists.
        settle { content.childCount > 1 }
        // first throws if no row's first TextView equals title, which fails the test at once.
        val row = (0 until content.childCount).map { content.getChildAt(it) as LinearLayout }
            .first { (it.getChildAt(0) as TextView).text == title }
        (row.getChildAt(1) as Button).performClick()
        settle(200)
    }

    /** The dictionaries in the order that a long press on the dictionary tab lists them. */
    private fun dictionaries(act: DictionaryActivity): List<MenuItem> {
        val add = act.findViewById<View>(R.id.addDictionary)
        val bar = add.parent as ViewGroup
        // The view just before addDictionary in the same bar is taken as the dictionary tab.
        bar.getChildAt(bar.indexOfChild(add) - 1).performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it) }
    }

    @Test
    fun aWordOpensItsDescriptionPageWithTheUserHeaders() {
        val act = openWith("cat")
        assertTrue(settle { webView(act).lastLoadedUrl?.contains("wordsearch.php") == true })
        // For the word cat the page is wordsearch.php with word=cat and word_id=13, joined to the
        // server's base URL.
        assertEquals(server.baseUrl() + "wordsearch.php?word=cat&word_id=13", webView(act).lastLoadedUrl)
        assertEquals("demo@example.com", webView(act).lastAdditionalHttpHeaders["X-Email"])

        act.findViewById<TextView>(R.id.searchWord).text = "nowhere"
        act.findViewById<View>(R.id.search).performClick()
        assertTrue(settle { webView(act).lastLoadDataWithBaseURL?.data?.contains("nowhere not found") == true })
    }

    @Test
    fun onlineAndDownloadedDictionariesAreAddedOrderedAndRemoved() {
        val act = openWith("cat")
        clickRow(act, "Web glossary")
        // The online pick is kept in the online_dictionaries preference.
        assertTrue(SettingsManager.appPreferences.getString("online_dictionaries", "")!!.contains("Web glossary"))

        // Downloading stays shut without the features product.
        clickRow(act, "Glossary")
        assertEquals(act.getString(R.string.purchase_required_dictionary),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())

        server.grantProduct("demo@example.com", PurchaseManager.PRODUCT_FEATURES)
        // CheckInventory refreshes purchases after the grant; the wait covers both its end and the
        // product showing as owned.
        PurchaseManager.CheckInventory()
        assertTrue(settle { !PurchaseManager.IsInitializing() && PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false) })
        clickRow(act, "Glossary")
        // The newest online dictionary comes first, the downloaded one after it.
        assertTrue(settle(20000) { dictionaries(act).size == 2 })
        val items = dictionaries(act)
        assertEquals(listOf("Web glossary", "Glossary"), items.map { it.title.toString() })
        // Picking the second item switches to the downloaded dictionary, whose page URL ends with
        // the dictionary's folder and the word.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(items[1])
        assertTrue(webView(act).lastLoadedUrl!!.endsWith("/dictionary/Glossary/cat.html"))

        clickRow(act, "Web glossary")
        // Clicking the same online row again removes it, leaving an empty list stored as [].
        assertEquals("[]", SettingsManager.appPreferences.getString("online_dictionaries", ""))
    }
}
