/*
 * Takes the value returned by statisticsDatabase.GetTotalLstn and sends it to the handler as a
 * TOTAL_LISTEN_TIME message, without reporting progress.
 */
package com.manage

import android.os.Handler

class GetTotalLstnAction(
    private val handler: Handler
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        val total = DatabaseManager.statisticsDatabase.GetTotalLstn()
        DatabaseManager.SendMessage(
            handler,
            DatabaseManager.MessageType.TOTAL_LISTEN_TIME,
            total
        )
    }
}
