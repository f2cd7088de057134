/*
 * Opens the statistics SQLite database, creates its single table from the column-name arrays, and
 * turns upgrade and downgrade failures into distinct exceptions. The open-helper callbacks record
 * a code in the shared error field and throw, and Initialize, which forces the open, reads that
 * field to choose what to throw. An upgrade copies the database file to the old-database path and
 * makes no other change.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talvelio.common.util.FileManager

import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class StatisticsDatabaseHelper(private val context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Stays empty until a callback fails: "code 1" marks a downgrade and "code 2" a failed copy,
     * and Initialize compares against these exact strings.
     */
    private var error = ""

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    // keeps a copy of the current database before it gets upgraded
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            FileManager.CopyFile(context.getDatabasePath(DATABASE_NAME), GetOldDB())
        } catch (ioe: IOException) {
            error = "code 2"
            throw RuntimeException(ioe.toString())
        }

    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error = "code 1"
        throw RuntimeException("cannot downgrade app")
    }

    fun Initialize() {
        try {
            writableDatabase
        } catch (e: RuntimeException) {
            // A callback has already recorded a code, so this exception is dropped and replaced
            // below by one chosen from that code.
            if (error.isEmpty()) throw e
        }
        if (error.isNotEmpty()) {
            if (error == "code 1")
                throw SQLFeatureNotSupportedException("cannot downgrade")
            else
                throw Exception("Error copying database. $error")
        }
    }

    internal fun GetOldDB(): File = context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))

    companion object {
        const private val DATABASE_NAME = "eelsdb.db"
        const private val DATABASE_VERSION = 2
        val TABLE_STATISTICS = "statistics"
        val COLUMN_DATE = "date"

        val COLUMN_WORD_COUNT = arrayOf("wcWhite", "wcYello", "wcYellowToWhite")
        val COLUMN_LSTNTIME = arrayOf("lstn1", "lstn2", "lstn3", "lstn4", "lstn5", "lstn6")

        var DATABASE_DELETE = "drop table IF EXISTS $TABLE_STATISTICS ;"
        // The companion init block below appends the columns to this string, so this property must
        // stay declared above it.
        var DATABASE_CREATE = "create table " +
                "IF NOT EXISTS " +
                "$TABLE_STATISTICS" +
                "(" +
                "$COLUMN_DATE INTEGER PRIMARY KEY NOT NULL "
        init {
            for (i in COLUMN_WORD_COUNT.indices) {
                DATABASE_CREATE += ", ${COLUMN_WORD_COUNT[i]}"
                // Only the last word-count column is REAL, which gives date INTEGER key, wcWhite
                // and wcYello INTEGER, wcYellowToWhite REAL, then lstn1 to lstn6 INTEGER.
                DATABASE_CREATE += if (i == COLUMN_WORD_COUNT.size - 1) " REAL NOT NULL " else " INTEGER NOT NULL "
            }
            for (i in COLUMN_LSTNTIME.indices) {
                DATABASE_CREATE += ", ${COLUMN_LSTNTIME[i]} INTEGER NOT NULL "
            }
            DATABASE_CREATE += ");"
        }

        fun GetDBName() = DATABASE_NAME

        fun GetVersion() = DATABASE_VERSION
    }
}
