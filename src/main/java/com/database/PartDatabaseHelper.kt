/*
 * Opens the parts SQLite database and creates the parts table on first use. Instead of changing
 * the schema, an upgrade copies the current database file to an old-name path, which GetOldDB
 * returns so the caller can migrate from it after opening. onUpgrade and onDowngrade record a code
 * in the shared error field and throw. Initialize opens the database, catches that
 * RuntimeException and rethrows it as a typed exception based on the code.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talvelio.common.util.FileManager
import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

internal class PartDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * An empty value means no failure. onDowngrade sets "code 1" and a failed copy in onUpgrade
     * sets "code 2", and Initialize reads it after the open attempt.
     */
    private var error = ""

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // keep a copy of the current database so it can be migrated after opening
        try {
            // The copy is taken inside the upgrade callback, so it holds the file as it was before
            // this open.
            FileManager.CopyFile(context.getDatabasePath(DATABASE_NAME), context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME)))
        } catch (e: IOException) {
            error = "code 2"
            // Throwing aborts the open, and Initialize then maps the recorded code to its own
            // exception.
            throw RuntimeException(e.toString())
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error = "code 1"
        throw RuntimeException("cannot downgrade app")
    }

    @Throws(Exception::class)
    fun Initialize() {
        try {
            writableDatabase
        } catch (e: RuntimeException) {
            // A RuntimeException with no recorded code did not come from these callbacks, so it is
            // rethrown unchanged; otherwise it is swallowed and reported below.
            if (error.isEmpty()) throw e
        }
        if (error.isNotEmpty()) {
            // "code 1" becomes SQLFeatureNotSupportedException so callers can tell a downgrade
            // apart; any other code, such as "code 2", becomes a plain Exception carrying the code
            // in its message.
            if (error == "code 1") {
                throw SQLFeatureNotSupportedException("cannot downgrade")
            }
            throw Exception("Error copying database. $error")
        }
    }

    internal fun GetOldDB(): File {
        return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
    }

    companion object {
        val TABLE_PART = "parts"
        val COLUMN_ID = "id"
        val COLUMN_APP = "app"
        val COLUMN_LSTNTIME = "lstnTime"
        val COLUMN_PLAYER_POS = "playerPos"
        val COLUMN_LAST_VISIT = "lastVisit"
        private const val DATABASE_NAME = "eelpdb.db"
        private const val DATABASE_VERSION = 6
        fun GetDBName(): String {
            return DATABASE_NAME
        }
        /**
         * The composite primary key makes (app, id) unique, so the same id may appear once per
         * app. IF NOT EXISTS makes running this again harmless.
         */
        internal var DATABASE_CREATE =
            "create table IF NOT EXISTS " + TABLE_PART + "(" +
                    COLUMN_APP + " INTEGER NOT NULL, " +
                    COLUMN_ID + " INTEGER NOT NULL, " +
                    COLUMN_LSTNTIME + " REAL not null, " +
                    COLUMN_LAST_VISIT + " INT not null," +
                    COLUMN_PLAYER_POS + " INT not null," +
                    "PRIMARY KEY (" + COLUMN_APP + ", " + COLUMN_ID + ") );"
            private set
    }
}
