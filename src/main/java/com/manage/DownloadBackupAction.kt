package com.manage

import android.os.Handler
import com.manage.DatabaseManager.Companion.RestoreBackup
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.Companion.submit
import com.manage.DatabaseManager.MessageType
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import java.io.File

class DownloadBackupAction(private val handler: Handler) : (ProgressCallback) -> Unit {
    override fun invoke(onProgress: ProgressCallback) {
        // Each progress step is reported twice: to the submitted task as visible, and to the
        // handler as a RESTORE_PROGRESS message.
        val progressCallback: (Int, Int, String?) -> Unit = { progress: Int, progressMax: Int, msg: String? ->
            onProgress(progress, progressMax, msg, true)
            SendMessage(handler, MessageType.RESTORE_PROGRESS, obj = "downloading", arg1 = progress, arg2 = progressMax)
        }
        // The downloaded bytes are decoded with the platform default charset before they are
        // restored.
        val resultCallback: (Boolean, ByteArray) -> Unit = { success: Boolean, rs: ByteArray ->
            if (success) {
                // The restore reports to the handler of this action, not to the submitted task's progress callback
                submit(name = "unpacking backup", stringResId = R.string.restore, visible = true, restrictedForNewerApp = true, function = { _: ProgressCallback ->
                    RestoreBackup(String(rs), handler)
                })
            } else
                SendMessage(handler, MessageType.RESTORE, obj = null)
        }
        // The download is written to backup.zip in the app's files directory, so each download
        // overwrites the previous one.
        val networkWorker = NetworkIO("backup download", "backup.php", "GET", NetworkIO.RETURN_FILE,
            File(ZApplication.appContext.filesDir, "backup.zip").absolutePath,
            onProgress = progressCallback, onFinish = resultCallback)
        networkWorker.Start()
    }
}
