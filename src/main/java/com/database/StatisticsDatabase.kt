/*
 * Wraps the statistics SQLite database, which has one row per date holding the word-count and
 * listen columns. Open restores a pending backup file, opens the database through
 * StatisticsDatabaseHelper and, when a previous-version copy exists, migrates the table and
 * deletes that copy. CursorToStatistics turns a row into a StatisticsData. UpdateStatistics writes
 * the object back to the row with the same date. Open must run before the other methods, since it
 * sets the inherited database and isOpened.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.exception.ELog
import com.talvelio.common.util.FileManager
import java.util.ArrayList

class StatisticsDatabase : BaseDatabase() {
    private lateinit var dbHelper : StatisticsDatabaseHelper

    override fun Open(context: Context) {
        dbHelper = StatisticsDatabaseHelper(context)
        // backup database - check for restore
        val backupDbFile = context.getDatabasePath(DatabaseUtil.GetBackupDbName(StatisticsDatabaseHelper.GetDBName()))
        // The backup is copied over the live file before the helper opens it, so the helper sees
        // the restored data. Deleting the backup ensures it is restored only once.
        if (backupDbFile.exists()) {
            ELog.Log("Restore s database")
            val dbFile = context.getDatabasePath(StatisticsDatabaseHelper.GetDBName())
            // backup file should restore now
            FileManager.CopyFile(backupDbFile, dbFile)

            backupDbFile.delete()
        }
        dbHelper.Initialize()
        database = dbHelper.writableDatabase
        isOpened = true
        // check for old database upgrade
        val oldDbFile = dbHelper.GetOldDB()
        // The copy's version decides what migration is needed, and deleting the copy afterwards
        // stops the migration from running again on the next Open.
        if (oldDbFile.exists()) {
            ELog.Log("Upgrading " + "s" + " database")
            val oldDb = SQLiteDatabase.openDatabase(oldDbFile.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            // Rebuilds the table by renaming it, creating it with the current schema, copying the
            // rows and dropping the old table. The INSERT names no target columns, so the new
            // table's column order must match the select order: date, word counts, then listen
            // times.
            if (oldDb.version <= 1) {
                // change statistics table
                database.beginTransaction()
                val statTable = StatisticsDatabaseHelper.TABLE_STATISTICS
                database.execSQL("ALTER TABLE " + statTable + " RENAME TO " + statTable + "_old")
                database.execSQL(StatisticsDatabaseHelper.DATABASE_CREATE)
                val columnNames = StringBuilder()
                columnNames.append(StatisticsDatabaseHelper.COLUMN_DATE)
                for (i in StatisticsDatabaseHelper.COLUMN_WORD_COUNT.indices)
                    columnNames.append(" , " + StatisticsDatabaseHelper.COLUMN_WORD_COUNT[i])
                for (i in StatisticsDatabaseHelper.COLUMN_LSTNTIME.indices)
                    columnNames.append(" , " + StatisticsDatabaseHelper.COLUMN_LSTNTIME[i])
                database.execSQL("INSERT INTO $statTable SELECT $columnNames FROM ${statTable}_old")

                database.execSQL("DROP TABLE ${statTable}_old")
                database.setTransactionSuccessful()
                database.endTransaction()
            }
            oldDb.close()
            oldDbFile.delete()
        }
    }

    fun GetAllStatistics() : ArrayList<StatisticsData> {
        val statList = ArrayList<StatisticsData>()
        val cursor = database.query(
                StatisticsDatabaseHelper.TABLE_STATISTICS, null, null,
                null, null, null, StatisticsDatabaseHelper.COLUMN_DATE + " DESC")
        // On an empty table moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val stat = CursorToStatistics(cursor)
            statList.add(stat)
            cursor.moveToNext()
        }
        // make sure to close the cursor
        cursor.close()
        return statList
    }

    fun GetTotalLstn(): Long {
        // Adds the listen columns within each row and sums that over all rows; for columns a and b
        // the query is SUM(a+b).
        val cursor = database.rawQuery("SELECT SUM(${StatisticsDatabaseHelper.COLUMN_LSTNTIME.joinToString("+")}) " +
                "FROM ${StatisticsDatabaseHelper.TABLE_STATISTICS}", null)
        cursor.moveToFirst()
        val res = if (!cursor.isAfterLast) cursor.getLong(0) else 0L
        cursor.close()
        return res
    }

    fun GetStatistics(date: Long): StatisticsData? {
        val cursor = database.query(StatisticsDatabaseHelper.TABLE_STATISTICS,
                null, StatisticsDatabaseHelper.COLUMN_DATE + " = ? ", arrayOf("" + date), null, null, null)
        cursor.moveToFirst()
        if (cursor.isAfterLast) {
            cursor.close()
            return null
        }
        val data = CursorToStatistics(cursor)
        // Make sure to close the cursor
        cursor.close()
        return data
    }

    /**
     * Every count column starts at 0, and then the date, WCW and WCY values overwrite their
     * columns.
     */
    fun AddStatistics(date: Long, wcw: Int, wcy: Int) : StatisticsData? {
        val values = ContentValues()
        for (col in StatisticsDatabaseHelper.COLUMN_WORD_COUNT) values.put(col, 0)
        for (col in StatisticsDatabaseHelper.COLUMN_LSTNTIME) values.put(col, 0)
        values.put(StatisticsDatabaseHelper.COLUMN_DATE, date)
        values.put(StatisticsDatabaseHelper.COLUMN_WORD_COUNT[StatisticsData.INDEX_WCW], wcw)
        values.put(StatisticsDatabaseHelper.COLUMN_WORD_COUNT[StatisticsData.INDEX_WCY], wcy)
        val insertId = database.insert(StatisticsDatabaseHelper.TABLE_STATISTICS, null, values)
        // insert returns the new row id, or -1 on failure, and that value is used as the date to
        // look up. The result is null when no row has that date.
        return GetStatistics(insertId)
    }

    private fun CursorToStatistics(cursor: Cursor): StatisticsData {
        val date = cursor.getLong(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_DATE))
        val wc = DoubleArray(StatisticsDatabaseHelper.COLUMN_WORD_COUNT.size)
        val listen = IntArray(StatisticsDatabaseHelper.COLUMN_LSTNTIME.size)
        for (i in wc.indices) {
            // Only the last word-count column is read as a double and keeps its fraction; the
            // other word-count columns are read as whole numbers and widened.
            if (i == wc.size - 1) {
                wc[i] = cursor.getDouble(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_WORD_COUNT[i]))
            }
            else {
                wc[i] = cursor.getInt(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_WORD_COUNT[i])).toDouble()
            }
        }
        for(i in listen.indices) listen[i] = cursor.getInt(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_LSTNTIME[i]))
        return StatisticsData(date, wc, listen)
    }

    fun UpdateStatistics(stat: StatisticsData){
        val cv = ContentValues()
        for (i in StatisticsDatabaseHelper.COLUMN_WORD_COUNT.indices)
            cv.put(StatisticsDatabaseHelper.COLUMN_WORD_COUNT[i], stat.getWordCount(i))
        for (i in StatisticsDatabaseHelper.COLUMN_LSTNTIME.indices)
            cv.put(StatisticsDatabaseHelper.COLUMN_LSTNTIME[i], stat.getListen(i))
        // The row is matched by date, so if no row has this date nothing changes.
        database.update(StatisticsDatabaseHelper.TABLE_STATISTICS, cv, "${StatisticsDatabaseHelper.COLUMN_DATE} = ${stat.date}", null)
    }

    /**
     * Both columns are reduced in one transaction and kept at zero or above by SQLite's scalar
     * max; for example, 5 reduced by 8 becomes 0.
     */
    fun ReduceAllStatisticsWC(reduceWcw: Int, reduceWcy: Int){
        ELog.Log("*** WARNING - ALL STATISTICS IS REDUCED ***")
        database.beginTransaction()
        database.execSQL("UPDATE ${StatisticsDatabaseHelper.TABLE_STATISTICS} SET " +
                "${StatisticsDatabaseHelper.COLUMN_WORD_COUNT[StatisticsData.INDEX_WCW]} = max(0, " +
                "${StatisticsDatabaseHelper.COLUMN_WORD_COUNT[StatisticsData.INDEX_WCW]} - $reduceWcw)")
        database.execSQL("UPDATE ${StatisticsDatabaseHelper.TABLE_STATISTICS} SET " +
                "${StatisticsDatabaseHelper.COLUMN_WORD_COUNT[StatisticsData.INDEX_WCY]} = max(0, " +
                "${StatisticsDatabaseHelper.COLUMN_WORD_COUNT[StatisticsData.INDEX_WCY]} - $reduceWcy)")
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    fun GetVersion(): Int {
        return StatisticsDatabaseHelper.GetVersion()
    }

    override fun erase() {
        super.erase(StatisticsDatabaseHelper.TABLE_STATISTICS)
    }

    override fun queryTable(tableIndex: Int): Cursor {
        return super.queryTable(StatisticsDatabaseHelper.TABLE_STATISTICS)
    }

    /**
     * Closing first ensures the file is no longer held open when it is deleted.
     */
    fun RemoveFile(context: Context) {
        Close()
        val file = context.getDatabasePath(StatisticsDatabaseHelper.GetDBName())
        file.delete()
    }

    override fun Initialize(updateProgress: ((Int, Int, String?) -> Unit)?) {}

    companion object {
        fun GetDBName(): String {
            return StatisticsDatabaseHelper.GetDBName()
        }
    }
}
