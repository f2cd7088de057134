/*
 * Opens the five databases in a fixed order with the application context, reporting progress on a
 * scale of 6. For example, progress(3, 6) means the word and part databases are open and
 * statistics opens next, while 6 of 6 comes after the collection database.
 */
package com.manage

import com.talvelio.common.util.ZApplication

object OpenDatabasesAction : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        progress(1, 6, null, null)
        DatabaseManager.wordDatabase.Open(ZApplication.appContext)
        progress(2, 6, null, null)
        DatabaseManager.partDatabase.Open(ZApplication.appContext)
        progress(3, 6, null, null)
        DatabaseManager.statisticsDatabase.Open(ZApplication.appContext)
        progress(4, 6, null, null)
        DatabaseManager.leitnerDatabase.Open(ZApplication.appContext)
        progress(5, 6, null, null)
        DatabaseManager.collectionDatabase.Open(ZApplication.appContext)
        progress(6, 6, null, null)
    }
}
