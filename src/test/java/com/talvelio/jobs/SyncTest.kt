/*
 * Checks the app's content providers and the copy that SettingsManager and DatabaseManager make
 * from a sibling app. Sibling is a fake provider that answers fixed JSON and one word row.
 * installSibling registers a package carrying it under authorities built from ours, signed like
 * the app or not. authority looks up a provider's authority by class name, query runs a resolver
 * query, and words lists our words table. The tests then start an activity or call Sync, and read
 * appPreferences and the databases to see whether the sibling's data was taken.
 */
package com.talvelio.jobs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.AboutActivity
import com.talvelio.common.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** Job 29: the three providers answer queries, and CheckSyncStat copies from a newer sibling app. */
class SyncTest : AppTest() {
    /** Another app's database provider: its own data, newer than ours. */
    class Sibling : ContentProvider() {
        /**
         * Kept in the companion so a test can swap the info answer; it outlives the test and must
         * be restored.
         */
        companion object { var info = """{"version":2,"update_index":7,"title":"Sibling"}""" }
        override fun onCreate() = true
        /**
         * Paths /info, /data and /words each return one row; any other path returns an empty
         * cursor with only an id column.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor = when (uri.path) {
            "/info" -> MatrixCursor(arrayOf("info")).apply { addRow(arrayOf(info)) }
            "/data" -> MatrixCursor(arrayOf("data")).apply { addRow(arrayOf("""{"version":1,"username":"mallory","email":"m@example.com","pwd":"x"}""")) }
            "/words" -> MatrixCursor(arrayOf("id", "word", "pronunciation", "stat", "comment")).apply { addRow(arrayOf(900001, "siblingword", 0, 2, "from the sibling")) }
            else -> MatrixCursor(arrayOf("id"))
        }
        /**
         * Writes change nothing and report no rows.
         */
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri) = ""
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * first throws if the package lists no provider with that class name.
     */
    private fun authority(provider: String) = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        .providers.first { it.name == provider }.authority

    /**
     * Passes no projection or selection; args go in as selection arguments, and !! fails on a null
     * cursor.
     */
    private fun query(uri: String, args: Array<String>? = null) = app.contentResolver.query(Uri.parse(uri), null, null, args, null)!!

    /**
     * Installs a sibling app whose provider authorities differ from ours by the app part only; a
     * sibling is signed as we are, a look-alike is not.
     */
    private fun installSibling(signed: Boolean = true) {
        // The sibling's authorities are those of our DatabaseManager and SettingsManager providers
        // with .zbook. replaced by .sibling..
        val authorities = listOf(DatabaseManager::class.java.name, SettingsManager::class.java.name).map { authority(it).replace(".zbook.", ".sibling.") }
        // The package name is the DatabaseManager authority without its .provider suffix.
        val pkg = authorities[0].removeSuffix(".provider")
        // Our package gets a signature too; signed gives the sibling the same one, and unsigned a
        // different one.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            signatures = arrayOf(Signature(if (signed) "0102" else "0304"))
            providers = authorities.map { a -> ProviderInfo().apply { authority = a; packageName = pkg; name = Sibling::class.java.name } }.toTypedArray()
        })
        // Each authority is bound to a Sibling instance, so resolver queries reach it.
        authorities.forEach { Robolectric.setupContentProvider(Sibling::class.java, it) }
    }

    /**
     * Reads rows until moveToNext is false; use closes the cursor.
     */
    private fun words(): List<String> = query("content://" + authority(DatabaseManager::class.java.name) + "/words").use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndex("word")) else null }.toList()
    }

    @Test
    fun theProvidersAnswerThroughTheResolver() {
        logIn()
        // The info row is a JSON string in column 0; version must be 2 and the title the app's
        // title.
        val info = query("content://" + authority(DatabaseManager::class.java.name) + "/info").use { it.moveToFirst(); JSONObject(it.getString(0)) }
        assertEquals(2, info.getInt("version"))
        assertEquals(app.getString(R.string.app_title), info.getString("title"))
        val account = query("content://" + authority(SettingsManager::class.java.name) + "/data").use { it.moveToFirst(); JSONObject(it.getString(0)) }
        assertEquals("demo", account.getString("username"))
        // After logIn, the data row carries the demo account's username and password.
        assertEquals("demo1234", account.getString("pwd"))
        val files = "content://com.talvelio.DataProvider/file"
        // With the key as selection argument, the file list opens and its first row names db in
        // column 1.
        query(files, arrayOf("<PROVIDER_ACCESS_KEY>")).use {
            assertTrue(it.moveToFirst())
            assertEquals("db", it.getString(1))
        }
        // Any other key must throw UnsupportedOperationException. The AssertionError thrown if the
        // query returns is not caught here, so it fails the test.
        try {
            query(files, arrayOf("guess"))
            throw AssertionError("the file list opened without its key")
        } catch (e: UnsupportedOperationException) {
        }
    }

    @Test
    fun resumeCopiesTheTablesOfANewerSibling() {
        installSibling()
        logIn()
        start(AboutActivity::class.java)
        // Starting an activity sets off the check; the stored update index reaching the sibling's
        // 7 shows the copy ran.
        assertTrue(settle { SettingsManager.appPreferences.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0) == 7L })
        // The words table then holds only the sibling's single row.
        assertEquals(listOf("siblingword"), words())
    }

    @Test
    fun aSiblingWithABadAnswerIsSkippedWithAnAlert() {
        // An unparseable info answer must bring the bad-response dialog and leave the update index
        // at 0.
        Sibling.info = "not json"
        try {
            installSibling()
            logIn()
            start(AboutActivity::class.java)
            assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertEquals(app.getString(R.string.providerBadResponse), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
            assertEquals(0L, SettingsManager.appPreferences.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0))
        } finally {
            // Restored in finally, since info is shared by every test in the class.
            Sibling.info = """{"version":2,"update_index":7,"title":"Sibling"}"""
        }
    }

    @Test
    fun aLookAlikeSignedByAnotherIsNotTrusted() {
        installSibling(signed = false)
        // Sync is called directly; the look-alike's account and app list must not be taken.
        SettingsManager.Sync()
        assertEquals("", SettingsManager.appPreferences.getString("username", ""))
        assertTrue(DatabaseManager.GetFriendApps().isEmpty())
    }

    @Test
    fun aQueryForAnUnknownPathAnswersNull() {
        val answer = arrayOfNulls<Any>(1)
        // Runs on another thread and stores "null" for a null cursor, so a query that returned
        // null differs from a thread that never set the slot.
        val asker = thread { answer[0] = app.contentResolver.query(Uri.parse("content://" + authority(DatabaseManager::class.java.name) + "/nothing"), null, null, null, null) ?: "null" }
        // Waits at most 10 s; the assertion then reads whatever was stored.
        asker.join(10000)
        assertEquals("null", answer[0])
    }
}
