/*
 * On click, it asks WordInformationManager to select a word description with index -1.
 */
package com.manage

import android.view.View

import com.talvelio.common.util.ZActivity

class WordDescriptionClickListener(private val act: ZActivity) : View.OnClickListener
{
    override fun onClick(view: View) {
        WordInformationManager.SelectWordDescription(act, -1)
    }
}
