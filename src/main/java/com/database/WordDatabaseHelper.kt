/*
 * Opens the app's SQLite word database, creating its words table on first use and copying the
 * database file aside before an upgrade. PreInitialize reads the stored version of an existing
 * file into companion state, and the constructor passes that minor value on, so PreInitialize must
 * run before the helper is built for the value to count. Initialize then opens the database for
 * writing, which triggers the create, upgrade or downgrade callback. It turns a failure recorded
 * by those callbacks into a checked exception.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talvelio.common.util.FileManager

import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class WordDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context,
        WordDatabaseHelper.Companion.DATABASE_NAME, null,
        DatabaseUtil.CatDbVersion(DATABASE_VERSION, minorVersion)) {
    /**
     * Set by the upgrade and downgrade callbacks so Initialize can tell their failures apart;
     * empty means neither callback failed.
     */
    private var error = ""

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        //copy old db
        try {

            // The current file is copied to the name from DatabaseUtil.GetOldDbName, the same file
            // GetOldDB returns; no table is changed here.
            FileManager.CopyFile(context.getDatabasePath(DATABASE_NAME),
                    context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME)))

        } catch (e: IOException) {
            error = "code 2"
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
            // A runtime failure with no recorded code did not come from these callbacks and is
            // rethrown unchanged.
            if (error.isEmpty()) throw e
        }
        if (error.isNotEmpty()) {
            // Example: a downgrade sets "code 1" and ends as SQLFeatureNotSupportedException,
            // while a failed copy sets "code 2" and ends as an Exception with the message "Error
            // copying database. code 2".
            val str = if (error == "code 1")
                throw SQLFeatureNotSupportedException("cannot downgrade")
            else
                "Error copying database. $error"
            throw Exception(str)
        }
    }


    internal fun GetOldDB(): File {
        return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
    }

    fun RemovePartTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS parts")
    }

    companion object {
        private val DATABASE_NAME = "eeldb.db"
        @Suppress("MemberVisibilityCanBePrivate")
        val TABLE_WORD = "words"
        val TABLE_LINK = "links"
        val COLUMN_ID = "id"
        val COLUMN_WORD = "word"
        val COLUMN_STAT = "stat"
        val COLUMN_COMMENT = "comment"
        val COLUMN_PRONOUNCE = "pronunciation"
        val COLUMN_LINK = "link"
        private val DATABASE_VERSION = 3
        private var majorVersion = 0
        private var minorVersion = 0
        /**
         * The word column compares case-insensitively, so equality checks and sorting on it ignore
         * letter case.
         */
        var DATABASE_CREATE = ("create table IF NOT EXISTS " + TABLE_WORD + "(" + COLUMN_ID
                + " INTEGER PRIMARY KEY NOT NULL, " + COLUMN_WORD + " TEXT NOT NULL COLLATE NOCASE, "
                + COLUMN_PRONOUNCE + " INTEGER NOT NULL, " + COLUMN_STAT
                + " INTEGER NOT NULL, " + COLUMN_COMMENT + " TEXT NOT NULL );")
            private set

        var DATABASE_DELETE = "drop table IF EXISTS $TABLE_WORD ;"
            private set

        fun PreInitialize(context: Context) {
            // Any failure while opening or reading the file is ignored, leaving both versions at
            // their previous values.
            try {
                val file = context.getDatabasePath(DATABASE_NAME)

                if (file.exists()) {
                    val database = SQLiteDatabase.openDatabase(file.absolutePath, null,
                            SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY)
                    // Index 0 of the result is used as the major version and index 1 as the minor
                    // one.
                    val versions = DatabaseUtil.GetDbVersion(database.version)
                    majorVersion = versions[0]
                    minorVersion = versions[1]

                    // A stored minor version is kept only when its major version equals the
                    // current 3; otherwise it restarts at 0.
                    if (majorVersion != WordDatabaseHelper.DATABASE_VERSION)
                        minorVersion = 0

                    database.close()
                }

            } catch (ignore: Exception) {
            }

        }

        fun GetDBName(): String {
            return DATABASE_NAME
        }
    }

}
