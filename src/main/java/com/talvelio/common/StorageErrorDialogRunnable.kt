/*
 * Shows a dialog that cannot be cancelled, saying external storage is not available. Its positive
 * button finishes the player activity through StorageErrorDismissCallback; the negative button
 * sets no callback.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.MaterialDialog

class StorageErrorDialogRunnable(val activity: PlayerActivity): Runnable {
    override fun run() {
        MaterialDialog.Builder(activity)
                .content(R.string.external_storage_not_available)
                .cancelable(false)
                .positiveText(R.string.change_external_storage_settings)
                .onPositive(StorageErrorDismissCallback(this))
                .negativeText(R.string.no).show()
    }

}
