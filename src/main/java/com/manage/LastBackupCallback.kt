/*
 * Forwards the backup response to the handler as a BACKUP_DATE message, with the bytes decoded as
 * a string and 1 or 0 for success.
 */
package com.manage

import android.os.Handler

class LastBackupCallback(
    private val handler: Handler
) : (Boolean, ByteArray) -> Unit {
    override fun invoke(succeed: Boolean, rst: ByteArray) {

        DatabaseManager.SendMessage(
            handler,
            DatabaseManager.MessageType.BACKUP_DATE,
            String(rst), if (succeed) 1 else 0
        )

    }
}
