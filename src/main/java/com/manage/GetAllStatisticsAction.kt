package com.manage

import android.os.Handler
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.Companion.statisticsDatabase
import com.manage.DatabaseManager.MessageType

/**
 * Reads every statistics record and hands the whole list to the handler; onProgress is never called.
 */
class GetAllStatisticsAction(private val handler: Handler) : ((progress: Int, progressMax: Int, msg: String, visible: Boolean) -> Unit) -> Unit {
    override fun invoke(onProgress: ((progress: Int, progressMax: Int, msg: String, visible: Boolean) -> Unit)) {
        // Runs on the calling thread, so the statistics query blocks that thread.
        val statistics = statisticsDatabase.GetAllStatistics()
        SendMessage(handler, MessageType.STATISTICS_LIST, obj = statistics)
    }
}
