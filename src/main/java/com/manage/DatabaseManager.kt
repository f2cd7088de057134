/*
 * Runs the app's local databases (words, parts, statistics, leitner, collections) behind one
 * companion object. It is also a content provider that other apps signed with the same key can
 * read. Public methods queue work with submit on one of four single-thread executors, chosen by
 * Pool. Each task is recorded in the shared tasks map, and results go back to the caller's Handler
 * as Messages whose what is a MessageType ordinal. Syncing goes the other way: this app finds
 * matching providers in other installed apps, reads their whole tables through query, and
 * overwrites its own tables with them. Once any app queries this provider, newerAppMayExists is
 * set and submit drops every task marked as restricted. Backup zips the database files and uploads
 * them; restore unzips them, checks their versions and copies them under backup names.
 */
package com.manage

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.content.LocalBroadcastManager
import android.util.Pair
import com.database.CollectionDatabase
import com.database.CollectionDatabaseHelper
import com.database.DatabaseUtil
import com.database.LeitnerData
import com.database.LeitnerDatabase
import com.database.LeitnerDatabaseHelper
import com.database.PartData
import com.database.PartDatabase
import com.database.PartDatabaseHelper
import com.database.PartVariableData
import com.database.StatisticsData
import com.database.StatisticsDatabase
import com.database.StatisticsDatabaseHelper
import com.database.WordData
import com.database.WordDatabase
import com.database.WordDatabaseHelper
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.concurrent.thread
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.json.JSONException
import org.json.JSONObject

/**
 * This is a regex fragment with escaped dots and a \w* wildcard, not a literal authority. MatchUri
 * puts ".*" in front of it and a path suffix after it, so any authority with this prefix and
 * suffix, and word characters between them, matches.
 */
private const val AUTHORITY = "com\\.zabanshenas\\.en\\.\\w*\\.provider"
/**
 * Reported as the "version" field of the JSON row that query returns for the INFO path.
 */
private const val PROVIDER_VERSION = 2

/**
 * The instance methods serve content-provider calls from other apps. All shared state and the task
 * machinery live in the companion object, so every caller in this process works on the same
 * databases and executors.
 */
class DatabaseManager : ContentProvider() {

    /**
     * SendMessage passes the ordinal in arg1 of a BACKUP message. For example, SERVER_BAD_RESPONSE
     * arrives as 1.
     */
    enum class Errors {
        SERVER_CONNECTION,
        SERVER_BAD_RESPONSE
    }

    /**
     * Messages carry only the ordinal in what. Reordering or inserting entries changes the code
     * that every sender emits, so receivers have to decode with this same enum.
     */
    enum class MessageType {
        EMPTY_WORD_DATABASE,
        WORD_LEITNER_PACK,
        WORD,
        EMPTY_WORD_LEITNER_PACK,
        ADD_LEITNER,
        REMOVE_LEITNER,
        UPDATE_LEITNER,
        PART,
        PART_WORD_STAT,
        STATISTICS,
        UPDATE_STATISTICS,
        STATISTICS_LIST,
        TOTAL_LISTEN_TIME,
        COLLECTION_RECENT_LIST,
        MAIN_PAGE_PREVIEW_LIST,
        COLLECTION,
        BACKUP,
        BACKUP_DATE,
        BACKUP_PROGRESS,
        RESTORE,
        RESTORE_PROGRESS,
        PROVIDER_RESPONSE_ERROR,
        PROVIDER_VERSION_MISSMATCH,
        PROVIDER_VERSION_MISSMATCH_FORCE_CLOSE,
        WORD_DB_UPGRADE
    }

    /**
     * The ordinal indexes the executor array in submit. The four entries match the four executors,
     * so a new entry needs a new executor or submit will index past the array.
     */
    internal enum class Pool {
        DATABASE,
        FILE,
        HPR_DOWNLOAD,
        LPR_DOWNLOAD
    }

    companion object {

        /**
         * These are the results of UpdateWordDatabaseRequired, from no change needed (OK) to a
         * major-version change (UPGRADE).
         */
        const val WDB_OK = 0
        const val WDB_UPDATE = 1
        const val WDB_UPGRADE = 2

        /**
         * Preference key read by query for the INFO row's update_index. It defaults to 0 when
         * unset.
         */
        const val UPDATE_INDEX_KEY = "last_database_update_index"

        /**
         * Either half may be null. IsLeitnerAvailable checks both, while LeitnerRemainingTime
         * dereferences both with !!.
         */
        class WordLeitnerPack(val word: WordData?, val leitner: LeitnerData?)

        class DatabaseNeedUpgradeException(string: String) : RuntimeException(string) {
        }

        /**
         * One entry per queued task, stored in tasks under its id. In set, a null visible keeps
         * the previous visibility while the counters and message are replaced.
         */
        class TaskProgress(val name: String, val stringResId: Int, var visible: Boolean, var current: Int, var max: Int, var msg: String?) {
            fun set(current: Int, max: Int, msg: String?, visible: Boolean?) {
                this.current = current
                this.max = max
                this.msg = msg
                if (visible != null) {
                    this.visible = visible
                }
            }
        }

        /**
         * Holds the last content URI that SyncDB built, and is overwritten on each call.
         */
        var uri: Uri? = null

        /**
         * Incremented under the tasks lock in submit, so ids run 0, 1, 2 and so on in submission
         * order.
         */
        private var lastTaskId = 0
        /**
         * submit adds an entry here before queuing each task. TaskProgressUpdater(id) receives
         * only the id, so entries are addressed by id rather than by object.
         */
        internal val tasks = Collections.synchronizedMap(HashMap<Int, TaskProgress>())

        /**
         * Each pool has exactly one thread. Tasks in the same pool therefore run one at a time in
         * submission order, and different pools run side by side. Slow downloads on the download
         * pools never delay the DATABASE queue.
         */
        private val executor = arrayOf(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor())
        internal val wordDatabase: WordDatabase = WordDatabase()
        internal val partDatabase: PartDatabase = PartDatabase()
        internal val statisticsDatabase: StatisticsDatabase = StatisticsDatabase()
        internal val leitnerDatabase: LeitnerDatabase = LeitnerDatabase()
        internal val collectionDatabase: CollectionDatabase = CollectionDatabase()


        /**
         * Set when caching is queued and cleared by OpenDatabases, so that caching is queued again
         * after the databases are reopened.
         */
        private var cachingWords = false
        /**
         * Set on the first open request and never cleared here. After that, only a forced call
         * queues another open task.
         */
        private var openningDBs = false

        /**
         * Because the open task goes onto the DATABASE pool, any database task queued after it
         * waits until opening finishes. Resetting cachingWords lets the next CacheWordsIfDidnt
         * queue caching against the newly opened database.
         */
        fun OpenDatabases(force: Boolean = false) {
            if (force || !openningDBs) {
                openningDBs = true
                submit("init", R.string.loading, true, false, function = OpenDatabasesAction)
                cachingWords = false
            }
        }


        /**
         * Callers that read word data call this just before their own submit. Caching therefore
         * sits ahead of their task in the same single-thread DATABASE queue.
         */
        internal fun CacheWordsIfDidnt() {
            if (!cachingWords) {
                cachingWords = true
                submit("cache words", R.string.loading, true, false, function = CacheWordsIfDidntAction)
            }
        }

        /**
         * Each regex must match the whole string, and every path is anchored right after the
         * authority. As a result, "<authority>/words" matches only WORDS, and the bare authority
         * matches only BASE because its path is empty. Any other string falls through to NONE.
         */
        private fun MatchUri(uri: String): ProviderUris {
            uriPathes.forEach {
                if (uri.matches(Regex(".*" + AUTHORITY + it.value))) {
                    return it.key
                }
            }
            return ProviderUris.NONE
        }

        /**
         * Keeps only other packages whose signatures match this app's, and collects those of their
         * provider authorities that match the pattern with no path. The list can be empty, and
         * each item is an authority without a scheme; SyncDB adds the scheme and path.
         */
        fun GetFriendApps(): ArrayList<String> {
            val list = ArrayList<String>()
            ZApplication.appContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).forEach {
                if (it.packageName != ZApplication.appContext.packageName &&
                    ZApplication.appContext.packageManager.checkSignatures(ZApplication.appContext.packageName, it.packageName) == PackageManager.SIGNATURE_MATCH) {
                    it.providers?.forEach {
                        val authority = it.authority
                        if (authority != null) {
                            if (MatchUri(authority) == ProviderUris.BASE) {
                                list.add(authority)
                            }
                        }
                    }
                }
            }
            return list
        }

        /**
         * Does nothing when no matching app is installed. Otherwise the sync task runs on the
         * DATABASE pool, so it is ordered with all other local database work.
         */
        fun CheckSyncStat(handler: Handler) {
            val friendApps = GetFriendApps()
            val resolver = ZApplication.appContext.contentResolver
            if (!friendApps.isEmpty()) {
                submit("syncing database", R.string.syncDatabase, true, false, function = CheckSyncStatAction(friendApps, resolver, handler))
            }
        }

        /**
         * Reads the remote provider's whole table for db and replaces the matching local table
         * through OverwriteData, passing the progress callback along. INFO, BASE and NONE have no
         * table and throw NotImplementedError. The remote cursor is closed only after
         * OverwriteData returns.
         */
        internal fun SyncDB(authority: String, resolver: ContentResolver, db: ProviderUris, progress: (current: Int, max: Int, msg: String?) -> Unit) {
            val uriPath = uriPathes.get(db)
            uri = Uri.parse("content://" + authority + uriPath)
            val remoteDb = resolver.query(uri, null, null, null, null)
            when (db) {
                ProviderUris.WORDS -> {
                    DatabaseManager.wordDatabase.OverwriteData(WordDatabaseHelper.TABLE_WORD, remoteDb, progress)
                }
                ProviderUris.LEITNER -> {
                    DatabaseManager.leitnerDatabase.OverwriteData(LeitnerDatabaseHelper.TABLE_LEITNER, remoteDb, progress)
                }
                ProviderUris.LEITNER_STORE -> {
                    DatabaseManager.leitnerDatabase.OverwriteData(LeitnerDatabaseHelper.TABLE_STORE, remoteDb, progress)
                }
                ProviderUris.STATISTICS -> {
                    DatabaseManager.statisticsDatabase.OverwriteData(StatisticsDatabaseHelper.TABLE_STATISTICS, remoteDb, progress)
                }
                ProviderUris.COLLECTIONS -> {
                    DatabaseManager.collectionDatabase.OverwriteData(CollectionDatabaseHelper.TABLE_COLLECTION, remoteDb, progress)
                }
                ProviderUris.PARTS -> {
                    DatabaseManager.partDatabase.OverwriteData(PartDatabaseHelper.TABLE_PART, remoteDb, progress)
                }
                else -> {
                    throw NotImplementedError("")
                }
            }
            remoteDb.close()
        }

        /**
         * Not restricted, so it still runs after newerAppMayExists is set.
         */
        fun RemoveAllDatabasesAndRestart() {
            DatabaseManager.submit("removing databases", -1, false, false, function = com.manage.RemoveAllDatabasesAndRestart)
        }

        /**
         * arg1 and arg2 default to 1. Callers use them for error codes (BACKUP and RESTORE) or for
         * step and step count (RESTORE_PROGRESS).
         */
        internal fun SendMessage(handler: Handler, what: DatabaseManager.MessageType, obj: Any?, arg1: Int = 1, arg2: Int = 1) {
            var msg = Message()
            msg.what = what.ordinal
            msg.arg1 = arg1
            msg.arg2 = arg2
            msg.obj = obj
            handler.sendMessage(msg)
        }

        /**
         * Values are returned in the fixed order white, yellow, comment.
         */
        fun GetFeatureUseCount(): Array<Double> {
            return arrayOf(wordDatabase.whiteCount, wordDatabase.yellowCount, wordDatabase.commentCount)
        }

        /**
         * This check gates UpdateWord (unless forced) and AddLeitner.
         */
        private fun CheckPurhaseForWords(): Boolean {
            return PurchaseManager.GetCountLimitedFeaturesAvailablity()
        }

        /**
         * Index 0 is compared as the major part and index 1 as the minor part in
         * IsDatabaseUptodate and UpdateWordDatabaseRequired.
         */
        fun GetWordDatabaseVersion(): IntArray {
            return DatabaseManager.wordDatabase.GetVersion()
        }

        fun GetPartDatabaseVersion(): Int {
            return DatabaseManager.partDatabase.GetVersion()
        }

        fun GetStatisticsDatabaseVersion(): Int {
            return DatabaseManager.statisticsDatabase.GetVersion()
        }

        fun GetLeitnerDatabaseVersion(): Int {
            return DatabaseManager.leitnerDatabase.GetVersion()
        }

        fun GetCollectionDatabaseVersion(): Int {
            return DatabaseManager.collectionDatabase.GetVersion()
        }

        /**
         * RestoreBackup calls this one and the other Erase methods when the backup archive lacks
         * that database's file.
         */
        fun EraseWordDatabase() {
            DatabaseManager.wordDatabase.erase()
        }

        fun ErasePartDatabase() {
            DatabaseManager.partDatabase.erase()
        }

        fun EraseStatisticsDatabase() {
            DatabaseManager.statisticsDatabase.erase()
        }

        fun EraseLeitnerDatabase() {
            DatabaseManager.leitnerDatabase.erase()
        }

        fun EraseCollectionDatabase() {
            DatabaseManager.collectionDatabase.erase()
        }

        /**
         * Caching is queued first, so the emptiness check runs after it on the same pool.
         */
        fun CheckEmptyWordDatabase(handler: Handler) {
            CacheWordsIfDidnt()
            submit("check empty word database", -1, false, false, function = CheckEmptyWordDatabaseAction(handler))
        }

        /**
         * The message obj is Pair(id, pack), so receivers can match the answer to the id they
         * asked for.
         */
        internal fun SendWordLeitnerMessage(handler: Handler, id: Int, pack: WordLeitnerPack, arg1: Int = 1, arg2: Int = 1) {
            SendMessage(handler, MessageType.WORD_LEITNER_PACK, Pair(id, pack), arg1, arg2)
        }

        /**
         * idList may be null. The task name then logs a size of 0.
         */
        fun GetWordLeitnerList(idList: IntArray?, handler: Handler) {
            CacheWordsIfDidnt()
            submit("get word leitner list ${idList?.size ?: 0}", -1, false, false, function = GetWordLeitnerListAction(idList, handler))
        }

        fun GetWordByText(word: String, handler: Handler) {
            submit("get word by text", -1, false, false, function = GetWordByTextAction(word, handler))
        }

        fun SetAllWordKnown(idList: IntArray, handler: Handler) {
            submit("Set all known", R.string.markingRemainingBlues, true, true, function = SetAllWordKnownAction(idList, handler))
        }

        /**
         * Returns false without queuing when the call is not forced and the purchase check fails.
         * true only means the task was passed to submit, not that the word was written.
         */
        fun UpdateWord(word: WordData, handler: Handler?, force: Boolean): Boolean {
            val result = if (force || CheckPurhaseForWords()) {
                submit("word update", -1, false, true, function = UpdateWordAction(word, handler))
                true
            } else {
                false
            }
            return result
        }

        /**
         * The wait after a leitner date is 2^(stat-1) days, with stat clamped between STAT_UNKNOWN
         * and STAT_KNOWN, minus the whole days elapsed in one fixed time zone, floored at 0. For a
         * stat of 3 inside that range the wait is 4 days. If the date was 1 day ago, 3 days
         * remain; if it was 5 days ago, the result is -1, which becomes 0.
         */
        fun LeitnerRemainingTime(wordLeitner: DatabaseManager.Companion.WordLeitnerPack): Int {
            val today = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            val leitnerDate = DateTime(wordLeitner.leitner!!.date, DateTimeZone.forID("Asia/Tehran")).toLocalDate()
            val addPeriod = Days.daysBetween(leitnerDate, today.toLocalDate()).days
            val stat = maxOf(Math.min(wordLeitner.word!!.stat, WordData.STAT_KNOWN), WordData.STAT_UNKNOWN)
            val availableIn = Math.pow(2.0, (stat - 1).toDouble()) - addPeriod
            return maxOf(availableIn, 0.0).toInt()
        }

        /**
         * The null guard keeps LeitnerRemainingTime from throwing on !!. A remaining time of 0
         * means the word is due.
         */
        fun IsLeitnerAvailable(wordLeitner: DatabaseManager.Companion.WordLeitnerPack): Boolean {
            if (wordLeitner.word == null || wordLeitner.leitner == null) {
                return false
            }

            val availableIn = LeitnerRemainingTime(wordLeitner)
            return availableIn <= 0
        }

        /**
         * Same gating as UpdateWord but with no force option. true means queued.
         */
        fun AddLeitner(id: Int, addr: String, sen: String, handler: Handler): Boolean {
            val result = if (CheckPurhaseForWords()) {
                submit("add leitner", -1, false, true, function = AddLeitnerAction(id, addr, sen, handler))
                true
            } else {
                false
            }
            return result
        }

        fun RemoveLeitner(id: Int, storeInStore: Boolean, handler: Handler?) {
            submit("remove leitner", -1, false, true, function = RemoveLeitnerAction(id, storeInStore, handler))
        }

        fun UpdateLeitner(leitner: LeitnerData, handler: Handler?) {
            submit("update leitner", -1, false, true, function = UpdateLeitnerAction(leitner, handler))
        }

        /**
         * Runs on the caller's thread and must not be called on the main looper. The source entry
         * is copied to toId only when toId is empty or force is set; a forced copy keeps toId's
         * existing date but takes the address and sentence from the source. The entry at fromId is
         * removed in every case, even when nothing was copied.
         */
        fun TransferLeitnerIfExist(toId: Int, fromId: Int, force: Boolean) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw RuntimeException("transfer leitner should not be called from main thread")
            }
            val leitnerData = leitnerDatabase.GetLeitner(fromId)
            if (leitnerData != null && (force || leitnerDatabase.GetLeitner(toId) == null)) {
                val date = leitnerData.date
                var leitnerToPartData = leitnerDatabase.GetLeitner(toId)
                val newDate = leitnerToPartData?.date ?: date
                leitnerDatabase.AddLeitner(toId, newDate, leitnerData.address, leitnerData.sentence)
            }
            leitnerDatabase.RemoveLeitner(fromId, false)
        }

        /**
         * obj is Pair(part_id, data), where data may be null for a missing part.
         */
        internal fun SendPartMessage(handler: Handler, part_id: Int, data: PartVariableData?, arg1: Int = 1, arg2: Int = 1) {
            val msg = Message()
            msg.what = MessageType.PART.ordinal
            msg.arg1 = arg1
            msg.arg2 = arg2
            msg.obj = Pair(part_id, data)
            handler.sendMessage(msg)
        }

        fun GetParts(part_ids: IntArray, handler: Handler) {
            submit("get parts", -1, false, false, function = GetPartsAction(part_ids, handler))
        }

        /**
         * obj is Pair(date, data), where date is the millisecond day key and data may be null.
         */
        internal fun SendStatisticsMessage(handler: Handler, date: Long, data: StatisticsData?, arg1: Int = 1, arg2: Int = 1) {
            val msg = Message()
            msg.what = MessageType.STATISTICS.ordinal
            msg.arg1 = arg1
            msg.arg2 = arg2
            msg.obj = Pair(date, data)
            handler.sendMessage(msg)
        }

        /**
         * Rows are keyed by the start of the day in a fixed time zone, in milliseconds. When
         * today's row is missing, it is created and seeded with the first two values of the
         * current word-stat totals. It runs synchronously on the caller's thread.
         */
        internal fun GetOrCreateStatistics(): StatisticsData? {
            var today = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            var todayStat = statisticsDatabase.GetStatistics(today.millis)

            if (todayStat == null) {
                val totalStat = wordDatabase.GetTotalWordStat()
                todayStat = statisticsDatabase.AddStatistics(today.millis, totalStat[0], totalStat[1])
            }

            return todayStat
        }

        /**
         * Holds the fractional carry for each self-practice level. There are six slots because
         * UpdateStatistics clamps the level to 0..5.
         */
        private val roundingTime = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f)

        /**
         * Only whole units are recorded; each level's fraction carries into its next call. For
         * example, timeToAdd 2.7 with a carry of 0.6 gives time 3.3, timeInt 3 and a new carry of
         * about 0.3. Handler() binds to the calling thread's Looper, so the caller must have one.
         */
        fun UpdateStatistics(partIDs: IntArray, selfPractice: Int, timeToAdd: Float, increaseCount: Float, playerPos: Long, handler: Handler?) {
            val selfPract = Math.max(0, Math.min(selfPractice, 5))
            var time = timeToAdd + roundingTime[selfPract]
            roundingTime[selfPract] = time % 1f
            val timeInt = Math.floor(time.toDouble()).toInt()
            val updateHandler = Handler()
            submit("update statistics", -1, false, true, function = UpdateStatisticsAction(selfPract, timeInt, partIDs, increaseCount, playerPos, time, handler, updateHandler))
        }

        /**
         * Restricted, so it is dropped once another app has queried this provider.
         */
        fun ReduceAllStatisticsWC(whiteCount: Int, yellowCount: Int) {
            submit("reduce statistics", -1, false, true, function = ReduceAllStatisticsWCAction(whiteCount, yellowCount))
        }

        /**
         * date must be the millisecond day key used by GetOrCreateStatistics, or no row will
         * match.
         */
        fun GetStatistics(date: Long, handler: Handler) {
            submit("get statistics", -1, false, false, function = GetStatisticsAction(handler, date))
        }

        /**
         * Uses the same time zone and start-of-day rounding as GetOrCreateStatistics, so the key
         * matches today's row.
         */
        fun GetTodayStatics(handler: Handler) {
            val today = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            GetStatistics(today.millis, handler)
        }

        fun GetAllStatistics(handler: Handler) {
            submit("get statistics", -1, false, false, function = GetAllStatisticsAction(handler))
        }

        fun GetTotalLstn(handler: Handler) {
            submit("get total lstn", -1, false, false, function = GetTotalLstnAction(handler))
        }

        /**
         * The stored preference (default 20) goes through SettingsManager's conversion and is then
         * multiplied by 60.
         */
        fun GetStudyDurationGoal(): Int {
            return SettingsManager.ConvertStudyGoalValue(SettingsManager.userPreferences.getInt("pref_study_duration_goal", 20)) * 60
        }

        fun GetCollectionRecentList(handler: Handler) {
            submit("get recent collections", -1, false, false, function = GetCollectionRecentListAction(handler))
        }

        /**
         * runs on its own thread, outside the task pools, so it is not halted for a newer app
         */
        fun GetCollectionPreviewList(handler: Handler, queryParam: String? = null) {
            // Assigned before the thread starts. Because the property is lateinit, any read before
            // the first call to this method throws.
            collectionListFile = File(ZApplication.appContext.filesDir, "cpl")
            thread(block = GetCollectionPreviewListAction(handler, PreviewFileParser, queryParam))
        }

        /**
         * Set only by GetCollectionPreviewList, to a file named "cpl" in the app's files
         * directory.
         */
        internal lateinit var collectionListFile: File

        fun AddCollectionToDb(collection: PartData.PartCommon, updateOnly: Boolean = true) {
            submit("adding collection to db", -1, false, true, function = AddCollectionToDbAction(collection, updateOnly))
        }

        fun RemoveCollection(partId: Int) {
            submit("remove collection from db", -1, false, true, function = RemoveCollectionAction(partId))
        }

        /**
         * Shares the single LPR_DOWNLOAD thread with the backup upload and download, so these
         * queue behind one another.
         */
        fun DownloadAndCacheCollection(partId: Int, handler: Handler? = null) {
            submit("download collection", R.string.downloading, true, false, Pool.LPR_DOWNLOAD, function = DownloadAndCacheCollectionAction(partId, handler))
        }

        /**
         * Runs on the FILE pool, apart from database work. The extra Handler binds to the calling
         * thread's Looper, so the caller needs one.
         */
        fun GetCollection(partId: Int, handler: Handler) {
            val getCollectionHandler = Handler()
            submit("get collection", -1, false, false, Pool.FILE, function = GetCollectionAction(partId, handler, getCollectionHandler))
        }

        fun GetPartKnownWordStat(parts: Array<PartData.Part>, handler: Handler) {
            CacheWordsIfDidnt()
            submit("get word stat", -1, false, false, function = GetPartKnownWordStatAction(parts, handler))
        }


        /**
         * Runs both update checks at most once per 18 hours (64800 seconds), tracked as epoch
         * seconds in an Int preference. The timestamp is written when the tasks are queued, before
         * they finish.
         */
        fun CheckForUpdate(handler: Handler) {
            val lastCheck = SettingsManager.appPreferences.getInt("last_check_for_update", 0)
            if ((System.currentTimeMillis() / 1000) - lastCheck > 18 * 3600) {
                UpdateWordDatabase(handler)
                UpdateCollection()
                SettingsManager.appPreferences.edit().putInt("last_check_for_update", (System.currentTimeMillis() / 1000).toInt()).commit()
            }
        }

        /**
         * Local is up to date when its major part is higher, or the majors are equal and its minor
         * part is at least the remote one. For example, local [3,2] against remote [3,5] gives
         * false, and [4,0] against [3,9] gives true.
         */
        fun IsDatabaseUptodate(dbVersion: Int): Boolean {
            val currentDbVersion = DatabaseManager.wordDatabase.GetVersion()

            var remoteDbVersion = DatabaseUtil.GetDbVersion(dbVersion)

            if (currentDbVersion[0] > remoteDbVersion[0]) {
                return true
            } else {
                return currentDbVersion[0] == remoteDbVersion[0] && currentDbVersion[1] >= remoteDbVersion[1]
            }
        }

        /**
         * A lower local major returns UPGRADE. A higher local major, or a lower local minor,
         * returns UPDATE; anything else returns OK. For example, [2,5] against [3,0] gives
         * UPGRADE, [3,1] against [3,4] gives UPDATE, and [3,4] against [3,4] gives OK. When
         * database is given, its version is read instead of the open word database's.
         */
        fun UpdateWordDatabaseRequired(dbVersion: Int, database: SQLiteDatabase? = null): Int {
            val currentDbVersion = if (database == null) DatabaseManager.wordDatabase.GetVersion() else DatabaseUtil.GetDbVersion(database.version)
            var remoteDbVersion = DatabaseUtil.GetDbVersion(dbVersion)

            if (currentDbVersion[0] < remoteDbVersion[0]) {
                return WDB_UPGRADE
            } else if (currentDbVersion[0] > remoteDbVersion[0] || currentDbVersion[1] < remoteDbVersion[1]) {
                return WDB_UPDATE
            } else {
                return WDB_OK
            }
        }

        @Volatile
        internal var UpdateWordDatabaseRunning = false
        /**
         * While the flag is true, calls return without queuing. This method sets the flag but
         * never clears it.
         */
        fun UpdateWordDatabase(handler: Handler) {
            if (DatabaseManager.UpdateWordDatabaseRunning) {
                return
            } else {
                DatabaseManager.UpdateWordDatabaseRunning = true
            }
            val updateHandler = Handler()
            submit("downloading word db", R.string.updateWordDatabase, true, false, Pool.HPR_DOWNLOAD, function = UpdateWordDatabaseAction(handler, updateHandler))
        }

        @Volatile
        internal var updateCollectionRunning = false
        /**
         * Same single-run guard as UpdateWordDatabase, using updateCollectionRunning.
         */
        fun UpdateCollection() {
            if (updateCollectionRunning) {
                return
            } else {
                updateCollectionRunning = true
            }

            var handler = Handler()
            // Both actions share one Handler bound to the calling thread, so that thread needs a
            // Looper.
            submit("getting collection's checksums", -1, false, false, function = UpdateCollectionAction(handler, CheckCollectionChecksumsAction(handler)))
        }

        internal var uploadingBackupFuture: Future<*>? = null
        /**
         * While uploadingBackupFuture is non-null, every call returns the same future and queues
         * nothing new. This method never resets it.
         */
        fun UploadBackup(handler: Handler?, manual: Boolean = false): Future<*>? {
            if (uploadingBackupFuture == null) {
                uploadingBackupFuture = submit("uploading backup", R.string.backup, true, false, Pool.LPR_DOWNLOAD, function = UploadBackupAction(manual, handler))
            }
            return uploadingBackupFuture
        }

        /**
         * No deduplication: each call queues another download on the LPR_DOWNLOAD thread.
         */
        fun DownloadBackup(handler: Handler): Future<*>? {
            return submit("downloading backup", R.string.restore, true, false, Pool.LPR_DOWNLOAD, function = DownloadBackupAction(handler))
        }

        /**
         * Makes a direct network request outside the task pools. The result goes to
         * LastBackupCallback with the given handler.
         */
        fun GetLastBackup(handler: Handler) {
            NetworkIO("backup version", "backup.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = hashMapOf("request" to "version"), onFinish = LastBackupCallback(handler)).Start()
        }

        /**
         * Zips the five live database files, in order word, part, statistics, leitner, collection,
         * into backup.zip in the databases directory. Errors are logged and rethrown to the
         * caller.
         */
        internal fun GetBackup(): File {

            val dbUri = ZApplication.appContext.getDatabasePath(WordDatabase.GetDBName())
            val partDbUri = ZApplication.appContext.getDatabasePath(PartDatabase.GetDBName())
            val statDbUri = ZApplication.appContext.getDatabasePath(StatisticsDatabase.GetDBName())
            val leitnerDbUri = ZApplication.appContext.getDatabasePath(LeitnerDatabase.GetDBName())
            val collectionDbUri = ZApplication.appContext.getDatabasePath(CollectionDatabase.GetDBName())

            val backupFileUri = ZApplication.appContext.getDatabasePath("backup.zip")

            try {
                FileManager.Zip(arrayOf(dbUri.absolutePath, partDbUri.absolutePath, statDbUri.absolutePath, leitnerDbUri.absolutePath, collectionDbUri.absolutePath), backupFileUri.absolutePath)
            } catch (ex: Exception) {
                ELog.Log("*** compressing backup error ***")
                ELog.Log(EelException.GetErrorInfo(ex))
                throw ex
            }
            return backupFileUri
        }

        /**
         * Handles the server's reply to an upload. When stat is true, the local clock in seconds
         * is stored as the backup date, the study-time counter is reset, and the server's time is
         * sent as obj. A false stat or any parse error sends BACKUP with a null obj and arg1 set
         * to the SERVER_BAD_RESPONSE ordinal.
         */
        fun UploadBackup(b: ByteArray, handler: Handler?) {
            try {
                val response = JSONObject(String(b))
                val stat = response.getBoolean("stat")
                if (stat) {
                    val time = response.getLong("time")
                    SettingsManager.appPreferences.edit().putLong("lastBackupDate", System.currentTimeMillis() / 1000).commit()
                    SettingsManager.appPreferences.edit().putInt("studyTimeFromLastBackup", 0).commit()
                    handler?.let { SendMessage(it, MessageType.BACKUP, time) }
                } else {
                    handler?.let { SendMessage(it, MessageType.BACKUP, null, Errors.SERVER_BAD_RESPONSE.ordinal) }
                    ELog.Log("*** onFinish backup server error ***")
                    ELog.Log("    please check server log")
                }
            } catch (ex: Exception) {
                handler?.let { SendMessage(it, MessageType.BACKUP, null, Errors.SERVER_BAD_RESPONSE.ordinal) }
                ELog.Log("*** onFinish backup error ***")
                ELog.Log(String(b))
                ELog.Log(EelException.GetErrorInfo(ex))
            }
        }

        /**
         * Reports progress as step/3 in arg1 and arg2. The archive is unzipped into the files
         * directory and deleted. If any database in it is newer than the app, the restore aborts
         * with RESTORE -1. Otherwise each file present is copied to the database path under its
         * backup name, and each file missing from the archive erases that local database.
         * Exceptions map to codes -2 through -5 by type.
         */
        fun RestoreBackup(backupFile: String, handler: Handler) {
            try {
                //***Unzipping layer***//
                SendMessage(handler, MessageType.RESTORE_PROGRESS, null, 1, 3)
                FileManager.Unzip(backupFile, ZApplication.appContext.getFilesDir().getAbsolutePath())
                File(backupFile).delete()

                //***Checking db version layer***//
                val dbUri = File(ZApplication.appContext.filesDir, WordDatabase.GetDBName())
                val partUri = File(ZApplication.appContext.filesDir, PartDatabase.GetDBName())
                val statUri = File(ZApplication.appContext.filesDir, StatisticsDatabase.GetDBName())
                val leitnerUri = File(ZApplication.appContext.filesDir, LeitnerDatabase.GetDBName())
                val collectionUri = File(ZApplication.appContext.filesDir, CollectionDatabase.GetDBName())

                // Opened read-only and without localized collators, so the version can be read
                // without writing to the file.
                val db = if (dbUri.exists()) SQLiteDatabase.openDatabase(dbUri.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY) else null
                val partDb = if (partUri.exists()) SQLiteDatabase.openDatabase(partUri.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY) else null
                val statDb = if (statUri.exists()) SQLiteDatabase.openDatabase(statUri.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY) else null
                val leitnerDb = if (leitnerUri.exists()) SQLiteDatabase.openDatabase(leitnerUri.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY) else null
                val collectionDb = if (collectionUri.exists()) SQLiteDatabase.openDatabase(collectionUri.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY) else null

                // For the word database only the major part is compared. The other four compare
                // their whole version numbers.
                val dbNewerThanApp = db != null && DatabaseUtil.GetDbVersion(db.version)[0] > DatabaseManager.GetWordDatabaseVersion()[0]
                val partDbNewerThanApp = partDb != null && partDb.version > DatabaseManager.GetPartDatabaseVersion()
                val statDbNewerThanApp = statDb != null && statDb.version > DatabaseManager.GetStatisticsDatabaseVersion()
                val leitnerDbNewerThanApp = leitnerDb != null && leitnerDb.version > DatabaseManager.GetLeitnerDatabaseVersion()
                val collectionDbNewerThanApp = collectionDb != null && collectionDb.version > DatabaseManager.GetCollectionDatabaseVersion()

                // On this path the handles are closed and the unzipped files are left in the files
                // directory.
                if (dbNewerThanApp || partDbNewerThanApp || statDbNewerThanApp || leitnerDbNewerThanApp || collectionDbNewerThanApp) {
                    SendMessage(handler, MessageType.RESTORE_PROGRESS, R.string.dbVersionNewerThanApp, 1, 3)
                    ELog.Log("*** uncompatible backup version error ***")

                    db?.close()
                    partDb?.close()
                    statDb?.close()
                    leitnerDb?.close()
                    collectionDb?.close()

                    ELog.Log("*** restoring backup (DBmgr) error ***")
                    ELog.Log(String.format(Locale.ENGLISH, "db version check error word:%b part:%b stat:%b leit:%b", dbNewerThanApp, partDbNewerThanApp, statDbNewerThanApp, leitnerDbNewerThanApp))
                    SendMessage(handler, MessageType.RESTORE, null, -1, -1)
                    return
                }

                //***Replacing layer***
                SendMessage(handler, MessageType.RESTORE_PROGRESS, null, 2, 3)
                // Each handle is closed before its file is copied and then deleted.
                if (db != null) {
                    db.close()

                    FileManager.CopyFile(dbUri, ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(WordDatabase.GetDBName())))
                    dbUri.delete()
                } else {
                    DatabaseManager.EraseWordDatabase()
                }
                if (partDb != null) {
                    partDb.close()

                    FileManager.CopyFile(partUri, ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(PartDatabase.GetDBName())))
                    partUri.delete()
                } else {
                    DatabaseManager.ErasePartDatabase()
                }

                if (statDb != null) {
                    statDb.close()

                    FileManager.CopyFile(statUri, ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(StatisticsDatabase.GetDBName())))
                    statUri.delete()
                } else {
                    DatabaseManager.EraseStatisticsDatabase()
                }

                if (leitnerDb != null) {
                    leitnerDb.close()

                    FileManager.CopyFile(leitnerUri, ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(LeitnerDatabase.GetDBName())))
                    leitnerUri.delete()
                } else {
                    DatabaseManager.EraseLeitnerDatabase()
                }

                if (collectionDb != null) {
                    collectionDb.close()

                    FileManager.CopyFile(collectionUri, ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(CollectionDatabase.GetDBName())))
                    collectionUri.delete()
                } else {
                    DatabaseManager.EraseCollectionDatabase()
                }

                // Success is signalled by obj true, with arg1 and arg2 at their default of 1.
                SendMessage(handler, MessageType.RESTORE, true)
            } catch (ex: SQLFeatureNotSupportedException) {
                ELog.Log("*** restoring backup (DBmgr) error -2***")

                SendMessage(handler, MessageType.RESTORE, null, -2, -2)
            } catch (ex: JSONException) {
                ELog.Log("*** restoring backup (DBmgr) error -3***")
                ELog.Log(EelException.GetErrorInfo(ex))
                SendMessage(handler, MessageType.RESTORE, null, -3, -3)
            } catch (ex: IOException) {
                ELog.Log("*** restoring backup (DBmgr) error -4***")
                ELog.Log(EelException.GetErrorInfo(ex))
                SendMessage(handler, MessageType.RESTORE, null, -4, -4)
            } catch (ex: Exception) {
                ELog.Log("*** restoring backup (DBmgr) error -5***")
                ELog.Log(EelException.GetErrorInfo(ex))
                SendMessage(handler, MessageType.RESTORE, null, -5, -5)
            }
        }

        /**
         * NONE means no match and INFO is answered with a JSON row. BASE matches the bare
         * authority, which GetFriendApps uses to find peer providers.
         */
        internal enum class ProviderUris {
            NONE,
            INFO,
            WORDS,
            LEITNER,
            LEITNER_STORE,
            STATISTICS,
            COLLECTIONS,
            PARTS,
            BASE
        }

        /**
         * Path suffixes placed after the authority, both when matching and when building sync
         * URIs. BASE's empty suffix is what lets a bare authority match.
         */
        internal val uriPathes = mapOf(ProviderUris.INFO to "/info",
                ProviderUris.WORDS to "/words",
                ProviderUris.LEITNER to "/leitner",
                ProviderUris.LEITNER_STORE to "/leitner_store",
                ProviderUris.STATISTICS to "/statistics",
                ProviderUris.COLLECTIONS to "/collections",
                ProviderUris.PARTS to "/parts",
                ProviderUris.BASE to "")

        /**
         * Set by any call to query and never cleared here. From then on, submit drops every task
         * marked restrictedForNewerApp.
         */
        @Volatile
        internal var newerAppMayExists = false

        /**
         * Returns null when a restricted task is dropped. Otherwise it registers a TaskProgress
         * with zeroed counters under a new id and submits the function, wrapped in
         * DatabaseTaskRunnable, to the pool's single thread. The function receives a progress
         * callback taking (current, max, msg, visible). Submission errors are logged and rethrown.
         */
        internal fun submit(name: String, stringResId: Int, visible: Boolean, restrictedForNewerApp: Boolean, executorId: Pool = Pool.DATABASE, function: (((current: Int, max: Int, msg: String?, visible: Boolean?) -> Unit)) -> Any?): Future<*>? {
            if (restrictedForNewerApp && newerAppMayExists) {
                ELog.Log("db task: " + name + " halted")
                return null
            }

            try {
                val id = synchronized(tasks) { lastTaskId++ }
                tasks.put(id, TaskProgress(name, stringResId, visible, 0, 0, null))
                ELog.Log("db task: " + name + " started")
                return executor[executorId.ordinal].submit(DatabaseTaskRunnable(restrictedForNewerApp, function, TaskProgressUpdater(id), name, id))
            } catch (ex: Exception) {
                ELog.Log("*** database manager fatal error ***")
                ELog.Log(EelException.GetErrorInfo(ex))
                throw ex
            }
        }
    }

    /**
     * A content provider's onCreate runs before the Application's, so the app context is
     * initialized here. Opening the databases is then queued first on the DATABASE pool.
     */
    override fun onCreate(): Boolean {
        ZApplication.Initialize(context!!.applicationContext, true)
        DatabaseManager.OpenDatabases()
        return true
    }

    /**
     * The ACTION_SYNC broadcast is sent only on the first query, before the flag is set. The
     * lookup runs on the DATABASE pool so it is ordered with local writes, and the calling thread
     * blocks on the latch until it completes.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (!DatabaseManager.newerAppMayExists) {
            val broadcast = Intent(ZApplication.ACTION_SYNC)
            LocalBroadcastManager.getInstance(context!!.applicationContext).sendBroadcast(broadcast)
        }
        DatabaseManager.newerAppMayExists = true
        val cl = CountDownLatch(1)
        var syncQuaryCursor: Cursor? = null
        // countDown sits in finally, so await returns even if the lookup throws. In that case the
        // cursor stays null and null is returned.
        submit("query", -1, false, false, function = { progress -> try { syncQuaryCursor = when (DatabaseManager.MatchUri(uri.toString())) {
            DatabaseManager.Companion.ProviderUris.INFO -> {
                // The INFO answer is one row with one "info" column holding JSON with version,
                // update_index and the app title.
                val info = SettingsManager.appPreferences.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0)
                val appName = ZApplication.appLocaleContext.resources.getString(R.string.app_title)
                val json = JSONObject()
                json.put("version", PROVIDER_VERSION)
                json.put("update_index", info)
                json.put("title", appName)
                val cursor = MatrixCursor(arrayOf("info"), 1)
                cursor.addRow(arrayOf(json.toString()))
                cursor
            }
            DatabaseManager.Companion.ProviderUris.WORDS -> wordDatabase.queryTable(0)
            DatabaseManager.Companion.ProviderUris.LEITNER -> leitnerDatabase.queryTable(0)
            // Index 1 selects the leitner store table; index 0 elsewhere selects each database's
            // main table.
            DatabaseManager.Companion.ProviderUris.LEITNER_STORE -> leitnerDatabase.queryTable(1)
            DatabaseManager.Companion.ProviderUris.STATISTICS -> statisticsDatabase.queryTable(0)
            DatabaseManager.Companion.ProviderUris.COLLECTIONS -> collectionDatabase.queryTable(0)
            DatabaseManager.Companion.ProviderUris.PARTS -> partDatabase.queryTable(0)
            else -> throw IllegalArgumentException("unsupported uri")
        } } finally {
            cl.countDown()
        } })
        cl.await()
        return syncQuaryCursor
    }


    /**
     * Writes through the provider are not supported. insert returns Uri.EMPTY, update and delete
     * return -1, and getType returns an empty string.
     */
    override fun insert(p0: Uri, p1: ContentValues?): Uri? {
        ELog.Log("Not implemented")
        return Uri.EMPTY
    }

    override fun update(p0: Uri, p1: ContentValues?, p2: String?, p3: Array<out String>?): Int {
        ELog.Log("Not implemented")
        return -1
    }

    override fun delete(p0: Uri, p1: String?, p2: Array<out String>?): Int {
        ELog.Log("Not implemented")
        return -1
    }

    override fun getType(p0: Uri): String? {
        return ""
    }
}
