/*
 * Refreshes the word database through a chain of callbacks. It asks the server for the current
 * version and compares it with the local one. If an update is due, it downloads the new database
 * to a temp file, opens it read-only and checks its version. It then queues a second job, from the
 * UI thread, that copies it into the local database. Progress reads 20 after the version reply,
 * runs from 20 to 80 while downloading, and the second job reports its own 0 to 100. Each failure
 * branch and the finished copy clear DatabaseManager.UpdateWordDatabaseRunning.
 */
package com.manage

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import com.database.WordDatabase
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import java.io.File
import org.json.JSONObject

internal class UpdateWordDatabaseAction(
    private val handler: Handler,
    private val uiHandler: Handler
) : (ProgressCallback) -> Unit {
    override fun invoke(onProgress: ProgressCallback) {
        // The version query is a GET with request=version. Its reply is read as JSON with an
        // integer version field.
        val params: MutableMap<String, Any> = HashMap()
        params["request"] = "version"
        NetworkIO(
            "get wdb version", "database.php", "GET", NetworkIO.RETURN_BYTE_ARRAY,
            getParameters = params,
            onFinish = { success: Boolean, reply: ByteArray ->
                try {
                    if (success) {
                        // Reports 20 of 100 once a version reply has arrived.
                        onProgress(20, 100, null, true)
                        val response =
                            JSONObject(String(reply))
                        // getInt throws if the field is missing or not a number. The catch below
                        // then logs the raw reply and clears the running flag.
                        val fileVersion = response.getInt("version")

                        // WDB_UPDATE means the server copy is newer, WDB_UPGRADE means the local
                        // schema must be upgraded first; anything else needs no download.
                        when (DatabaseManager.UpdateWordDatabaseRequired(fileVersion)) {
                            // a newer database is available on the server
                            DatabaseManager.WDB_UPDATE -> {
                                // The download goes to a separate file named new_ plus the
                                // database name in the app files directory, not over the live
                                // database file.
                                val tempPath =
                                    File(
                                        ZApplication.appContext.filesDir,
                                        "new_" + WordDatabase.GetDBName()
                                    ).absolutePath
                                // Download progress is mapped onto 20 to 80. For example, 50 done
                                // of 100 gives 20 + 60*50/100 = 50. On success, content carries
                                // the downloaded file's path as bytes, which openDatabase reads
                                // below.
                                NetworkIO(
                                    "download word database",
                                    "database.php",
                                    "GET",
                                    NetworkIO.RETURN_FILE,
                                    outputFilePath = tempPath,
                                    onProgress = { done: Int, total: Int, msg: String? ->
                                        onProgress.invoke(
                                            20 + 60 * done / total, 100, null, null
                                        )
                                    },
                                    onFinish = downloaded@{ success2: Boolean, content: ByteArray ->
                                        if (!success2) {
                                            // On failure, content is logged as text and the caller
                                            // sees the localized failed message at 80 of 100.
                                            ELog.Log("*** download word database failed ***")
                                            ELog.Log(String(content))
                                            onProgress(
                                                80, 100, ZApplication.appLocaleContext.resources
                                                    .getString(R.string.failed), null
                                            )
                                            DatabaseManager.UpdateWordDatabaseRunning = false
                                            return@downloaded
                                        }

                                        // NO_LOCALIZED_COLLATORS opens the file without setting up
                                        // locale collators.
                                        val database = SQLiteDatabase.openDatabase(
                                            String(
                                                content
                                            ), null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                                        )

                                        // check new word database version should match request version from server
                                        val haveMatchVersion = database.version == fileVersion

                                        // A mismatch ends the job as failed, before the update.
                                        if (!haveMatchVersion) {
                                            ELog.Log("*** WDB download and request version mismatch ***")
                                            onProgress(
                                                80, 100, ZApplication.appLocaleContext.resources
                                                    .getString(R.string.failed), null
                                            )
                                            // Closed here because no later step takes over this
                                            // handle on the mismatch path.
                                            database.close()
                                            DatabaseManager.UpdateWordDatabaseRunning = false
                                            return@downloaded
                                        }

                                        // The copy is queued from the UI thread, after the words
                                        // are cached, as a new job with its own progress. The open
                                        // database is handed to that job, which closes it.
                                        uiHandler.post {
                                            DatabaseManager.CacheWordsIfDidnt()
                                            DatabaseManager.submit(
                                                "updating word db",
                                                R.string.updateWordDatabase, true, true
                                            ) { progress: ProgressCallback ->
                                                val version = database.version

                                                // Progress from UpdateDatabase is scaled to percent.
                                                // For example, 300 of 1200 becomes 25 of 100.
                                                DatabaseManager.wordDatabase.UpdateDatabase(database)
                                                { _progress, _total, _msg ->
                                                    progress.invoke(
                                                        _progress * 100 / _total, 100, null, null
                                                    )
                                                }
                                                database.close()
                                                // The flag is cleared only after the copy and close,
                                                // so the refresh counts as running through the whole
                                                // second job.
                                                DatabaseManager.UpdateWordDatabaseRunning = false
                                            }
                                        }
                                    }
                                ).Start()
                            }

                            // the local database has to be upgraded before it can be updated
                            DatabaseManager.WDB_UPGRADE -> {
                                // No download starts in this case. The versions are logged and the
                                // handler gets WORD_DB_UPGRADE with no payload.
                                ELog.Log("Word database need to be upgraded first  local ver: " + DatabaseManager.wordDatabase
                                    .GetVersion() + "  server ver:" + fileVersion)
                                DatabaseManager.SendMessage(
                                    handler, DatabaseManager.MessageType.WORD_DB_UPGRADE, null
                                )
                                DatabaseManager.UpdateWordDatabaseRunning = false
                            }

                            else -> DatabaseManager.UpdateWordDatabaseRunning = false
                        }
                    } else {
                        // The version request failed, so the reply bytes are logged as text.
                        ELog.Log("*** get word database version failed ***")
                        ELog.Log(String(reply))
                        DatabaseManager.UpdateWordDatabaseRunning = false
                    }
                } catch (e: Exception) {
                    // Catches JSON errors and anything thrown while choosing a branch, so the
                    // running flag is still cleared.
                    ELog.Log("*** get word database version error ***")
                    ELog.Log(String(reply))
                    ELog.Log(EelException.GetErrorInfo(e))
                    DatabaseManager.UpdateWordDatabaseRunning = false
                }
            }
        ).Start()
    }
}
