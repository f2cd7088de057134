/*
 * Wraps SQLiteOpenHelper for the collection table at schema version 1. Opening through Initialize
 * lets the helper callbacks run: onCreate builds the table, onUpgrade copies the existing file to
 * its _old name for CollectionDatabase.Open to handle, and onDowngrade refuses. The callbacks
 * record a code in error before throwing, and Initialize turns that code into a specific
 * exception.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talvelio.common.util.FileManager

import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class CollectionDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Empty means no callback failed; only onUpgrade and onDowngrade set it, and nothing clears it
     * afterwards.
     */
    private var error = ""
    internal fun GetOldDB(): File {
        return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
    }

    @Throws(Exception::class)
    fun Initialize() {
        try {
            writableDatabase
        } catch (e: RuntimeException) {
            // A RuntimeException with no recorded code came from somewhere else and is rethrown
            // unchanged; otherwise the code chooses the exception below.
            if (error.isEmpty()) throw e
        }
        if (error.length != 0) {
            // Set by onDowngrade when the file's version is newer than DATABASE_VERSION; any other
            // code, such as the failed copy in onUpgrade, falls through to the generic exception.
            if (error == "code 1")
                throw SQLFeatureNotSupportedException("cannot downgrade")
            throw Exception("Error copying database. $error")
        }
    }

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // keep a copy of the current file so it can be migrated after opening
        try {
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

    companion object {
        val TABLE_COLLECTION = "collection"
        val COLUMN_APP = "app"
        val COLUMN_ID = "id"
        val COLUMN_LAST_VISIT = "last_visit"
        val COLUMN_COLLECTION = "collection"
        val COLUMN_CHECKSUM = "checksum"
        private val DATABASE_VERSION = 1
        private val DATABASE_NAME = "eelcdb.db"

        /**
         * The composite primary key lets the same collection id appear once per app, and INSERT OR
         * REPLACE in CollectionDatabase relies on it.
         */
        internal val DATABASE_CREATE = "create table " + "IF NOT EXISTS " + TABLE_COLLECTION + "(" +
                COLUMN_APP +
                " INTEGER NOT NULL, " +
                COLUMN_ID +
                " INTEGER NOT NULL, " +
                COLUMN_LAST_VISIT +
                " INTEGER NOT NULL, " +
                COLUMN_COLLECTION +
                " TEXT, " +
                COLUMN_CHECKSUM +
                " TEXT, " +
                "PRIMARY KEY (" +
                COLUMN_APP +
                ", " +
                COLUMN_ID +
                ") );"


        fun GetDBName(): String {
            return DATABASE_NAME
        }
    }
}
