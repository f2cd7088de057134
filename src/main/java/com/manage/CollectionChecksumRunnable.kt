/*
 * Runnable that, when run, passes its collection id to DatabaseManager.DownloadAndCacheCollection.
 */
package com.manage

class CollectionChecksumRunnable(private val id: Int) : Runnable {
    override fun run() {
        DatabaseManager.DownloadAndCacheCollection(id)
    }
}
