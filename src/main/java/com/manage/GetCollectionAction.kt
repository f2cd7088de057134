/*
 * Loads collection id from the cached file "c<id>" in the app's files directory and sends it to
 * the handler as a COLLECTION message. If the file is missing or fails to parse, it posts
 * DownloadAndCacheCollection(id, handler) to the poster handler instead. A parse failure is
 * logged, reported to Crashlytics and the file is deleted. onProgress is never called.
 */
package com.manage

import android.os.Handler
import com.crashlytics.android.Crashlytics
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager.Companion.DownloadAndCacheCollection
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.MessageType
import com.talvelio.common.util.ZApplication
import java.io.File
import java.io.FileInputStream

class GetCollectionAction(private val id: Int, private val handler: Handler, private val poster: Handler) : ((progress: Int, progressMax: Int, msg: String, visible: Boolean) -> Unit) -> Unit {
    override fun invoke(onProgress: ((progress: Int, progressMax: Int, msg: String, visible: Boolean) -> Unit)) {
        var hasCollection = false
        val file = File(ZApplication.appContext.filesDir, "c$id")
        if (file.exists()) {
            try {
                // use closes the stream even when LoadCollection throws, so the delete in the
                // catch is not blocked by an open stream.
                val collection = FileInputStream(file).use { inputStream -> PartData.LoadCollection(inputStream.readBytes()) }
                SendMessage(handler, MessageType.COLLECTION, obj = collection)
                hasCollection = true
            } catch (e: Exception) {
                ELog.Log("*** parsing collection file error ***")
                ELog.Log(EelException.GetErrorInfo(e))
                Crashlytics.logException(e)
                // Deleting the unreadable file keeps later calls from parsing the same bad bytes
                // again.
                file.delete()
                hasCollection = false
            }
        }
        // No usable cached copy: fetch it from the server instead
        if (!hasCollection)
            // The download runs on the poster handler's thread, not on the thread that invoked
            // this action.
            poster.post(object : Runnable {
                override fun run() {
                    DownloadAndCacheCollection(id, handler)
                }
            })
    }
}
