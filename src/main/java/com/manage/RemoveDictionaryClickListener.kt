/*
 * On click, it passes the stored dictionary, together with the activity and the dialog, to
 * WordInformationManager.RemoveDictionary.
 */
package com.manage

import android.view.View

import com.talvelio.common.util.ZActivity

class RemoveDictionaryClickListener(
    private val act: ZActivity,
    private val dialog: AddDictionaryMaterialDialog,
    private val dic: WordInformationManager.Dictionary) : View.OnClickListener
{
    override fun onClick(view: View) {
        WordInformationManager.RemoveDictionary(act, dialog, dic)
    }
}
