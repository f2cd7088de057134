/*
 * Runs the callback it was given each time the dialog it is attached to is dismissed.
 */
package com.manage

import android.content.DialogInterface

class AddDictionaryDismissListener(
    private val onFinish: Runnable
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        onFinish.run()
    }
}
