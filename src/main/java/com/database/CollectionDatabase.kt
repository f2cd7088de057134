/*
 * Stores collection records as JSON text in one SQLite table, keyed by the app number from
 * ZApplication plus a collection id, so the reads and writes here are scoped to the current app.
 * Open must run first: it restores a backup file if present, opens the database through
 * CollectionDatabaseHelper, and deletes any pre-upgrade copy the helper left behind. Reads turn
 * each row back into a PartData.PartCommon and skip rows that fail to parse. Writes either replace
 * a whole row or update only its JSON or checksum column.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication

import org.json.JSONObject

class CollectionDatabase() : BaseDatabase() {

    private val maxNumRecents = 10
    private lateinit var dbHelper: CollectionDatabaseHelper


    override fun Initialize(updateProgress: ((Int, Int, String?) -> Unit)?) {
        //dbhelper already initialized
    }

    override fun Open(context: Context) {
        dbHelper = CollectionDatabaseHelper(context)

        // A file named after the database with the .bk suffix counts as a backup; it is copied
        // over the live file before the helper opens it, then deleted so the restore happens only
        // once.
        var collectionDb = context.getDatabasePath(DatabaseUtil.GetBackupDbName(GetDBName()))
        if (collectionDb.exists()) {
            ELog.Log("Restore c database")
            var destCollectionDb = context.getDatabasePath(GetDBName())
            FileManager.CopyFile(collectionDb, destCollectionDb)
            collectionDb.delete()
        }

        // Throws if opening hit a downgrade or a failed upgrade copy; database then stays
        // unassigned and isOpened stays false.
        dbHelper.Initialize()
        database = dbHelper.writableDatabase
        isOpened = true

        // GetOldDB names the copy that onUpgrade writes when the schema version rises; here it is
        // opened, closed and deleted.
        collectionDb = dbHelper.GetOldDB()
        if (collectionDb.exists()) {
            ELog.Log("Upgrading c database")
            val oldDB = SQLiteDatabase.openDatabase(collectionDb.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            oldDB.version
            database.version
            //TODO upgrade db
            oldDB.close()
            collectionDb.delete()
        }
    }

    fun GetCollections(): Array<PartData.PartCommon> {
        val result = ArrayList<PartData.PartCommon>()
        // Rows come most recent visit first, since last_visit holds the seconds stamp written by
        // AddCollection.
        val cursor = database.rawQuery("SELECT * FROM " + CollectionDatabaseHelper.TABLE_COLLECTION + " WHERE " + CollectionDatabaseHelper.COLUMN_APP + " = ? ORDER BY " + CollectionDatabaseHelper.COLUMN_LAST_VISIT + " DESC ", arrayOf(ZApplication.appNum.toString()))
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty array is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            try {
                result.add(CursorToCollection(cursor))
            } catch (e: Exception) {
                ELog.Log("*** error parsing collection in db ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
            cursor.moveToNext()
        }
        cursor.close()
        return result.toTypedArray()
    }

    fun AddCollection(collection: PartData.PartCommon, updateOnly: Boolean) {
        // updateOnly rewrites just the JSON of an existing row, leaving last_visit and checksum
        // untouched; if no row matches, nothing is written.
        if (updateOnly) {
            val values = ContentValues()
            values.put(CollectionDatabaseHelper.COLUMN_COLLECTION, collection.toJsonString())
            database.update(CollectionDatabaseHelper.TABLE_COLLECTION, values, CollectionDatabaseHelper.COLUMN_APP + " = ? AND " + CollectionDatabaseHelper.COLUMN_ID + " = ?", arrayOf(ZApplication.appNum.toString(), collection.id.toString()))
        } else {
            // INSERT OR REPLACE on the (app, id) key removes any existing row first, so checksum
            // becomes null and last_visit is set to now in whole seconds, e.g. 12345 ms gives 12.
            database.execSQL("INSERT OR REPLACE INTO " + CollectionDatabaseHelper.TABLE_COLLECTION + " ( " + CollectionDatabaseHelper.COLUMN_APP + ", " + CollectionDatabaseHelper.COLUMN_ID + ", " + CollectionDatabaseHelper.COLUMN_COLLECTION + ", " + CollectionDatabaseHelper.COLUMN_LAST_VISIT + ") VALUES (?, ?, ?, ?) ;",
                    arrayOf<Any>(ZApplication.appNum, collection.id, collection.toJsonString(), System.currentTimeMillis() / 1000))
        }
    }

    fun RemoveCollection(collectionId: Int) {
        database.delete(CollectionDatabaseHelper.TABLE_COLLECTION,
                CollectionDatabaseHelper.COLUMN_APP + "=? AND "
                        + CollectionDatabaseHelper.COLUMN_ID + "=?",
                arrayOf(ZApplication.appNum.toString(), collectionId.toString()));
    }

    /**
     * Maps each collection id of the current app to its stored checksum; a row never given a
     * checksum maps to null.
     */
    fun GetChecksums(): Map<Int, String> {
        val cursor = database.rawQuery("SELECT " +
                CollectionDatabaseHelper.COLUMN_ID + ", " +
                CollectionDatabaseHelper.COLUMN_CHECKSUM +
                " FROM " + CollectionDatabaseHelper.TABLE_COLLECTION +
                " WHERE " + CollectionDatabaseHelper.COLUMN_APP + " = ? ", arrayOf(ZApplication.appNum.toString()))
        val result = HashMap<Int, String>()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val id = cursor.getInt(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_ID))
            val checksum = cursor.getString(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_CHECKSUM))
            result.put(id, checksum)
            cursor.moveToNext()
        }
        cursor.close()
        return result
    }

    /**
     * Changes no rows if the collection is absent; a later full AddCollection clears this value
     * again.
     */
    fun UpdateChecksum(collectionId: Int, checksum: String) {
        val values = ContentValues()
        values.put(CollectionDatabaseHelper.COLUMN_CHECKSUM, checksum)
        database.update(CollectionDatabaseHelper.TABLE_COLLECTION, values,
                CollectionDatabaseHelper.COLUMN_APP + " = ? AND "
                        + CollectionDatabaseHelper.COLUMN_ID + " = ?",
                arrayOf(ZApplication.appNum.toString(), collectionId.toString()))
    }


    fun GetVersion(): Int {
        return database.version;
    }

    /**
     * Deletes every row in the table, for all app numbers, not only the current one.
     */
    public override fun erase() {
        erase(CollectionDatabaseHelper.TABLE_COLLECTION)
    }

    /**
     * tableIndex is ignored; the whole table is returned.
     */
    public override fun queryTable(tableIndex: Int): Cursor {
        return queryTable(CollectionDatabaseHelper.TABLE_COLLECTION)
    }

    /**close database at first
     * never try to open db after calling this
     */
    fun RemoveFile(context: Context) {
        // Close runs first so the open handle is released before the file is removed.
        Close()
        context.getDatabasePath(GetDBName()).delete()
    }

    companion object {

        /**
         * Parses the JSON column; a malformed string throws, which GetCollections catches. The id
         * check runs only when JVM assertions are enabled.
         */
        private fun CursorToCollection(cursor: Cursor): PartData.PartCommon {
            val id = cursor.getInt(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_ID))
            val collectionStr = cursor.getString(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_COLLECTION))
            val result = PartData.PartCommon(JSONObject(collectionStr))
            assert(result.id == id.toInt())
            return result
        }

        fun GetDBName(): String {
            return CollectionDatabaseHelper.GetDBName()
        }
    }
}
