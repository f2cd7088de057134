/*
 * Converts whole dp or sp values to pixels with the context's display metrics, rounded to the
 * nearest pixel; sp also follows the user's font size setting.
 */
package com.talvelio.common.util

import android.content.Context
import android.util.TypedValue

/** dp and sp to pixels on the context's display. */
object TypeConverter
{
    fun dp2px(context: Context, dp: Int): Int = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics))

    fun sp2px(context: Context, sp: Int): Int = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics))
}
