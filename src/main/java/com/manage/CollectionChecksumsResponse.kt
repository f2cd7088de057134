/*
 * Callback that parses the response bytes as a JSON object of collection ids and checksums. It
 * posts a CollectionChecksumRunnable on the handler for each id whose checksum differs from the
 * local map, and then clears DatabaseManager.updateCollectionRunning.
 */
package com.manage

import android.os.Handler
import com.exception.ELog
import com.exception.EelException
import org.json.JSONObject

class CollectionChecksumsResponse(
    private val checksums: Map<Int, String>,
    private val h: Handler
) : (Boolean, ByteArray) -> Unit {
    override fun invoke(succeed: Boolean, rst: ByteArray) {

        if (succeed)
            try {
                val js = JSONObject(String(rst))
                // download again every collection whose checksum changed
                js.keys().forEach { key ->
                    val collectionId = key.toInt()
                    val checksum = js.getString(key)
                    // An id missing from the local map gives null, which never equals a string, so
                    // new collections are posted as well.
                    if (checksum != checksums[collectionId])
                        h.post(CollectionChecksumRunnable(collectionId))
                }
            } catch (e: Exception) {
                ELog.Log("*** parsing collection checksums failed ***")
                ELog.Log(String(rst))
                ELog.Log(EelException.GetErrorInfo(e))
            }

        // Reached after success, failure and a caught parse error alike.
        DatabaseManager.updateCollectionRunning = false
    }
}
