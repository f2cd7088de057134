/*
 * Handles the positive button of the auto-scroll prompt by asking the prompt's player activity to
 * update the lesson.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class AutoScrollUpdateCallback(private val prompt: AutoScrollUpdatePrompt): MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        prompt.activity.UpdateLesson()
    }

}
