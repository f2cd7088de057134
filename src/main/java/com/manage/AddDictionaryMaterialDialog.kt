/*
 * A material dialog whose window is set to 85% of the activity's display width as soon as the
 * dialog is built.
 */
package com.manage

import android.util.DisplayMetrics
import android.view.WindowManager

import com.afollestad.materialdialogs.MaterialDialog
import com.talvelio.common.util.ZActivity

class AddDictionaryMaterialDialog(
    private val act: ZActivity,
    builder: MaterialDialog.Builder
) : MaterialDialog(builder)
{
    init {
        val displayMetrics = DisplayMetrics()
        act.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val lp = WindowManager.LayoutParams()
        // Copying the current attributes first keeps every other window setting, so only the width
        // is replaced.
        lp.copyFrom(window!!.attributes)
        // For example, a display 1080 pixels wide gives (1080*0.85).toInt() = 918 pixels.
        lp.width = (displayMetrics.widthPixels*0.85).toInt()

        window!!.attributes = lp
    }
}
