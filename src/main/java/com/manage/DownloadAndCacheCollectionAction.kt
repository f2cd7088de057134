package com.manage

import android.os.Handler
import com.talvelio.common.util.NetworkIO

/**
 * Action that asks the server for one collection by its id; progress goes to onProgress and the
 * result goes to CollectionDownloadCallback with this action's id and handler.
 */
class DownloadAndCacheCollectionAction(val id: Int, val handler: Handler?) : (ProgressCallback) -> Unit {
    override fun invoke(onProgress: ProgressCallback) {
        val params = java.util.HashMap<String, String>().apply { put("id", id.toString()) }
        val networkWorker = NetworkIO("get collection", "collection.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = params, onProgress = DownloadProgressForwarder(onProgress), onFinish = CollectionDownloadCallback(id, handler))
        networkWorker.Start()
    }
}
