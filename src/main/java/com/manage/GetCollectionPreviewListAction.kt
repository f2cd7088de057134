/*
 * Delivers collection previews and layouts, parsed by the injected parsPreviewFile, to the handler
 * as MAIN_PAGE_PREVIEW_LIST messages. With no queryParam, the cached collectionListFile is sent
 * first, then collection.php is requested and the cache is overwritten by a response that parses.
 * A query result never reads or writes the cache. The cache read and the result callback both lock
 * collectionListFile, so one cannot read the file while the other writes it. An error goes out as
 * obj null with an Errors ordinal in arg1.
 */
package com.manage

import android.os.Handler
import android.util.Pair
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.Companion.collectionListFile
import com.manage.DatabaseManager.Errors
import com.manage.DatabaseManager.MessageType
import com.talvelio.common.util.NetworkIO

/**
 * parsPreviewFile must throw on text it cannot parse; both call sites treat any exception as a bad
 * cache or a bad response.
 */
class GetCollectionPreviewListAction(private val handler: Handler, private val parsPreviewFile: (String) -> Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>>, private val queryParam: String? = null) : (() -> Unit) {
    override fun invoke() {
        // Send the cached list first, then refresh it from the server
        synchronized(collectionListFile) {
            if (queryParam == null && collectionListFile.exists()) {
                try {
                    val previewList = parsPreviewFile(collectionListFile.bufferedReader().use { it.readText() })
                    SendMessage(handler, MessageType.MAIN_PAGE_PREVIEW_LIST, obj = previewList)
                } catch (e: Exception) {
                    ELog.Log("*** using cached collection list error ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                    // Removing a corrupt cache also means a later failed download counts as "no
                    // cached list" and reports an error.
                    collectionListFile.delete()
                }
            }
        }
        val onGetPreviewResult = { success: Boolean, rs: ByteArray ->
            synchronized(collectionListFile) {
                var previewGot = false
                if (success) {
                    try {
                        SendMessage(handler, MessageType.MAIN_PAGE_PREVIEW_LIST, obj = parsPreviewFile(String(rs)))
                        // The cache is written only after parsing succeeded, so it holds text that
                        // has parsed at least once.
                        if (queryParam == null) collectionListFile.bufferedWriter().use { it.write(String(rs)) }
                        previewGot = true
                    } catch (e: Exception) {
                        ELog.Log("*** error on parsing collection preview ***")
                        ELog.Log(EelException.GetErrorInfo(e))
                        // The error is sent only when the caller has nothing else to show. For
                        // example, with queryParam null and a cache file present, a bad response
                        // sends nothing, because the cached list was already delivered.
                        if (queryParam != null || !collectionListFile.exists())
                            SendMessage(handler, MessageType.MAIN_PAGE_PREVIEW_LIST, obj = null, arg1 = Errors.SERVER_BAD_RESPONSE.ordinal)
                        previewGot = false
                    }
                }
                if (!previewGot) {
                    ELog.Log("*** download collection list failed ***")
                    // The raw body is logged both for a failed transfer and for a response that
                    // did not parse.
                    ELog.Log(String(rs))
                    // a bad response was reported above; only a failed transfer is a connection error
                    if (!success && (queryParam != null || !collectionListFile.exists()))
                        SendMessage(handler, MessageType.MAIN_PAGE_PREVIEW_LIST, obj = null, arg1 = Errors.SERVER_CONNECTION.ordinal)
                }
            }
        }
        // Unlike the single collection request, this one is sent with no id parameter; a group asks with its query.
        val networkWorker = NetworkIO("get collection list", "collection.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, null, 1, 5000, false, queryParam?.let { mapOf("query" to it) }, null, null, null, null, null, null, null, onGetPreviewResult)
        networkWorker.Start()
    }
}
