/*
 * Finishes the player activity when the storage-error dialog's positive button is pressed, and
 * skips the call if the activity is already finishing.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class StorageErrorDismissCallback(private val dialogRunnable: StorageErrorDialogRunnable): MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        if (!dialogRunnable.activity.isFinishing) {
            dialogRunnable.activity.finish()
        }
    }

}
