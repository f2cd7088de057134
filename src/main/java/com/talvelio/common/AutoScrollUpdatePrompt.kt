/*
 * Shows a yes/no dialog asking to update the lesson, but only while auto-scroll is on and the
 * activity's shown flag is still false; choosing yes runs AutoScrollUpdateCallback.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.MaterialDialog

class AutoScrollUpdatePrompt(val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.autoScrollUpdateMessageShown && activity.autoScroll) {
            // The flag is set before the dialog opens, so later calls do not stack further
            // dialogs.
            activity.autoScrollUpdateMessageShown = true
            MaterialDialog.Builder(activity)
                    .content(R.string.autoscroll_need_update_lesson)
                    .positiveText(R.string.yes)
                    .onPositive(AutoScrollUpdateCallback(this))
                    .negativeText(R.string.no).show()
        }
    }

}
