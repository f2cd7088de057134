/*
 * Shared base for SQLite wrappers: a subclass's Open assigns database and sets isOpened, and the
 * helpers here then run raw SQL against it. EndTransaction always marks the transaction successful
 * before ending it, so every BeginTransaction/EndTransaction pair commits. OverwriteData replaces
 * a table's rows with another cursor's rows and then calls the subclass's Initialize.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class BaseDatabase() {

    /**
     * lateinit, so every method here throws if called before a subclass's Open has assigned it.
     */
    lateinit var database: SQLiteDatabase
    var isOpened: Boolean = false
        protected set

    fun BeginTransaction() {
        database.beginTransaction()
    }

    fun EndTransaction() {
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    fun erase(table: String) {
        database.execSQL("DELETE FROM $table")
        // VACUUM shrinks the file after the delete; SQLite rejects it inside an open transaction.
        database.execSQL("VACUUM")
    }

    fun Vacume() {
        //reclaim unused space
        database.execSQL("VACUUM")
    }

    fun Close() {
        database.close()
        isOpened = false
    }

    fun queryTable(table: String): Cursor {
        return database.rawQuery("SELECT * FROM $table", null)
    }

    fun OverwriteData(table: String, cursor: Cursor, updateProgress: (Int, Int, String?) -> Unit) {
        database.execSQL("DELETE FROM $table")
        val values = ContentValues()
        if (cursor.moveToFirst()) {
            do {
                values.clear()
                var j = 0

                for (name in cursor.columnNames) {
                    // Blobs are copied as bytes; every other column type goes through getString,
                    // so numbers are stored as their text form and nulls stay null.
                    if (cursor.getType(j) == Cursor.FIELD_TYPE_BLOB) {
                        values.put(name, cursor.getBlob(j))
                    } else {
                        values.put(name, cursor.getString(j))
                    }
                    j++
                }
                database.insert(table, null, values)
            } while (cursor.moveToNext())
        }
        Initialize(updateProgress)
    }

    abstract fun Open(context: Context)

    abstract fun Initialize(updateProgress: ((Int, Int, String?) -> Unit)?)

    abstract fun erase()

    abstract fun queryTable(tableIndex: Int): Cursor
}
