/*
 * On click, it fires a click on the addDictionary view, so that view's own click listener runs
 * instead.
 */
package com.manage

import android.view.View

import com.talvelio.common.R
import com.talvelio.common.util.ZActivity

class TriggerAddDictionaryClickListener(
    private val act: ZActivity) : View.OnClickListener
{
    override fun onClick(view: View) {
        val addDicView : View = act.findViewById(R.id.addDictionary)
        addDicView.performClick()
    }
}
