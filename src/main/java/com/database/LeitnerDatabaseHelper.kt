/*
 * Defines the SQLite open helper for a database holding two tables, leitner and store, which share
 * one column layout keyed by word id. Creating the database builds both tables. An upgrade changes
 * no schema: it copies the existing database file to a separate old-database path, which GetOldDB
 * returns so that other code can migrate from it. A downgrade is refused. A failure in either
 * callback records a code in error and throws, and Initialize, which triggers these callbacks,
 * turns a recorded code into a specific exception.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talvelio.common.util.FileManager
import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

internal class LeitnerDatabaseHelper(private val context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    private var error: String = ""
    override fun onCreate(database: SQLiteDatabase){
        database.execSQL(DATABASE_CREATE)
        database.execSQL(DATABASE_STORE_CREATE)
    }

    /**
     * Runs inside getWritableDatabase when the stored version is below DATABASE_VERSION. If the
     * copy fails, error is set before throwing, so Initialize reports a copy failure instead of
     * passing on the raw exception.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            val yourDB = context.getDatabasePath(DATABASE_NAME)
            // keep a copy of the pre-upgrade database for migration
            FileManager.CopyFile(yourDB, context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME)))
        } catch (e: IOException) {
            error = "code 2"
            throw RuntimeException(e.toString())
        }

    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error = "code 1"
        throw RuntimeException("cannot downgrade app")
    }

    companion object {
        // database version
        private const val DATABASE_VERSION = 3
        // database name
        private const val DATABASE_NAME = "eelldb.db"
        fun GetDBName(): String {
            return DATABASE_NAME
        }

        // table names
        val TABLE_LEITNER = "leitner"
        val TABLE_STORE = "store"

        // column names
        val COLUMN_RIGHT_ANSWER = "right_answer"
        val COLUMN_WRONG_ANSWER = "wrong_answer"
        val COLUMN_DATE = "date"
        val COLUMN_WORD_ID = "word_id"
        val COLUMN_SENTENCE = "sentence"
        val COLUMN_ADDRESS = "address"

        var DATABASE_DELETE = "drop table IF EXISTS $TABLE_LEITNER ;"
        var DATABASE_STORE_DELETE = "drop table IF EXISTS $TABLE_STORE ;"

        /**
         * Both create statements use this string, so leitner and store always get identical
         * columns, with word_id as the primary key.
         */
        private val columnDefinitions = "($COLUMN_WORD_ID INTEGER PRIMARY KEY NOT NULL, " +
                "$COLUMN_DATE INTEGER NOT NULL, " + "$COLUMN_RIGHT_ANSWER INTEGER NOT NULL, " +
                "$COLUMN_WRONG_ANSWER INTEGER NOT NULL, $COLUMN_ADDRESS TEXT, " +
                "$COLUMN_SENTENCE TEXT NOT NULL );"

        // Database creation SQL statement
        var DATABASE_CREATE: String? = "create table IF NOT EXISTS $TABLE_LEITNER$columnDefinitions"

        var DATABASE_STORE_CREATE: String? = "create table IF NOT EXISTS $TABLE_STORE$columnDefinitions"

    }

    /**
     * Opening the writable database is what fires onCreate, onUpgrade or onDowngrade. A
     * RuntimeException is swallowed only when a callback has set error, and the code is then
     * reported below: code 1 becomes SQLFeatureNotSupportedException, and any other code becomes a
     * generic Exception that includes it.
     */
    fun Initialize(){
        try {
            this.writableDatabase
        } catch (e: RuntimeException) {
            if (error.isEmpty()) throw e
        }
        if (error.isNotEmpty())
            if (error == "code 1")
                throw SQLFeatureNotSupportedException("cannot downgrade")
            else throw Exception("Error copying database. $error")
    }

    fun GetVersion(): Int {
        return DATABASE_VERSION
    }

    internal fun GetOldDB(): File {
        return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
    }
}
