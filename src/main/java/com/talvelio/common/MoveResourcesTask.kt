/*
 * Moves the resources of a part's lessons, and of their PartContent children, to the given
 * storage, and reports to the handler. A first pass over the lessons counts how many have an
 * available resource. A second pass sends progress for each such lesson and moves it, then moves
 * each available child resource. Any exception ends the run, and the exception type selects the
 * error text that is sent back.
 */
package com.talvelio.common

import android.os.Handler
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.manage.ResourceManager
import com.talvelio.common.util.ZActivity
import java.io.FileNotFoundException

// Messages: what = 0 reports progress (arg1 moved, arg2 total), what = 1 carries an error string resource
internal class MoveResourcesTask(
        private val part: PartData.PartCommon,
        private val sendMessage: (Handler, Int, Any?, Int, Int) -> Boolean,
        private val h: ZActivity.Companion.WeakReferenceHandler,
        private val storage: Int
) : Runnable {
    override fun run() {
        try {
            // Only lessons are counted, not children, so the total in the progress messages covers
            // lessons alone.
            var cnt = 0
            part.ApplyToAllLessons { lesson ->
                run {
                    if (ResourceManager.GeneralResourceAvailable(lesson.GetResourceName()) != 0)
                        ++cnt
                }
            }
            var ind = 0
            part.ApplyToAllLessons { lesson ->
                run {
                    // Returning from the lambda only skips this lesson; isInterrupted does not
                    // clear the flag, so every later lesson also returns here.
                    if (Thread.currentThread().isInterrupted) return@ApplyToAllLessons
                    if (ResourceManager.GeneralResourceAvailable(lesson.GetResourceName()) != 0) {
                        // Progress is sent before the move, with ind as the number already moved.
                        // For three lessons the messages carry 0/3, 1/3 and 2/3, and the message
                        // after the loop carries 3/3.
                        sendMessage(h, 0, lesson.title.value, ind, cnt)
                        ResourceManager.MoveResourceToStorage(lesson.GetResourceName(), storage)
                        ind++
                    }
                    lesson.children?.forEach { child ->
                        run {
                            // This label leaves the outer per-lesson lambda, so the remaining
                            // children of this lesson are skipped as well.
                            if (Thread.currentThread().isInterrupted) return@ApplyToAllLessons
                            if (child is PartData.PartContent) {
                                if (ResourceManager.GeneralResourceAvailable(child.GetResourceName(lesson.id)) != 0) {
                                    ResourceManager.MoveResourceToStorage(child.GetResourceName(lesson.id), storage)
                                }
                            }
                        }
                    }
                }
            }
            // This final message carries cnt/cnt even when an interrupt cut the loop short.
            sendMessage(h, 0, "", cnt, cnt)
        } catch (e: Exception) {
            ELog.Log("*** move resource error ***")
            ELog.Log(EelException.GetErrorInfo(e))
            // The string resource id chosen here is sent as the message obj, not as arg1.
            val what = when (e) {
                is ResourceManager.SDCardException -> R.string.move_resource_error_sd_not_available
                is FileNotFoundException -> R.string.move_resource_error_no_space_left
                else -> R.string.move_resource_error
            }
            sendMessage(h, 1, what, 0, 0)
        }
    }
}
