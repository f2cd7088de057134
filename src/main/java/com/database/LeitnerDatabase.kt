/*
 * Keeps a word-review table in an on-device SQLite database and mirrors it in a process-wide
 * in-memory SparseArray keyed by word id, so reads never touch the database. Open must run first:
 * it restores a pending backup file, prepares and opens the database, and migrates stored JSON
 * addresses when an older database file is still present. Initialize then loads every row into the
 * cache. After that, each add, update and remove writes both the cache and the database, and
 * removal can first copy the row into a store table.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.SparseArray

import com.exception.ELog
import com.exception.EelException
import com.manage.ResourceManager
import com.talvelio.common.util.FileManager

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject

class LeitnerDatabase : BaseDatabase() {
    private lateinit var dbHelper: LeitnerDatabaseHelper

    companion object {
        /**
         * The cache lives in the companion object, so all instances share it. It stays null until
         * Initialize runs, so every getter and mutator that dereferences it with !! needs
         * Initialize to have run first. Volatile makes a newly assigned map visible to other
         * threads.
         */
        @Volatile
        private var leitners: SparseArray<LeitnerData>? = null

        fun GetDBName(): String {
            return LeitnerDatabaseHelper.GetDBName()
        }
    }

    override fun Open(context: Context) {
        dbHelper = LeitnerDatabaseHelper(context)

        //Check If There Is Backup Exist copy it And Remove It
        val backupFileName = DatabaseUtil.GetBackupDbName(GetDBName())
        // The backup is restored before dbHelper.Initialize, so any creation or upgrade step works
        // on the restored file. The backup is deleted afterwards so it is only applied once.
        val backupFile = context.getDatabasePath(backupFileName)
        if (backupFile.exists()) {
            ELog.Log("Restore l database")
            val dbFile = context.getDatabasePath(LeitnerDatabaseHelper.GetDBName())
            FileManager.CopyFile(backupFile, dbFile)
            //Remove Backup
            backupFile.delete()
        }

        // Create or update DB if necessary.
        dbHelper.Initialize()

        // The writable handle is assigned before the migration block because GetAllLeitners and
        // the UPDATE statements below use it.
        database = dbHelper.writableDatabase
        isOpened = true

        // Upgrade the old database to the new version if needed
        val file = dbHelper.GetOldDB()
        if (file.exists()) {
            ELog.Log("Upgrading l database")
            // The old file is opened only to read its version number. NO_LOCALIZED_COLLATORS skips
            // setting up locale collators for this short-lived connection.
            val oldPrimeDB = SQLiteDatabase.openDatabase(file.absolutePath, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS)

            var oldVersion = oldPrimeDB.version
            val curVersion = database.version

            // The version checks are cumulative, not exclusive. An old version of 1 runs both the
            // audio-name rewrite and the appNum step, while 2 runs only the second. If the old
            // version is not lower than the current one, no step runs, but the old file is still
            // closed and deleted below.
            if(oldVersion < curVersion){
                if(oldVersion <= 1){
                    val inputStream = context.assets.open("v7_0_0_files_map.csv")

                    // Each CSV line becomes an old-name to new-name pair with whitespace trimmed.
                    // For example, "a.mp3, b.mp3" maps "a.mp3" to "b.mp3". Lines with fewer than
                    // two fields all collapse into one "NA" to "NA" entry, and for duplicate keys
                    // toMap keeps the last line.
                    val audioNameMap = inputStream.bufferedReader()
                            .readLines().map {
                                val values = it.split(",")
                                if (values.size < 2)
                                    "NA" to "NA"
                                else {
                                    values[0].trim() + "" to values[1].trim()
                                }
                            }.toMap()
                    database.beginTransaction()

                    // Rows are read from the current database, not the old file, so the migration
                    // rewrites addresses already present in the new schema.
                    val leitners = GetAllLeitners(null)
                    for (i in 0 until leitners.size()) {
                        val leitnerKey = leitners.keyAt(i)
                        val leitnerObj = leitners.get(leitnerKey)
                        if(!TextUtils.isEmpty(leitnerObj.address)) {
                            try {
                                val jObj = JSONObject(leitnerObj.address)
                                val audioName = jObj.getString("audioName")
                                // Only addresses whose audioName has a mapping are changed. With
                                // the example mapping, audioName becomes DIR_CONTENTS + "/b.mp3".
                                // A row whose address is not valid JSON, or has no audioName,
                                // throws and is only logged, and the loop moves on to the next
                                // row.
                                if (audioNameMap.containsKey(audioName)) {
                                    val newAudioName = audioNameMap[audioName]
                                    try {
                                        jObj.put("audioName", ResourceManager.DIR_CONTENTS + "/" + newAudioName)
                                        leitnerObj.address = jObj.toString()
                                        database.execSQL("UPDATE " + LeitnerDatabaseHelper.TABLE_LEITNER +
                                                " SET  " + LeitnerDatabaseHelper.COLUMN_ADDRESS + " = ? " +
                                                " WHERE " + LeitnerDatabaseHelper.COLUMN_WORD_ID + " = " + leitnerObj.wordId,
                                                arrayOf<Any>(jObj.toString()))
                                    } catch (ex: Exception) {
                                        ELog.Log(EelException.GetErrorInfo(ex))
                                    }
                                }
                            } catch (ex: Exception) {
                                ELog.Log(EelException.GetErrorInfo(ex))
                            }
                        }
                    }
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
                if (oldVersion <= 2){
                    database.beginTransaction()
                    val leitners = GetAllLeitners(null)
                    for (i in 0 until leitners.size()) {
                        val leitnerKey = leitners.keyAt(i)
                        val leitnerObj = leitners.get(leitnerKey)
                        if(!TextUtils.isEmpty(leitnerObj.address)) {
                            try {
                                val jObj = JSONObject(leitnerObj.address)
                                // Every non-empty, parseable address gets appNum set to 1,
                                // replacing any existing value, and the row is written back by
                                // word id.
                                jObj.put("appNum", 1)
                                database.execSQL("UPDATE " + LeitnerDatabaseHelper.TABLE_LEITNER +
                                        " SET  " + LeitnerDatabaseHelper.COLUMN_ADDRESS + " = ? " +
                                        " WHERE " + LeitnerDatabaseHelper.COLUMN_WORD_ID + " = " + leitnerObj.wordId,
                                        arrayOf<Any>(jObj.toString()))
                            } catch (ex: Exception) {
                                ELog.Log(EelException.GetErrorInfo(ex))
                            }
                        }
                    }
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
            }

            //close old database connection
            oldPrimeDB.close()
            //remove old database file
            file.delete()
        }
    }

    // Cache the table in memory
    override fun Initialize(progressCallback: ((Int, Int, String?) -> Unit)?) {
        leitners = GetAllLeitners(progressCallback)
    }

    /**
     * Loads the whole table into a SparseArray sized to the row count and keyed by word id, so a
     * repeated id keeps the last row read. The callback first gets (0, rows), then one call after
     * every 500th row. With 1200 rows, it gets (0,1200), (500,1200) and (1000,1200), with no final
     * call at 1200. An empty table yields an empty array after the single (0, 0) call.
     */
    private fun GetAllLeitners(progressCallback: ((Int, Int, String?) -> Unit)?): SparseArray<LeitnerData> {
        val cursor = database.query(LeitnerDatabaseHelper.TABLE_LEITNER, null, null, null,
                null, null, null)
        val rows = cursor.count

        val leintners = SparseArray<LeitnerData>(rows)

        var index = 0
        progressCallback?.invoke(0, rows, null)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val leinter = CursorToLeitner(cursor)
            leintners.put(leinter.wordId, leinter)
            //fire progress message each 500 row
            if (++index % 500 == 0) {
                progressCallback?.invoke(index, rows, null)
            }
            cursor.moveToNext()
        }
        // make sure to close the cursor
        cursor.close()
        return leintners
    }

    fun GetLeitner(PWordId: Int): LeitnerData? {
        // Returns a new LeitnerData built from the cached entry rather than the cached instance,
        // and null when the id is not cached.
        val result: LeitnerData? = leitners!![PWordId]
        return if (result != null)
            LeitnerData(result)
        else
            null
    }

    /**
     * The ids come back in the SparseArray's key order, which is ascending.
     */
    fun GetLeitnerList(): IntArray {
        val leintners = leitners!!
        val result = IntArray(leintners.size())
        for (index in 0 until leintners.size()) {
            result[index] = leitners!!.keyAt(index)
        }
        return result
    }

    fun AddLeitner(PWordId: Int, PDate: Long, PAddress: String, PSentence: String) {
        // A new entry always starts with zero right and zero wrong answers. Putting it into the
        // cache replaces any entry already cached under the same id.
        val existItem = LeitnerData(PWordId, PDate, 0, 0, PAddress, PSentence)
        leitners!!.put(PWordId, existItem)

        val values = ContentValues()
        values.put(LeitnerDatabaseHelper.COLUMN_WORD_ID, PWordId)
        values.put(LeitnerDatabaseHelper.COLUMN_DATE, PDate)
        values.put(LeitnerDatabaseHelper.COLUMN_RIGHT_ANSWER, 0)
        values.put(LeitnerDatabaseHelper.COLUMN_WRONG_ANSWER, 0)
        values.put(LeitnerDatabaseHelper.COLUMN_ADDRESS, PAddress)
        values.put(LeitnerDatabaseHelper.COLUMN_SENTENCE, PSentence)

        database.insert(LeitnerDatabaseHelper.TABLE_LEITNER, null, values)
    }

    fun RemoveLeitner(PWordId: Int, addToStore: Boolean) {
        if (addToStore) {
            // The row is copied into the store table before the delete below, since the copy reads
            // from the main table. INSERT OR REPLACE overwrites a store row that conflicts with
            // the copied one.
            database.execSQL("INSERT OR REPLACE INTO "+
                    LeitnerDatabaseHelper.TABLE_STORE + " SELECT * FROM "+ LeitnerDatabaseHelper.TABLE_LEITNER +
                    " WHERE " +LeitnerDatabaseHelper.COLUMN_WORD_ID + "="+PWordId+";")

            //Update Date
            val date = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            val updateStoreValues = ContentValues()
            updateStoreValues.put(LeitnerDatabaseHelper.COLUMN_DATE, date.millis)
            database.update(LeitnerDatabaseHelper.TABLE_STORE, updateStoreValues,
                    LeitnerDatabaseHelper.COLUMN_WORD_ID + "=" + PWordId, null)
        }

        // The row is deleted from both the table and the cache whether or not it was copied. An id
        // that does not exist leaves both unchanged.
        database.delete(LeitnerDatabaseHelper.TABLE_LEITNER, LeitnerDatabaseHelper.COLUMN_WORD_ID + " = ? ",
                arrayOf("" + PWordId))
        leitners!!.remove(PWordId)
    }

    /**
     * Columns are looked up by name, so the mapping does not depend on column order in the table
     * schema.
     */
    private fun CursorToLeitner(cursor: Cursor): LeitnerData {
        val wordId = cursor.getInt(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_WORD_ID))
        val date = cursor.getLong(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_DATE))
        val rightAnswer = cursor.getInt(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_RIGHT_ANSWER))
        val wrongAnswer = cursor.getInt(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_WRONG_ANSWER))
        val address = cursor.getString(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_ADDRESS))
        val sentence = cursor.getString(cursor.getColumnIndex(LeitnerDatabaseHelper.COLUMN_SENTENCE))

        return LeitnerData(wordId, date, rightAnswer, wrongAnswer, address, sentence)
    }

    fun UpdateLeitner(PLeithner: LeitnerData) {
        // The cache receives a new LeitnerData built from the argument, not the caller's object.
        // The database row is then updated by word id, and word id itself is never changed.
        leitners!!.put(PLeithner.wordId, LeitnerData(PLeithner))
        this.UpdateLeitnerInDb(PLeithner)
    }

    private fun UpdateLeitnerInDb(PLeitner: LeitnerData) {
        val values = ContentValues()

        values.put(LeitnerDatabaseHelper.COLUMN_DATE, PLeitner.date)
        values.put(LeitnerDatabaseHelper.COLUMN_RIGHT_ANSWER, PLeitner.rightAns)
        values.put(LeitnerDatabaseHelper.COLUMN_WRONG_ANSWER, PLeitner.wrongAns)
        values.put(LeitnerDatabaseHelper.COLUMN_ADDRESS, PLeitner.address)
        values.put(LeitnerDatabaseHelper.COLUMN_SENTENCE, PLeitner.sentence)

        database.update(LeitnerDatabaseHelper.TABLE_LEITNER, values,
                LeitnerDatabaseHelper.COLUMN_WORD_ID + " = " + PLeitner.wordId, null)
    }

    fun GetVersion(): Int {
        return this.dbHelper.GetVersion()
    }

    /**
     * Erase clears both the main table and the store table.
     */
    override fun erase() {
        super.erase(LeitnerDatabaseHelper.TABLE_LEITNER)
        super.erase(LeitnerDatabaseHelper.TABLE_STORE)
    }

    override fun queryTable(tableIndex: Int): Cursor {
        // Any non-zero table index selects the store table; only zero selects the main table.
        if(tableIndex != 0)
            return super.queryTable(LeitnerDatabaseHelper.TABLE_STORE)
        else
            return super.queryTable(LeitnerDatabaseHelper.TABLE_LEITNER)
    }

    fun RemoveFile(context: Context) {
        // The database is closed before its file is deleted, so this instance holds no open
        // connection to the removed file.
        Close()
        val file = context.getDatabasePath(LeitnerDatabaseHelper.GetDBName())
        //delete current Database file
        file.delete()
    }
}
