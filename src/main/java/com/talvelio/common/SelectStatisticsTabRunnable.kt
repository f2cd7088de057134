/*
 * Selects the statistics activity's tab at index 1; that tab must exist, or the !! throws.
 */
package com.talvelio.common

class SelectStatisticsTabRunnable(private val listener: StatisticsTabListener): Runnable {
    override fun run() {
        listener.activity.tabLayout.getTabAt(1)!!.select()
    }

}
