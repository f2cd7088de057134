package com.manage

import android.os.Handler
import com.talvelio.common.util.NetworkIO

/**
 * Action that asks the server for one collection by its id; progress goes to onResult and the
 * result goes to DownloadCollectionResult, which is given this action.
 */
class DownloadAndCacheCollectionAction(val id: Int, val handler: Handler) : ((progress: Int, progressMax: Int, msg: String, success: Boolean) -> Unit) -> Unit {
    override fun invoke(onResult: ((progress: Int, progressMax: Int, msg: String, success: Boolean) -> Unit)) {
        val params = java.util.HashMap<String, String>().apply { put("id", id.toString()) }
        val networkWorker = NetworkIO("get collection", "collection.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, null, 0, 0, false, params, null, null, null, null, null, null, DownloadCollectionProgress(onResult), DownloadCollectionResult(this))
        networkWorker.Start()
    }
}
