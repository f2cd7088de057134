package com.manage

import android.os.Handler
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.Companion.collectionDatabase
import com.manage.DatabaseManager.MessageType

/**
 * Reads the recent collections from the local database and hands them to the handler; onProgress is
 * never called.
 */
class GetCollectionRecentListAction(private val handler: Handler) : ((progress: Int, progressMax: Int, msg: String, visible: Boolean) -> Unit) -> Unit {
    override fun invoke(onProgress: ((progress: Int, progressMax: Int, msg: String, visible: Boolean) -> Unit)) {
        // Runs on the calling thread, so the database query blocks that thread.
        val collections = collectionDatabase.GetCollections()
        SendMessage(handler, MessageType.COLLECTION_RECENT_LIST, obj = collections)
    }
}
