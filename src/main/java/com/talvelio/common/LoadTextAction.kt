/*
 * Reads the lesson's encrypted resource file, decrypts it into the activity's lessonTextStr and
 * hands it to the lesson view. Success or failure is then reported on the UI thread through
 * TextLoadedRunnable or TextLoadingErrorRunnable.
 */
package com.talvelio.common

import com.exception.ELog
import com.manage.ResourceManager
import java.io.File
import java.io.FileInputStream
import javax.crypto.CipherInputStream

class LoadTextAction(val activity: PlayerActivity, private val version: Int, private val wigitPath: String): ()->Unit {
    override fun invoke() {
        // A placeholder, so the error log below has text to print when the failure comes before
        // the read.
        activity.lessonTextStr = "empty lesson"

        var istream: CipherInputStream? = null
        try {

            val cipher = ResourceManager.GetDecryptionCipher()
            val path = ResourceManager.GetResourcePath(activity.part!!.GetResourceName())
            val fileInputStream = FileInputStream(File(path))
            istream = CipherInputStream(fileInputStream, cipher)
            // use closes the cipher stream, and with it the file stream, once the bytes are read,
            // even if the read throws.
            istream.use {
                val readBytes = it.readBytes()
                activity.lessonTextStr = String(readBytes)
            }

            // SetData returns a set of load-status flags; these are passed unchanged to
            // OnTextLoadingFinish.
            val stat = activity.lessonText.SetData(activity.lessonTextStr!!, version, activity.isAudioLesson, wigitPath)

            activity.runOnUiThread(TextLoadedRunnable(this, stat))
        } catch (e: Exception) {
            ELog.Log("Lesson text:\n${activity.lessonTextStr!!}")

            try {
                // istream is still null when the failure came before it was created; the !! then
                // throws, and the empty catch swallows that.
                istream!!.close()
            } catch (ignore: Exception) {
            }

            activity.runOnUiThread(TextLoadingErrorRunnable(this, e))
        }

    }

}
