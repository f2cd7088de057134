/*
 * A dialog button callback that interrupts the given thread. A task on that thread that polls its
 * interrupt flag, as MoveResourcesTask does, then stops early.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class MoveResourcesCancelCallback(private val th: Thread) : MaterialDialog.SingleButtonCallback {
    override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        th.interrupt()
    }
}
