/*
 * Handles the result of a collection download. On success it submits a file-pool task that writes
 * the bytes to file "c<id>" and then submits a checksum update, while it also parses the bytes,
 * inserts the collection and posts it to the handler. A parse or insert failure, or a failed
 * download, posts a null COLLECTION with an error ordinal, and every post is skipped when handler
 * is null.
 */
package com.manage

import android.os.Handler

import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication

import java.io.File

class CollectionDownloadCallback(private val id: Int, private val handler: Handler?) : (Boolean, ByteArray) -> Unit
{

    override fun invoke(success: Boolean, rs: ByteArray) {
        if(success)
        {
            try
            {
                DatabaseManager.submit("caching collection", -1, false, false, DatabaseManager.Pool.FILE) {
                    val file = File(ZApplication.appContext.filesDir, "c$id")
                    file.outputStream().use { it.write(rs) }
                    // The checksum is computed from the downloaded bytes, not read back from the
                    // written file.
                    val chsum = FileManager.calculateMD5(rs)!!
                    DatabaseManager.submit("update collection checksum", -1, false, true) {
                        DatabaseManager.collectionDatabase.UpdateChecksum(id, chsum)
                    }
                }
                val collection = PartData.LoadCollection(rs)
                DatabaseManager.AddCollectionToDb(collection, true)
                handler?.let { DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION, collection) }
            }
            catch(e: Exception)
            {
                ELog.Log("*** parsing collection failed ***")
                ELog.Log(String(rs))
                ELog.Log(EelException.GetErrorInfo(e))
                // SERVER_BAD_RESPONSE marks bytes that arrived but failed to parse or store, while
                // SERVER_CONNECTION below marks a failed download.
                handler?.let { DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION, null, DatabaseManager.Errors.SERVER_BAD_RESPONSE.ordinal) }
            }
        }
        else
        {
            ELog.Log("*** download collection failed ***")
            ELog.Log(String(rs))
            handler?.let { DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION, null, DatabaseManager.Errors.SERVER_CONNECTION.ordinal) }
        }
    }
}
