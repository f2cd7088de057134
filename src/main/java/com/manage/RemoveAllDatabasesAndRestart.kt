/*
 * Deletes the files of all five databases and blocks for one second before killing the current
 * process, so nothing after the kill call is expected to run and no progress is reported.
 */
package com.manage

import com.talvelio.common.util.ZApplication

object RemoveAllDatabasesAndRestart : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        DatabaseManager.wordDatabase.RemoveFile(ZApplication.appContext)
        DatabaseManager.partDatabase.RemoveFile(ZApplication.appContext)
        DatabaseManager.statisticsDatabase.RemoveFile(ZApplication.appContext)
        DatabaseManager.leitnerDatabase.RemoveFile(ZApplication.appContext)
        DatabaseManager.collectionDatabase.RemoveFile(ZApplication.appContext)
        Thread.sleep(1000)
        // end the process so the app starts again without the removed databases
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
