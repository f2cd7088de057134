/*
 * Keeps the statistics tabs in step with the pager and gates them behind a purchase. Without the
 * product, only tab 1 can be opened. Selecting any other tab shows the purchase dialog and posts a
 * reselect of tab 1. A selected tab gets accent text on a primary background; an unselected one
 * gets pale text on a transparent background.
 */
package com.talvelio.common

import android.graphics.Color
import android.os.Handler
import android.support.design.widget.TabLayout
import android.widget.TextView
import com.manage.PurchaseManager

class StatisticsTabListener(val activity: StatisticsActivity) : TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        // Each tab's custom view must be a TextView, or the cast throws.
        val txt = tab.customView as TextView
        txt.setTextColor(activity.GetThemeColor(R.attr.ColorTextPale))
        txt.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // For example, with no product, tapping tab 0 or tab 2 opens the dialog, and the pager
        // does not move.
        if (!activity.hasProduct && tab.position != 1)
        {
            // The reselect of tab 1 is posted rather than done inline, so it runs after this
            // selection callback has returned.
            PurchaseManager.ShowPurchaseRequiredDialog(activity, PurchaseManager.PRODUCT_FEATURES, R.string.purchase_required_statistics, true)
            //select the tab at index 1 again
            Handler().post(SelectStatisticsTabRunnable(this))
        }
        else
        {
            activity.pager.setCurrentItem(tab.position)
            val txt = tab.customView as TextView
            txt.setTextColor(activity.GetThemeColor(R.attr.colorAccent))
            txt.setBackgroundColor(activity.GetThemeColor(R.attr.colorPrimary))
        }
    }

}
