/*
 * A job body that writes one Leitner record to the Leitner database, then tells the handler, if
 * one was given, with the word id.
 */
package com.manage

import android.os.Handler
import com.database.LeitnerData

internal class UpdateLeitnerAction(
    private val leitner: LeitnerData,
    private val handler: Handler?
) : (ProgressCallback) -> Unit {
    override fun invoke(onProgress: ProgressCallback) {
        DatabaseManager.leitnerDatabase.UpdateLeitner(leitner)
        if (handler != null) DatabaseManager.SendMessage(
            handler, DatabaseManager.MessageType.UPDATE_LEITNER, leitner.wordId
        )
    }
}
