/*
 * Runs once after a layout pass and sizes the bars of a row from the first bar's measured width,
 * each bar 1.2 times wider than the one before it, then unregisters itself.
 */
package com.talvelio.common

import android.os.Build
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import kotlin.math.pow

class BarChartLayoutListener(private val leitnerLay: LinearLayout) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Measure the first bar
        val lBar = leitnerLay.getChildAt(0)
        // The row needs at least one child: getChildAt(0) returns null on an empty layout, and
        // this read then throws.
        val lBarWidth = lBar.measuredWidth

        // Set width of each of the remaining bars
        val numBars = leitnerLay.childCount
        for (bar in 1..numBars - 1) {
            // Bar i gets width first × 1.2^i, truncated to Int. With a 100 px first bar, bar 1
            // gets 120 and bar 3 gets 172 (from 172.8).
            leitnerLay.getChildAt(bar).layoutParams.width = (lBarWidth * (1.2).pow(bar.toDouble())).toInt()
        }
        leitnerLay.requestLayout()

        // Don't run the method again
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            leitnerLay.viewTreeObserver.removeOnGlobalLayoutListener(this)
        } else {

            // Before Jelly Bean, only the old, misspelled removal method exists.
            @Suppress("DEPRECATION")
            leitnerLay.viewTreeObserver.removeGlobalOnLayoutListener(this)
        }
    }

}
