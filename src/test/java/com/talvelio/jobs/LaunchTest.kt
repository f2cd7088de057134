/*
 * Checks where the launcher routes: to login for a result without a user, to home with one while
 * finishing itself, nowhere with the EXIT extra, and to an error dialog after a crash. The last
 * test plants databases of other versions. A word database whose stored version is set to 990000
 * must fail to open with SQLFeatureNotSupportedException. A part database of version 3 holding one
 * row must open and leave no file under its old name.
 */
package com.talvelio.jobs

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import com.database.DatabaseUtil
import com.database.PartDatabase
import com.database.WordDatabaseHelper
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.LoginActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.zbook.LauncherActivity
import com.talvelio.zbook.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.sql.SQLFeatureNotSupportedException

/** Job 1: start and routing. */
class LaunchTest : AppTest() {
    @Test
    fun withoutLoginTheLauncherAsksForOne() {
        val launcher = start(LauncherActivity::class.java)
        // Login is started for a result, so it is read from nextStartedActivityForResult and not
        // from nextStartedActivity.
        val login = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
    }

    @Test
    fun withLoginTheLauncherOpensHome() {
        logIn()
        val launcher = start(LauncherActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun exitClosesWithoutLaunching() {
        val launcher = start(LauncherActivity::class.java, Intent().putExtra("EXIT", true))
        assertTrue(launcher.isFinishing)
        assertEquals(null, shadowOf(launcher).nextStartedActivity)
    }

    @Test
    fun aCrashShowsTheErrorDialogOnTheNextStart() {
        SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", true).commit()
        val launcher = start(LauncherActivity::class.java)
        // The dialog is checked after 500 ms of settling, and by then the launcher must have
        // started nothing.
        settle(500)
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
        assertEquals(null, shadowOf(launcher).nextStartedActivity)
    }

    @Test
    fun databasesFromAnotherVersionOpenOrSayWhy() {
        val ctx = ZApplication.appContext
        // Both databases are first opened by the app, so their files exist before they are
        // rewritten below.
        settle { DatabaseManager.partDatabase.isOpened && DatabaseManager.wordDatabase.isOpened }
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("eeldb.db"), null).use { it.version = 990000 }
        try {
            WordDatabaseHelper(ctx).Initialize()
            // This line is reached only if Initialize succeeds; the catch below takes only
            // SQLFeatureNotSupportedException, so this error fails the test.
            throw AssertionError("a newer word database opened")
        } catch (e: SQLFeatureNotSupportedException) {
        }
        // The part database file is deleted and rebuilt with a single parts table holding id 42 at
        // version 3.
        ctx.getDatabasePath("eelpdb.db").delete()
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("eelpdb.db"), null).use {
            it.execSQL("CREATE TABLE parts (id INTEGER PRIMARY KEY)")
            it.execSQL("INSERT INTO parts VALUES (42)")
            it.version = 3
        }
        PartDatabase().Open(ctx)
        // After Open, no file may remain under the old-db name.
        assertTrue(!ctx.getDatabasePath(DatabaseUtil.GetOldDbName("eelpdb.db")).exists())
    }
}
