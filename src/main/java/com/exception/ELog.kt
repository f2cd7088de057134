/*
 * Keeps one text log file in the parent of the app's files directory, timestamping each message,
 * writing it there when the file is open and always passing it to Crashlytics. Open sets up the
 * writer and, when not appending, first keeps the previous run's log as logfileOld.log.
 * GetCurrentText closes the writer, reads the file and reopens it in append mode, so later
 * messages keep adding to the same file. The writer is shared state, so Log and GetCurrentText are
 * synchronized against each other.
 */
package com.exception

import android.content.Context
import android.util.Log

import com.crashlytics.android.Crashlytics
import com.talvelio.common.util.ZApplication

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ELog {
    private var logFile: FileWriter? = null
    private lateinit var log: File
    private val old = "logfileOld.log"
    private const val maxChar = 1000

    fun GetFile(): File {
        val filesDir = ZApplication.appContext.filesDir
        val parent = filesDir.parent
        return File(parent, "logfile.log")
    }

    fun GetFileOld(): File {
        val filesDir = ZApplication.appContext.filesDir
        val parent = filesDir.parent
        return File(parent, old)
    }

    @JvmOverloads
    fun Open(context: Context? = null) {
        if (context == null)
            Open(false, ZApplication.appContext)
        else
            Open(false, context)
    }

    fun Open(append: Boolean, context: Context?) {
        // A second call while a writer is open does nothing; if opening failed, the writer stays
        // null and a later call tries again.
        if (logFile != null) return
        val filesDir = context!!.filesDir
        val parent = filesDir.parent
        log = File(parent, "logfile.log")
        try {
            if (log.exists() && !append)
                // Overwrites any earlier old log, so only one previous run is kept.
                log.copyTo(File(parent, old), true)
            log.createNewFile()
            logFile = FileWriter(log.absoluteFile, append)
        } catch (e: IOException) {
            Log.e("eel", "error in creating log file: " + log.absolutePath)
            Log.e("eel", EelException.GetErrorInfo(e))
        }

    }

    private fun Close() {
        try {
            if (logFile != null)
                logFile!!.close()
        } catch (ignore: IOException) {
        }

        logFile = null
    }

    @Throws(IOException::class)
    private fun ReadFile(file: File): String {
        var s: String
        if (file.exists()) {
            s = file.bufferedReader().use { it.readText() }
        } else
            s = "file not exist\n"
        return s
    }

    @Synchronized
    fun Log(str: String?) {
        var str = str
        if (str == null)
            str = "null input to Log"

        // Example: a message "start" logged at 10:05:30 on 2 March is written as "yyyy-MM-dd
        // 10:05:30  start" with that date filled in and two spaces before the text.
        val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss  ", Locale.ENGLISH).format(Date())
        str = timeStamp + str

        // Without an open writer the message reaches only Crashlytics.
        if (logFile != null)
            try {
                logFile!!.write(str + "\n")
                logFile!!.flush()
            } catch (ignore: IOException) {
            }

        Crashlytics.log(str)
    }

    @Synchronized
    @Throws(IOException::class)
    fun GetCurrentText(): String {
        Close()
        val s = ReadFile(GetFile())
        // Reopening with append true keeps the text just read instead of truncating the file.
        Open(true, ZApplication.appContext)
        return s
    }

    @Throws(IOException::class)
    fun GetOldText(): Any {
        return ReadFile(GetFileOld())
    }

}
