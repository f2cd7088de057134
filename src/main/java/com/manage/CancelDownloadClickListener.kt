/*
 * On click, it cancels the resource download for the stored url and then closes the dialog.
 */
package com.manage

import android.app.Dialog
import android.view.View

class CancelDownloadClickListener(
    private val url: String,
    private val dialog: Dialog) : View.OnClickListener
{
    override fun onClick(view: View) {
        ResourceManager.CancelDownload(url)
        dialog.dismiss()
    }
}
