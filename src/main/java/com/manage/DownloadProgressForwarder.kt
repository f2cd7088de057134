/*
 * Adapts a three-argument download progress callback to ProgressCallback, dropping the message
 * string.
 */
package com.manage

class DownloadProgressForwarder(private val onProgress: ProgressCallback) : (Int, Int, String?) -> Unit {

    override fun invoke(p1: Int, p2: Int, p3: String?) {
        onProgress(p1, p2, null, null)
    }

}
