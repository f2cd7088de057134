package com.manage

import android.os.Handler
import android.os.Looper
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.NullCipher

/**
 * Lesson texts, media and dictionaries kept under relative names (e.g. DIR_CONTENTS/text12.bin) on
 * the roots of FileManager.getStorageDirectories: root 0 is the device storage, root 1 the SD card.
 * Downloads are keyed by their URL.
 */
object ResourceManager {
    const val DIR_CONTENTS = "contents"
    const val DIR_DICTIONARY = "dictionary"

    /** The ordinal is the storage root index. */
    enum class Storage { EXTERNAL, SD }

    /**
     * Thrown by Root when a storage index has no writable directory, for example index 1 with no
     * SD card.
     */
    class SDCardException(message: String) : Exception(message)

    /**
     * One running download. callbacks gathers every caller of the same URL. The volatile fields
     * are written by the download thread and read from others.
     */
    private class Download(onFinish: ((String, String?) -> Unit)?) {
        val callbacks = ArrayList<(String, String?) -> Unit>().apply { if (onFinish != null) add(onFinish) }
        @Volatile var progress = 0
        @Volatile var cancelled = false
    }

    /**
     * Keyed by URL; every read and write happens under synchronized(downloads).
     */
    private val downloads = HashMap<String, Download>()
    /**
     * At most three downloads run at once; daemon threads do not keep the process alive.
     */
    private val executor = Executors.newFixedThreadPool(3) { Thread(it, "download").apply { isDaemon = true } }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun Roots(): List<File> = FileManager.getStorageDirectories(ZApplication.appContext).map { File(it) }

    /** The root of a storage index; a missing or unwritable root (an absent SD card) throws. */
    private fun Root(storage: Int): File {
        val root = Roots().getOrNull(storage)
        if (root == null || !root.isDirectory || !root.canWrite())
            throw SDCardException("storage $storage is not available")
        return root
    }

    /**
     * The first root holding the file wins, device storage before SD card; an empty string when no
     * root has it.
     */
    fun GetResourcePath(name: String): String = Roots().map { File(it, name) }.firstOrNull { it.isFile }?.absolutePath ?: ""

    /** One bit per storage root that holds the resource; 0 when it is absent. */
    fun GeneralResourceAvailable(name: String): Int {
        var bits = 0
        // Example: a file on both roots gives 0b11 = 3, and a file only on the SD card gives 2.
        Roots().forEachIndexed { i, root -> if (File(root, name).isFile) bits = bits or (1 shl i) }
        return bits
    }

    /** Availability of a lesson's media of content contentInd and of its text, by PartData.INDEX_MEDIA / INDEX_TEXT. */
    fun ResourceAvailable(part: PartData.PartLesson, contentInd: Int): IntArray {
        val res = IntArray(2)
        (part.children?.getOrNull(contentInd) as? PartData.PartContent)?.let {
            res[PartData.INDEX_MEDIA] = GeneralResourceAvailable(it.GetResourceName(part.id))
        }
        res[PartData.INDEX_TEXT] = GeneralResourceAvailable(part.GetResourceName())
        return res
    }

    /**
     * Downloads url to name on storage off the main thread; onFinish gets the local path, or null on
     * failure or cancel, on the main thread. A second call for a running URL only adds its callback.
     */
    fun StartDownload(url: String, name: String, storage: Storage = Storage.EXTERNAL,
                      onFinish: ((url: String, localPath: String?) -> Unit)? = null) {
        // Root throws before anything is registered, so an unavailable storage reaches the caller
        // and no callback runs.
        val file = File(Root(storage.ordinal), name)
        synchronized(downloads) {
            val running = downloads[url]
            if (running != null) {
                if (onFinish != null) running.callbacks.add(onFinish)
                return
            }
            val download = Download(onFinish)
            downloads[url] = download
            // Registered and started under the lock, so a concurrent call for the same URL finds
            // it and only adds its callback.
            executor.execute { Run(url, file, download) }
        }
    }

    private fun Run(url: String, file: File, download: Download) {
        var localPath: String? = null
        var tmp: File? = null
        try {
            // A cancel before the thread starts skips the network entirely; the callbacks still
            // get null.
            if (!download.cancelled) {
                file.parentFile?.mkdirs()
                // Data goes to a temp file in the target directory, so the real name appears only
                // once complete, through the rename.
                tmp = File.createTempFile(file.name, ".tmp", file.parentFile)
                val con = URL(url).openConnection() as HttpURLConnection
                con.connectTimeout = 15000
                con.readTimeout = 30000
                try {
                    if (con.responseCode != HttpURLConnection.HTTP_OK)
                        throw IOException("HTTP ${con.responseCode} for $url")
                    val total = con.contentLengthLong
                    con.inputStream.use { ins ->
                        tmp.outputStream().use { out ->
                            val buffer = ByteArray(16384)
                            var done = 0L
                            while (!download.cancelled) {
                                val n = ins.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                done += n
                                // Only when the server sends a length. Example: 4096 of 16384
                                // bytes gives 25. Without a length, progress stays 0.
                                if (total > 0) download.progress = (done * 100 / total).toInt()
                            }
                        }
                    }
                } finally {
                    con.disconnect()
                }
                // A cancel during the read leaves the temp file unrenamed; it is deleted below.
                if (!download.cancelled && tmp.renameTo(file)) localPath = file.absolutePath
            }
        } catch (e: Exception) {
            ELog.Log("***Resource manager download error $url:***\n" + EelException.GetErrorInfo(e))
        }
        if (localPath == null) tmp?.delete()
        val callbacks = synchronized(downloads) {
            // The two-argument remove drops only this entry, so a newer download of the same URL,
            // started after a cancel, stays registered.
            downloads.remove(url, download)
            // Copied under the lock, since StartDownload may still be adding callbacks.
            ArrayList(download.callbacks)
        }
        // The entry is already gone when the callbacks run on the main thread, so a callback can
        // start the same URL again.
        mainHandler.post { callbacks.forEach { it(url, localPath) } }
    }

    /** Stops the download of url, if any; its callbacks get null. */
    fun CancelDownload(url: String) {
        // Removed first, so a later StartDownload starts afresh instead of joining the cancelled
        // one.
        synchronized(downloads) { downloads.remove(url) }?.cancelled = true
    }

    /** Percentage of the running download of url, -1 when none runs. */
    fun GetDownloadProgress(url: String): Int = synchronized(downloads) { downloads[url]?.progress } ?: -1

    /**
     * Deletes the name on every root, so copies on both storages are removed.
     */
    private fun Delete(name: String) = Roots().forEach { File(it, name).delete() }

    fun DeleteTextResource(part: PartData.PartLesson) = Delete(part.GetResourceName())

    fun DeleteMediaResource(part: PartData.PartLesson, contentInd: Int) {
        (part.children?.getOrNull(contentInd) as? PartData.PartContent)?.let { Delete(it.GetResourceName(part.id)) }
    }

    /** The lesson's text and all its media. */
    fun DeleteResource(lesson: PartData.PartLesson) {
        DeleteTextResource(lesson)
        lesson.children?.forEach { if (it is PartData.PartContent) Delete(it.GetResourceName(lesson.id)) }
    }

    /** Moves the resource to storage root index storage (0 device, 1 SD card). */
    fun MoveResourceToStorage(name: String, storage: Int) {
        val target = File(Root(storage), name)
        // A copy already at the target is excluded; if the file exists only there, or nowhere,
        // nothing happens.
        val source = Roots().map { File(it, name) }.firstOrNull { it.isFile && it != target } ?: return
        target.parentFile!!.mkdirs()
        // Checks space before copying. The copy goes to a temp file that is then renamed, so a
        // failed copy leaves no partial target.
        if (target.parentFile!!.usableSpace < source.length())
            throw FileNotFoundException("no space left for $name on ${target.parent}")
        val tmp = File.createTempFile(target.name, ".tmp", target.parentFile)
        try {
            source.copyTo(tmp, true)
            if (!tmp.renameTo(target)) throw IOException("rename to $target failed")
        } catch (e: IOException) {
            tmp.delete()
            throw e
        }
        // The source is deleted only after the rename has succeeded.
        source.delete()
    }

    // No key or scheme exists in the tree: lesson texts, collections and the shared settings
    // strings pass through unchanged.
    fun GetDecryptionCipher(): Cipher = NullCipher()

    fun GetDecryptionStream(ins: InputStream): InputStream = ins

    fun GetDecryptedString(str: String): String = str

    fun GetEncryptedString(str: String): String = str
}
