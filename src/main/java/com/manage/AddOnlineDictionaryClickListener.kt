/*
 * On click, it builds a Dictionary from the stored name and url with the third argument set to
 * true, adds it as an online dictionary, and then closes the dialog.
 */
package com.manage

import android.app.Dialog
import android.view.View

class AddOnlineDictionaryClickListener(
    private val name: String,
    private val url: String,
    private val dialog: Dialog) : View.OnClickListener
{
    override fun onClick(view: View) {
        val newDic = WordInformationManager.Dictionary(name, url, true)
        WordInformationManager.AddOnlineDictionary(newDic)
        dialog.dismiss()
    }
}
