/*
 * Keeps per-part rows (id, listen time, last visit, player position, app number) in one SQLite
 * table and migrates that table from older layouts. Open must run before any query. It restores a
 * backup file if one exists and lets the helper initialize and open the writable database. Then,
 * when the helper has left an old-database copy, it reads that copy's version, applies each needed
 * migration step in order, and deletes the copy. Queries and writes go through the database handle
 * that Open sets, and most of them filter or tag rows with ZApplication.appNum.
 */
package com.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.database.PartData.PartCommon
import com.database.PartDatabaseHelper.Companion.COLUMN_APP
import com.database.PartDatabaseHelper.Companion.COLUMN_ID
import com.database.PartDatabaseHelper.Companion.COLUMN_LAST_VISIT
import com.database.PartDatabaseHelper.Companion.COLUMN_LSTNTIME
import com.database.PartDatabaseHelper.Companion.COLUMN_PLAYER_POS
import com.database.PartDatabaseHelper.Companion.DATABASE_CREATE
import com.database.PartDatabaseHelper.Companion.TABLE_PART
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.UserAccountManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import org.json.JSONObject

class PartDatabase : BaseDatabase() {
    private lateinit var dbHelper: PartDatabaseHelper

    override fun Initialize(updateProgress: ((current: Int, total: Int, why: String?) -> Unit)?) {
    }

    override fun Open(context: Context) {
        dbHelper = PartDatabaseHelper(context)
        // A backup file, when present, overwrites the live database file before the helper opens
        // it and is then deleted, so the restore happens only once.
        val backupDatabase = context.getDatabasePath(DatabaseUtil.GetBackupDbName(PartDatabaseHelper.GetDBName()))
        if (backupDatabase.exists()) {
            ELog.Log("Restore p database")
            //replace database with the backup
            val newDbPath = context.getDatabasePath(PartDatabaseHelper.GetDBName())
            FileManager.CopyFile(backupDatabase, newDbPath)

            backupDatabase.delete()
        }
        dbHelper.Initialize()

        database = dbHelper.writableDatabase
        isOpened = true

        /**
         * phase 2 update
         */
        //firstly the old SQLiteDB phase update
        val oldDBPath = dbHelper.GetOldDB()
        if (oldDBPath.exists()) {
            ELog.Log("Upgrading p database")
            val old = SQLiteDatabase.openDatabase(
                oldDBPath.absolutePath,
                null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS
            )
            val oldVersion = old.version
            if (oldVersion < database.version) {
                // Each step renames the current table, recreates it from DATABASE_CREATE, copies
                // rows across with app set to 1 and last visit and player position set to 0, then
                // drops the renamed table, all inside one transaction.
                if (oldVersion <= 3) {
                    val newCols = "$COLUMN_APP , $COLUMN_LAST_VISIT , $COLUMN_PLAYER_POS , " + COLUMN_ID + " , " + COLUMN_LSTNTIME
                    // In this step listen time is also reset to 0, so only the id is carried over
                    // from the old rows.
                    val convertToOldcols = "1 , 0 , 0 , " + COLUMN_ID + " , 0 AS " + COLUMN_LSTNTIME
                    val renameTable = TABLE_PART + "_old"
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE $TABLE_PART RENAME TO $renameTable")
                    database.execSQL(DATABASE_CREATE)
                    database.execSQL(
                        "INSERT INTO $TABLE_PART ( $newCols )  SELECT $convertToOldcols FROM $renameTable"
                    )
                    database.execSQL("DROP TABLE $renameTable")
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
                if (oldVersion <= 4) {
                    val cols = COLUMN_ID + " , " + COLUMN_LSTNTIME
                    val oldTable = "$TABLE_PART" + "_old"
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE $TABLE_PART RENAME TO $oldTable")
                    database.execSQL(DATABASE_CREATE)
                    database.execSQL("INSERT INTO $TABLE_PART ( $COLUMN_APP , $COLUMN_LAST_VISIT , $COLUMN_PLAYER_POS , $cols )  SELECT 1 , 0 , 0 , $cols FROM $oldTable")
                    database.execSQL("DROP TABLE $oldTable")
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
                // Besides rebuilding the table, this step keeps only rows whose listen time is
                // above 0. Before that, it scans all rows and records ids that are exact multiples
                // of 1000 as collection ids: an id of 3000 adds 3 to cids. The scan runs before
                // the rebuild because the filter can remove those rows.
                if (oldVersion <= 5) {
                    //add col app num
                    //keep only parts with listen time
                    //ids that are multiples of 1000 mark collections whose briefs are fetched again
                    val c = database.query(
                        TABLE_PART, null, null,
                        null, null, null, null
                    )
                    val cids = ArrayList<Long>()// collection ids
                    c.moveToFirst()
                    while (!c.isAfterLast) {
                        val id = c.getLong(c.getColumnIndex(COLUMN_ID))
                        if (id % 1000 == 0L) cids.add(id / 1000)
                        c.moveToNext()
                    }
                    c.close()
                    val selectCols = arrayOf(
                        "1 AS $COLUMN_APP", "0 AS $COLUMN_LAST_VISIT", "0 AS $COLUMN_PLAYER_POS",
                        COLUMN_ID, COLUMN_LSTNTIME
                    )
                    val newCols = arrayOf(COLUMN_APP, COLUMN_LAST_VISIT, COLUMN_PLAYER_POS, COLUMN_ID, COLUMN_LSTNTIME)
                    val renameTable = "$TABLE_PART" + "_old "
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE $TABLE_PART RENAME TO $renameTable")
                    database.execSQL(DATABASE_CREATE)
                    database.execSQL(
                        "INSERT INTO $TABLE_PART ( " + "${newCols.joinToString(" , ")}"
                                + " ) SELECT "
                                + selectCols.joinToString(" , ")
                                + " FROM $renameTable WHERE $COLUMN_LSTNTIME > 0"
                    )
                    database.execSQL("DROP TABLE $renameTable")
                    database.setTransactionSuccessful()
                    database.endTransaction()
                    // Only when login data is available, one network request is made for each
                    // collection id to ask for its brief, sending the id multiplied back by 1000
                    // (3 is sent as "3000"). Each successful response is parsed as UTF-8 JSON into
                    // PartCommon and passed to DatabaseManager.AddCollectionToDb; parse or insert
                    // errors are only logged.
                    if (UserAccountManager.LoginDataAvailable()) {
                        for (i in cids) {
                            NetworkIO(
                                "get collection brief (db)",
                                "collection.php",
                                "GET",
                                NetworkIO.RETURN_BYTE_ARRAY,
                                getParameters = hashMapOf("id" to (1000 * i).toString(), "brief" to "1"),
                                onFinish = { succ: Boolean, response: ByteArray ->
                                    if (succ) {
                                        try {
                                            val jsonObject = JSONObject(String(response, kotlin.text.Charsets.UTF_8))
                                            val comm = PartCommon(jsonObject)
                                            DatabaseManager.AddCollectionToDb(comm, false)
                                        } catch (e: Exception) {
                                            ELog.Log("*** holding collections failed (db) ***")
                                            ELog.Log(String(response, kotlin.text.Charsets.UTF_8))
                                            ELog.Log(EelException.GetErrorInfo(e))
                                        }
                                    }
                                }
                            ).Start()
                        }
                    }
                }

            }
            // The old copy is deleted whether or not any step ran, so later opens skip this phase.
            old.close()
            oldDBPath.delete()
        }
    }

    /**
     * Returns null when no row has this id. Unlike GetParts, this query does not filter by app
     * number.
     */
    fun GetPart(id: Int): PartVariableData? {
        val cursor = database.rawQuery(
            "SELECT * FROM $TABLE_PART WHERE $COLUMN_ID=?",
            arrayOf(id.toString())
        )
        cursor.moveToFirst()
        var result: PartVariableData? = null
        if (!cursor.isAfterLast)
            result = CursorToPart(cursor)
        cursor.close()
        return result
    }

    /**
     * @param parts ids of parts to fetch, if null, all parts of the current app are fetched
     * @param onFound called with part number , part data (null if not stored), current partOrder, total numberOfParts
     */
    fun GetParts(
        parts: IntArray?, onFound: (id: Int, part: PartVariableData?, currentPartOrder: Int, totalParts: Int) -> Unit

    ) {
        // The requested ids are written into the IN list as text, while the app number is passed
        // as a bound argument.
        val selectionArgs = parts?.joinToString(",")
        var i = 0
        val foundId = ArrayList<Int>(parts?.size ?: 0)
        val cursor = if (parts == null) database.rawQuery(
            "SELECT * FROM $TABLE_PART WHERE $COLUMN_APP = ?",
            arrayOf(ZApplication.appNum.toString())
        )
        else
            database.rawQuery(
                "SELECT * FROM $TABLE_PART WHERE $COLUMN_APP = ? AND $COLUMN_ID IN( $selectionArgs )",
                arrayOf(ZApplication.appNum.toString())
            )
        // count is the number of requested ids, or the number of rows when all parts are fetched.
        // The counter passed as currentPartOrder therefore runs from 1 up over found and missing
        // parts together.
        val count = if (parts != null) parts.size else cursor.count

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            i++
            val p = CursorToPart(cursor)
            foundId.add(p.id)
            onFound(p.id, p, i, count)
            cursor.moveToNext()
        }
        cursor.close()
        // Ids that produced no row are reported afterwards with null data. For parts [1, 2, 5]
        // with rows for 1 and 5, the two found parts come first with orders 1 and 2, then id 2
        // arrives with null, order 3 and total 3. minus drops every occurrence of a found id, so a
        // duplicated found id is never reported as missing.
        parts?.let {
            val notExistedPartIds = it.toCollection(ArrayList<Int>()).minus(foundId)
            notExistedPartIds.forEach { nopart ->
                i++
                onFound(nopart, null, i, count)
            }
        }
    }

    /**
     * SQLite REPLACE deletes any existing row that conflicts on a unique key before inserting, so
     * this call both creates and overwrites. The row is always tagged with the current app number.
     */
    fun UpdatePart(part: PartVariableData) {
        database.execSQL(
            "REPLACE INTO $TABLE_PART ($COLUMN_APP, $COLUMN_ID, $COLUMN_LSTNTIME, $COLUMN_LAST_VISIT, $COLUMN_PLAYER_POS) " +
                    "values (?,?,?,?,?)", arrayOf(
                ZApplication.appNum.toString(), part.id.toString(), part.lstnTime.toString(),
                part.lastVisit.toString(), part.playerPos.toString()
            )
        )
    }

    /**
     * Reads the version of the open database itself rather than a constant.
     */
    fun GetVersion(): Int {
        return database.version
    }

    override fun erase() {
        super.erase(TABLE_PART)
    }

    /**
     * tableIndex is ignored; this always queries the part table.
     */
    override fun queryTable(tableIndex: Int): Cursor {
        return super.queryTable(TABLE_PART)
    }

    /**
     * Close runs before the delete, so no open connection remains on the file being removed.
     */
    fun RemoveFile(context: Context) {
        Close()
        val f = context.getDatabasePath(PartDatabaseHelper.GetDBName())
        f.delete()
    }


    companion object {

        fun GetDBName() = PartDatabaseHelper.GetDBName()

        /**
         * Columns are looked up by name, so their order in the table does not matter. Values go
         * into PartVariableData in the order id, listen time, last visit, player position.
         */
        private fun CursorToPart(cursor: Cursor): PartVariableData {
            val partId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID))
            val partLstn = cursor.getFloat(cursor.getColumnIndex(COLUMN_LSTNTIME))
            val partVisit = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_VISIT))
            val partPlyr = cursor.getLong(cursor.getColumnIndex(COLUMN_PLAYER_POS))
            return PartVariableData(partId, partLstn, partVisit, partPlyr)
        }
    }
}
