/*
 * Passes the white and yellow counts to statisticsDatabase.ReduceAllStatisticsWC; it reports no
 * progress and sends no message.
 */
package com.manage

class ReduceAllStatisticsWCAction(
    private val whiteCount: Int,
    private val yellowCount: Int
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        DatabaseManager.statisticsDatabase.ReduceAllStatisticsWC(whiteCount, yellowCount)
    }
}
