/*
 * Posted with a delay by the message handler to run the activity's empty-database check again.
 */
package com.talvelio.common

class EmptyWordDatabaseRetryRunnable(private val handler: EmptyWordDatabaseMessageHandler): Runnable {
    override fun run() {
        handler.activity.CheckEmptyWordDatabase()
    }

}
