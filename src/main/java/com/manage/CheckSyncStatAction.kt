/*
 * Queries each listed content provider's INFO row for JSON holding a title, version and update
 * index, and picks the version-2 provider whose index is highest and above the stored one. A
 * provider with any other version produces a mismatch message, and if its index is above the
 * running index the whole check stops with a force-close message. When a newer version-2 provider
 * is found, transactions are opened on all five databases, six tables are synced from that
 * provider, the transactions are ended and the new index is saved.
 */
package com.manage

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler

import com.crashlytics.android.Crashlytics
import com.exception.ELog
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication

import org.json.JSONObject

class CheckSyncStatAction(private val providerLists: ArrayList<String>, private val resolver: ContentResolver, private val handler: Handler) : (ProgressCallback) -> Unit
{

    override fun invoke(onProgress: ProgressCallback) {
        // Starts at the stored index, or 0 if none is stored, and rises as newer version-2
        // providers are found, so only a strictly higher index can win.
        var updateIndex = SettingsManager.appPreferences.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0)
        var newUpdateProvider = ""
        var JSONErrorOccurred = false
        for(authority in providerLists)
        {
            var info: SyncProviderInfo? = null
            val statPathUri = Uri.Builder().scheme("content").authority(authority).path(DatabaseManager.uriPathes[DatabaseManager.Companion.ProviderUris.INFO]).build()
            // The query result is asserted non-null, so a null cursor throws; use closes the
            // cursor, and only the first column of the first row is read.
            resolver.query(statPathUri, null, null, null, null)!!.use {
                if(it.moveToFirst())
                {
                    val json = it.getString(0)
                    try
                    {
                        val jObject = JSONObject(json)
                        val jTitle = jObject.getString("title")
                        val jVersion = jObject.getInt("version")
                        val jUpdateIndex = jObject.getLong("update_index")
                        info = SyncProviderInfo(jTitle, jVersion, jUpdateIndex)
                    }
                    catch(e: Exception)
                    {
                        ELog.Log("*** sync json parse failed ***")
                        ELog.Log(authority)
                        ELog.Log(json)
                        Crashlytics.logException(Exception("sync json parse failed\n$authority\n$json", e))
                        JSONErrorOccurred = true
                    }
                }
            }
            // A failed parse leaves info null, so the block below is skipped for this provider.
            if(JSONErrorOccurred)
                DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.PROVIDER_RESPONSE_ERROR, null)
            info?.run {
                if(version != 2)
                {
                    // Unqualified updateIndex is the local running value: with 5 stored and a
                    // provider reporting 7 under version 3, the check force-closes.
                    if(this.updateIndex > updateIndex)
                    {
                        DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.PROVIDER_VERSION_MISSMATCH_FORCE_CLOSE, title)
                        DatabaseManager.newerAppMayExists = true
                        // Returns from invoke, so no sync is done and newerAppMayExists stays
                        // true.
                        return
                    }
                    else
                    {
                        // A provider older than version 2 is named by its own title, and a newer
                        // one by this app's title string.
                        DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.PROVIDER_VERSION_MISSMATCH, if(version < 2) title else ZApplication.appLocaleContext.resources.getString(R.string.app_title))
                    }
                }
                else if(this.updateIndex > updateIndex)
                {
                    // selecting database with most updated updateIndex
                    updateIndex = this.updateIndex
                    newUpdateProvider = authority
                }
            }
        }
        // Empty means no version-2 provider beat the stored index, so nothing is synced.
        if(newUpdateProvider.isNotEmpty())
        {
            ELog.Log("starting syncing database from $newUpdateProvider")
            // Transactions open before any SyncDB call and end after all six calls, in the same
            // database order.
            DatabaseManager.wordDatabase.BeginTransaction()
            DatabaseManager.statisticsDatabase.BeginTransaction()
            DatabaseManager.leitnerDatabase.BeginTransaction()
            DatabaseManager.partDatabase.BeginTransaction()
            DatabaseManager.collectionDatabase.BeginTransaction()
            // Forwards provider progress with the fourth argument set to true, where the
            // cache-warming task passes null.
            val providerProgressCallback = { i: Int, max: Int, s: String? -> onProgress(i, max, s, true) }
            DatabaseManager.SyncDB(newUpdateProvider, resolver, DatabaseManager.Companion.ProviderUris.WORDS, providerProgressCallback)
            DatabaseManager.SyncDB(newUpdateProvider, resolver, DatabaseManager.Companion.ProviderUris.LEITNER, providerProgressCallback)
            DatabaseManager.SyncDB(newUpdateProvider, resolver, DatabaseManager.Companion.ProviderUris.LEITNER_STORE, providerProgressCallback)
            DatabaseManager.SyncDB(newUpdateProvider, resolver, DatabaseManager.Companion.ProviderUris.STATISTICS, providerProgressCallback)
            DatabaseManager.SyncDB(newUpdateProvider, resolver, DatabaseManager.Companion.ProviderUris.COLLECTIONS, providerProgressCallback)
            DatabaseManager.SyncDB(newUpdateProvider, resolver, DatabaseManager.Companion.ProviderUris.PARTS, providerProgressCallback)
            DatabaseManager.wordDatabase.EndTransaction()
            DatabaseManager.statisticsDatabase.EndTransaction()
            DatabaseManager.leitnerDatabase.EndTransaction()
            DatabaseManager.partDatabase.EndTransaction()
            DatabaseManager.collectionDatabase.EndTransaction()
            // Saved only after every sync has returned, so an exception midway leaves the old
            // index stored.
            SettingsManager.appPreferences.edit().putLong(DatabaseManager.UPDATE_INDEX_KEY, updateIndex).commit()
        }
        // Reached on every path that did not take the force-close return, clearing the flag.
        DatabaseManager.newerAppMayExists = false
    }

}
