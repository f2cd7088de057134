/*
 * Covers PurchaseActivity and PurchaseManager against the test server. The pager shows the plan
 * cards; a card's buy button opens a variant dialog that leads to a web order page. The tests also
 * cover the inventory read into the products preference, and the error views for an unreachable
 * server and for a plan list without variants. page finds a card by its title rather than its
 * position. inventoryChecked waits until PurchaseManager stops initializing, and grants are
 * cleared after each test so that one test's product does not carry into the next.
 */
package com.talvelio.jobs

import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.PurchaseActivity
import com.talvelio.common.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Jobs 23 and 24: purchase plans, a web order, and the inventory (entitlement) check. */
class PurchaseTest : AppTest() {
    private fun pages(act: PurchaseActivity) = act.findViewById<ViewPager>(R.id.pager)

    /**
     * Maps the sku to a card title: "features" to All features, and any other sku to Premium
     * lessons. first throws if no child card carries that title.
     */
    private fun page(act: PurchaseActivity, sku: String): CardView {
        val pager = pages(act)
        return (0 until pager.childCount).map { pager.getChildAt(it) as CardView }
            .first { it.findViewById<TextView>(R.id.plan_title).text == if (sku == "features") "All features" else "Premium lessons" }
    }

    @After
    fun forgetGrants() = server.reset()

    /**
     * IsInitializing turning false marks the end of an inventory check; after that, products and
     * HasProduct reflect the server.
     */
    private fun inventoryChecked(): Boolean = settle { !PurchaseManager.IsInitializing() }

    @Test
    fun aChosenVariantIsOrderedOnTheWebPageAndStaysUnpaid() {
        logIn()
        val controller = Robolectric.buildActivity(PurchaseActivity::class.java).setup()
        val act = controller.get()
        // Both the adapter count and the laid-out child count must be 2, because page searches the
        // pager's current child views.
        assertTrue(settle { pages(act).adapter!!.count == 2 && pages(act).childCount == 2 })
        page(act, "features").findViewById<Button>(R.id.plan_purch).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val variants = dialog.findViewById<LinearLayout>(R.id.variation)
        assertEquals(2, variants.childCount)
        variants.getChildAt(1).findViewById<View>(R.id.radioSelect).performClick() // the yearly one
        dialog.findViewById<Button>(R.id.plan_purch).performClick()
        // The started intent's data is the order address. Its page is fetched directly to read the
        // order that the server recorded.
        assertTrue(settle { shadowOf(act).peekNextStartedActivity() != null })
        val order = shadowOf(act).nextStartedActivity.data!!
        assertEquals("/processOrder.php", order.path)
        val page = URL(order.toString()).openStream().use { String(it.readBytes()) }
        assertTrue(page, page.contains("All features: 1 year, price 300") && page.contains("unpaid"))
        // Leaving the screen checks the inventory: an order alone buys nothing.
        controller.pause().stop().destroy()
        assertTrue(inventoryChecked())
        assertEquals("", SettingsManager.appPreferences.getString("products", "x"))
        assertFalse(PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false))
    }

    @Test
    fun aGrantedProductEntersTheInventoryAndShowsAsActive() {
        logIn()
        server.grantProduct("demo@example.com", "features")
        // CheckInventory is called directly because no screen has run it yet. products then holds
        // exactly "features", and only that product counts as owned.
        PurchaseManager.CheckInventory()
        assertTrue(inventoryChecked())
        assertEquals("features", SettingsManager.appPreferences.getString("products", ""))
        assertTrue(PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false))
        assertFalse(PurchaseManager.HasProduct("premium", false))
        val act = start(PurchaseActivity::class.java)
        assertTrue(settle { pages(act).childCount == 2 })
        // A plan that is already owned shows plan_extend on its button.
        assertEquals(act.getString(R.string.plan_extend), page(act, "features").findViewById<Button>(R.id.plan_purch).text)
    }

    @Test
    fun anUnreachableServerOffersARetry() {
        logIn()
        // Inside the serverDown block the page shows retry with serverBadResponse. The retry tap
        // comes after the block returns and must load both plans.
        val act = serverDown {
            start(PurchaseActivity::class.java).also { act ->
                assertTrue(settle { act.findViewById<View>(R.id.retry).visibility == View.VISIBLE })
                assertEquals(act.getString(R.string.serverBadResponse), act.findViewById<TextView>(R.id.error).text)
            }
        }
        act.findViewById<View>(R.id.retry).performClick()
        assertTrue(settle { act.findViewById<View>(R.id.baseLayout).visibility == View.VISIBLE && pages(act).adapter!!.count == 2 })
    }

    @Test
    fun aBadPlanListOffersContactUs() {
        logIn()
        // With the plan list answered by a single plan that has no variants, the page shows
        // contactUs and keeps its base layout hidden.
        serverDown("[{\"title\":\"no variants\"}]") {
            val act = start(PurchaseActivity::class.java)
            assertTrue(settle { act.findViewById<View>(R.id.contactUs).visibility == View.VISIBLE })
            assertEquals(View.GONE, act.findViewById<View>(R.id.baseLayout).visibility)
        }
    }
}
