/*
 * Opens the add-dictionary dialog on click and gives it a callback that refreshes the activity's
 * dictionary list when it runs.
 */
package com.manage

import android.view.View

import com.talvelio.common.util.ZActivity

class AddDictionaryClickListener(private val act: ZActivity) : View.OnClickListener
{
    override fun onClick(view: View) {
        WordInformationManager.AddDictinaryDialog(act, Runnable {
            WordInformationManager.UpdateDictionaryList(act)
        })
    }
}
