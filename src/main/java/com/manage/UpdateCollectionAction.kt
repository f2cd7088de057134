/*
 * Reads the stored collection checksums. If there are any, it posts checkCollectionChecksums with
 * them on the handler and returns the result of post. Otherwise it clears updateCollectionRunning
 * itself and returns Unit, so an empty map starts no check.
 */
package com.manage

import android.os.Handler

class UpdateCollectionAction(
    val h: Handler,
    private val checkCollectionChecksums: (checksums: Map<Int, String>) -> Any?
) : (((Int, Int, String?, Boolean?) -> Unit)) -> Any {
    override fun invoke(progress: ((Int, Int, String?, Boolean?) -> Unit)): Any {
        val checksums = DatabaseManager.collectionDatabase.GetChecksums()
        return if (checksums.isNotEmpty()) {
            h.post {
                checkCollectionChecksums.invoke(checksums)
            }
        } else {
            DatabaseManager.updateCollectionRunning = false
            Unit
        }
    }
}
