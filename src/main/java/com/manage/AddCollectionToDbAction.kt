/*
 * Wraps an insert of one collection into the collection database as a task that takes a progress
 * callback and ignores it.
 */
package com.manage

import com.database.PartData

class AddCollectionToDbAction(private val collection: PartData.PartCommon, private val skipTime: Boolean) : (ProgressCallback) -> Unit {

    override fun invoke(progress: ProgressCallback) {
        DatabaseManager.collectionDatabase.AddCollection(collection, skipTime)
    }

}
