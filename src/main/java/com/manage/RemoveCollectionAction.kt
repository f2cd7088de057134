/*
 * Removes one collection by id from collectionDatabase, without reporting progress or sending any
 * handler message.
 */
package com.manage

class RemoveCollectionAction(
    private val collectionId: Int
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        DatabaseManager.collectionDatabase.RemoveCollection(collectionId)
    }
}
