/*
 * Handles a thread's uncaught exceptions by logging a short error name and a full report through
 * ELog and recording a flag in the app preferences. It then either restarts the launcher activity
 * and exits, or hands the exception to the handler it wraps. GetErrorInfo builds the report text
 * and is also used by ELog when its log file cannot be created.
 */
package com.exception

import android.content.Intent
import android.os.Build

import com.manage.SettingsManager
import com.talvelio.common.util.ZApplication

import java.io.PrintWriter
import java.io.StringWriter

/**
 * The handler passed in is used only when no launcher class is set.
 */
class EelException(val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler) : Thread.UncaughtExceptionHandler {
    internal class HttpException : Exception()

    override fun uncaughtException(t: Thread, e: Throwable) {
        var causedBy: String
        try {
            val stackTrace = StringWriter()
            e.printStackTrace(PrintWriter(stackTrace))
            val st = stackTrace.toString()
            // Example: a first trace line "java.lang.IllegalStateException: boom" is cut at the
            // colon to "java.lang.IllegalStateException", then after the last dot to
            // "IllegalStateException", giving "Error: IllegalStateException".
            var firstLine = st.split("\n".toRegex(), 2)[0]
            firstLine = firstLine.trim { it <= ' ' }.split((":").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            firstLine = firstLine.substring(firstLine.lastIndexOf('.') + 1)
            causedBy = "Error: $firstLine"
        } catch (ee: Exception) {
            // If the trace text cannot be parsed, the header is logged without a name.
            causedBy = ""
        }

        ELog.Log("******* UNCAUGHT EXCEPTION: ********\n"
                + causedBy + "\n***********\n" + EelException.GetErrorInfo(e)
        )
        /**
         * commit writes the flag synchronously, so it is stored before the process may end below.
         */
        SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", true).commit()
        ELog.Log("KILLING THE PROCESS")

        try {
            // Only when a launcher class is set is the activity restarted in a cleared task and
            // the process exited with code 2; otherwise the default handler passed in takes the
            // exception.
            val cl = luncherClass
            if (cl != null) {
                val i = Intent(ZApplication.appContext, cl)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ZApplication.appContext.startActivity(i)
                System.exit(2)
            } else
                defaultUncaughtExceptionHandler.uncaughtException(t, e)
        } catch (ee: Exception) {
            // A failure while restarting or delegating is only logged, not rethrown.
            ELog.Log(EelException.GetErrorInfo(ee))
        }

    }

    companion object {
        private val LINE_SEPARATOR = "\n"
        /**
         * Null unless set elsewhere, in which case crashes go to the wrapped handler.
         */
        var luncherClass: Class<*>? = null


        /**
         * Joins the throwable's message and stack trace, the message and trace of its direct cause
         * if there is one, and device and firmware fields from Build into one report; a null
         * message is appended as the text "null".
         */
        fun GetErrorInfo(e: Throwable): String {
            val stackTrace = StringWriter()
            e.printStackTrace(PrintWriter(stackTrace))
            val errorReport = StringBuilder()
            errorReport.append("************ CAUSE OF ERROR ************\n\n")
            errorReport.append(e.message)
            errorReport.append("\n")
            errorReport.append(stackTrace.toString())

            val cause = e.cause
            if (cause != null) {
                errorReport.append("************ CHAINED CAUSE ************\n\n")
                val causeStackTrace = StringWriter()
                cause.printStackTrace(PrintWriter(causeStackTrace))
                errorReport.append(cause.message)
                errorReport.append(causeStackTrace.toString())
            }

            errorReport.append("\n************ DEVICE INFORMATION ***********\n")
            errorReport.append("Brand: ")
            errorReport.append(Build.BRAND)
            errorReport.append(LINE_SEPARATOR)
            errorReport.append("Device: ")
            errorReport.append(Build.DEVICE)
            errorReport.append(LINE_SEPARATOR)
            errorReport.append("Model: ")
            errorReport.append(Build.MODEL)
            errorReport.append(LINE_SEPARATOR)
            errorReport.append("Id: ")
            errorReport.append(Build.ID)
            errorReport.append(LINE_SEPARATOR)
            errorReport.append("Product: ")
            errorReport.append(Build.PRODUCT)
            errorReport.append(LINE_SEPARATOR)
            errorReport.append("\n************ FIRMWARE ************\n")
            errorReport.append("SDK: ")
            errorReport.append(Build.VERSION.SDK_INT)
            errorReport.append(LINE_SEPARATOR)
            errorReport.append("Release: ")
            errorReport.append(Build.VERSION.RELEASE)
            errorReport.append(LINE_SEPARATOR)
            errorReport.append("Incremental: ")
            errorReport.append(Build.VERSION.INCREMENTAL)
            errorReport.append(LINE_SEPARATOR)

            return errorReport.toString()
        }
    }

}
