/*
 * Reacts to the database manager's empty-word-database reply. If the database has words, the
 * player activity initializes. If it is empty, the handler requests a database update and, two
 * seconds later, has EmptyWordDatabaseRetryRunnable run the activity's check again.
 */
package com.talvelio.common

import android.os.Message
import com.exception.ELog
import com.manage.DatabaseManager
import com.talvelio.common.util.ZActivity

class EmptyWordDatabaseMessageHandler(val activity: PlayerActivity) : (Message?) -> Unit {
    override fun invoke(message: Message?) {
        if (message == null)
            return

        // Other message types are only logged and otherwise ignored.
        if (message.what != DatabaseManager.MessageType.EMPTY_WORD_DATABASE.ordinal) {
            ELog.Log("PlayerActivity EmptyWordDatabaseHandler database manager return another message type: ${message.what}")
            return
        }

        // Once the activity is finishing, neither its state nor its handler is touched.
        if (activity.isFinishing)
            return

        // For this message type, obj must be a Boolean, or the cast throws; true means the
        // database has words.
        activity.wordDatabaseIsNotEmpty = message.obj as Boolean
        if (activity.wordDatabaseIsNotEmpty) {
            activity.Initialize()

        } else {
            ELog.Log("word database is empty - request to load before visualization")
            DatabaseManager.UpdateWordDatabase(ZActivity.Companion.WeakReferenceHandler(ZActivity.BackgroundHandler))
            // The delay is 2000 ms, which gives the update request time before the recheck.
            activity.handler.postDelayed(EmptyWordDatabaseRetryRunnable(this), 2000)
        }
    }

}
