/*
 * Carries the load-status set from LoadTextAction to the UI thread, where it is passed to
 * OnTextLoadingFinish.
 */
package com.talvelio.common

import com.talvelio.common.widget.LessonView
import java.util.EnumSet

class TextLoadedRunnable(private val action: LoadTextAction, private val stat: EnumSet<LessonView.LoadStat>): Runnable {
    override fun run() {
        action.activity.OnTextLoadingFinish(stat)
    }

}
