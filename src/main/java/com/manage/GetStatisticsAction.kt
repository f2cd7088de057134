/*
 * Reads the statistics stored for one date and sends them, together with that date, to the handler
 * through SendStatisticsMessage; it never reports progress.
 */
package com.manage

import android.os.Handler

class GetStatisticsAction(
    private val handler: Handler,
    private val date: Long
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        DatabaseManager.SendStatisticsMessage(
            handler,
            date,
            DatabaseManager.statisticsDatabase.GetStatistics(date)
        )
    }
}
