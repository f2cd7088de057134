/*
 * Posts EMPTY_WORD_DATABASE to the handler with true when the word database is not empty.
 */
package com.manage

import android.os.Handler

class CheckEmptyWordDatabaseAction(private val handler: Handler) : (ProgressCallback) -> Unit {

    override fun invoke(onProgress: ProgressCallback) {
        DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.EMPTY_WORD_DATABASE, !DatabaseManager.wordDatabase.IsEmpty())
    }

}
