/*
 * Adds a word to the Leitner database, then posts an ADD_LEITNER message carrying its id to the
 * handler.
 */
package com.manage

import android.os.Handler

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class AddLeitnerAction(private val wordId: Int, private val addr: String, private val sentence: String, private val handler: Handler) : (ProgressCallback) -> Unit {

    override fun invoke(progress: ProgressCallback) {
        // Truncating to midnight in Tehran gives every addition on the same local day one
        // timestamp.
        val time = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
        DatabaseManager.leitnerDatabase.AddLeitner(wordId, time.millis, addr, sentence)
        DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.ADD_LEITNER, wordId)
    }

}
