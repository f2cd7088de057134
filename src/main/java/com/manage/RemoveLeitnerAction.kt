/*
 * Removes a word's Leitner entry and passes the store flag through. It sends a REMOVE_LEITNER
 * message with the word id only when a handler was given, so a null handler makes the removal
 * silent.
 */
package com.manage

import android.os.Handler

class RemoveLeitnerAction(
    private val wordId: Int,
    private val store: Boolean,
    private val handler: Handler?
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        DatabaseManager.leitnerDatabase.RemoveLeitner(wordId, store)
        handler?.let { handler ->
            DatabaseManager.SendMessage(
                handler,
                DatabaseManager.MessageType.REMOVE_LEITNER,
                wordId
            )
        }
    }
}
