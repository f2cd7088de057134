/*
 * Fetches the given part ids through partDatabase.GetParts and forwards each delivered part, with
 * its index and total, to the handler via SendPartMessage; it never reports progress.
 */
package com.manage

import android.os.Handler

class GetPartsAction(
    private val ids: IntArray,
    private val handler: Handler
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        DatabaseManager.partDatabase.GetParts(ids) { i, data, index, total ->
            DatabaseManager.SendPartMessage(handler, i, data, index, total)
        }
    }
}
