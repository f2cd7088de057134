/*
 * Builds a background job on the download pool that sends the ids in toCheck to the collection
 * endpoint as a JSON POST. The reply goes to CollectionChecksumsResponse together with the full
 * map and the handler.
 */
package com.manage

import android.os.Handler
import com.talvelio.common.util.NetworkIO
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

internal class CheckCollectionChecksumsAction(private val handler: Handler) :
    Function1<Map<Int, String>, Future<*>?> {
    override fun invoke(toCheck: Map<Int, String>): Future<*>? {
        return DatabaseManager.submit(
            "checking collection's checksum", -1, false, false, DatabaseManager.Pool.LPR_DOWNLOAD
        ) { _ ->
            val params = JSONObject()
            val ids = JSONArray()
            // Only the keys are sent. The checksum values stay in toCheck, which is handed on to
            // the response callback.
            for (id in toCheck.keys) ids.put(id.toInt())
            params.put("ids", ids)
            NetworkIO(
                "get collection checksum", "collection.php", "POST", NetworkIO.RETURN_BYTE_ARRAY,
                json = params,
                onFinish = CollectionChecksumsResponse(toCheck, handler)
            ).Start()
        }
    }
}
