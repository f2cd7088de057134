/*
 * Exposes the app's data files to other apps for reading. A query on the "file" path, with the
 * expected key as the first selection argument, returns a cursor of paths: the four databases, xml
 * files directly under filesDir, and the entries in the first two storage directories. openFile
 * serves fileSend URIs by taking the path after that segment and opening it read-only, but only
 * when isListedFile accepts it under the same rules. Insert, update and delete always throw, and
 * getType returns null.
 */
package com.talvelio.common.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.database.LeitnerDatabaseHelper
import com.database.PartDatabaseHelper
import com.database.StatisticsDatabaseHelper
import com.database.WordDatabaseHelper

import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

class DataProvider : ContentProvider() {
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val s = uri.toString()
        // Everything after the first "fileSend" becomes the path, so ".../fileSend/data/x.xml"
        // yields "/data/x.xml"; any other URI returns null.
        return if (s.contains(PROVIDER_NAME + "/fileSend")) {
            val path = s.substring(
                s.indexOf("fileSend") + "fileSend".length,
                s.length
            )
            val file = File(path)
            if (!isListedFile(file)) {
                throw FileNotFoundException(path)
            }
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } else null
    }

    // Only the files that query lists can be opened
    private fun isListedFile(file: File): Boolean {
        val ctx = context ?: return false
        try {
            // Canonical forms resolve ".." segments and symbolic links, so paths are compared by
            // their real location; an IOException rejects the file.
            val target = file.canonicalFile
            val databases = listOf(
                WordDatabaseHelper.GetDBName(),
                PartDatabaseHelper.GetDBName(),
                LeitnerDatabaseHelper.GetDBName(),
                StatisticsDatabaseHelper.GetDBName()
            ).map { ctx.getDatabasePath(it).canonicalFile }
            if (target in databases) return true
            val parent = target.parentFile ?: return false
            // Only direct children of filesDir whose path ends in "xml" qualify, matching query's
            // non-recursive listing.
            if (parent == ctx.filesDir.canonicalFile && target.path.endsWith("xml")) return true
            val storageDirectories = FileManager.getStorageDirectories(ctx)
            var i = 0
            // Files qualify only when their parent is one of the first two storage directories,
            // the same limit query uses.
            while (i < storageDirectories.size && i < 2) {
                if (parent == File(storageDirectories[i]).canonicalFile) return true
                i++
            }
        } catch (e: java.io.IOException) {
            return false
        }
        return false
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Insert is not supported")
    }

    // Lists the databases, xml files and storage files when queried with the access key
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // Any URI other than the "file" path, or a missing or different first selection argument,
        // is rejected with an exception.
        if (uriMatcher.match(uri) != FILE || selectionArgs == null || selectionArgs.size <= 0
            || selectionArgs[0] != "<PROVIDER_ACCESS_KEY>"
        ) {
            throw UnsupportedOperationException("Query is not supported")
        }
        val key = UUID.randomUUID().toString().replace("-", "")
        val subKey = key.substring(0, 10)
        uriMatcher.addURI(PROVIDER_NAME, subKey + "/*", FILE_SEND)
        val matrixCursor = MatrixCursor(arrayOf("item", "description"))
        // The item column holds a File object, so reading it as a string yields its path; the
        // description tags db, pdb, ldb and sdb mark which database it is.
        matrixCursor.addRow(
            arrayOf<Any>(
                context!!.getDatabasePath(WordDatabaseHelper.GetDBName()),
                "db"
            )
        )
        matrixCursor.addRow(
            arrayOf<Any>(
                context!!.getDatabasePath(PartDatabaseHelper.GetDBName()),
                "pdb"
            )
        )
        matrixCursor.addRow(
            arrayOf<Any>(
                context!!.getDatabasePath(LeitnerDatabaseHelper.GetDBName()),
                "ldb"
            )
        )
        matrixCursor.addRow(
            arrayOf<Any>(
                context!!.getDatabasePath(StatisticsDatabaseHelper.GetDBName()),
                "sdb"
            )
        )
        // listFiles returns null for a missing or unreadable directory, and orEmpty turns that
        // into no rows.
        for (f in context!!.filesDir.listFiles().orEmpty()) {
            if (f.absolutePath.endsWith("xml")) {
                matrixCursor.addRow(arrayOf<Any>(f.absolutePath, "xml"))
            }
        }
        val storageDirectories =
            FileManager.getStorageDirectories(context!!)
        var i = 0
        while (i < storageDirectories.size && i < 2) {
            // A missing or unreadable directory lists nothing.
            for (f in File(storageDirectories[i]).listFiles().orEmpty()) {
                // The tag is res0 or res1, recording which of the two storage directories the file
                // came from.
                matrixCursor.addRow(arrayOf<Any>(f.absolutePath, "res$i"))
            }
            i++
        }
        return matrixCursor
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException("Delete is not supported")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException("Update is not supported")
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

    companion object {
        internal val PROVIDER_NAME = "com.talvelio.DataProvider"
        internal val FILE = 0
        internal val FILE_SEND = 1
        /**
         * One matcher is held in the companion object and shared by every instance of the
         * provider; init registers "file" as FILE before any query runs.
         */
        internal val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            uriMatcher.addURI(PROVIDER_NAME, "file", FILE)
        }
    }
}
