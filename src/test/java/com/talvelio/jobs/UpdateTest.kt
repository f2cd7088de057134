package com.talvelio.jobs

import android.os.Looper
import com.database.PartData
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.AboutActivity
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

/** Job 22: periodic update of the word database and of changed collections. */
class UpdateTest : AppTest() {
    /**
     * A getter, so each use makes a fresh File and tracks whether the file exists at that moment.
     */
    private val cfile get() = File(ZApplication.appContext.filesDir, "c1") // the app keeps its first context

    /** Collection 1 as the user opened it once, its checksum not known yet. */
    private fun openedCollection() {
        // These are the collection bytes as the server sends them.
        val gz = URL(server.baseUrl() + "collection.php?id=1").openStream().use { it.readBytes() }
        DatabaseManager.AddCollectionToDb(PartData.LoadCollection(gz), false)
        // The collection stays in the database but has no local file, so the file reappearing
        // later shows that the update downloaded it.
        cfile.delete()
    }

    private fun resume() {
        start(AboutActivity::class.java)
        // Five seconds of main-looper time, so that delayed start-up work gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    private fun md5(f: File) = FileManager.calculateMD5(f.readBytes())

    @Test
    fun resumeUpdatesTheWordDatabaseAndRedownloadsAChangedCollection() {
        logIn()
        openedCollection()
        resume()
        val served = URL(server.baseUrl() + "collection.php?id=1").openStream().use { it.readBytes() }
        // The file has to be exactly what the server sends, compared by MD5, and not just present.
        assertTrue(settle(20000) { DatabaseManager.GetWordDatabaseVersion()[1] == 1 && cfile.exists() && md5(cfile) == FileManager.calculateMD5(served) })
        // A check that ran stores a non-zero time.
        assertTrue(SettingsManager.appPreferences.getInt("last_check_for_update", 0) > 0)
    }

    @Test
    fun anUnreachableServerChangesNothingAndALaterUpdateStillRuns() {
        logIn()
        openedCollection()
        serverDown {
            resume()
            settle(2000)
            // With the server down, no collection file is written.
            assertFalse(cfile.exists())
        }
        // The check ran (and is not repeated within 18 h), but a failed one does not block the next.
        DatabaseManager.UpdateCollection()
        assertTrue(settle(10000) { cfile.exists() })
    }

    @Test
    fun withoutLoginNothingIsChecked() {
        resume()
        settle(1000)
        // The stored time stays at its default of 0, so no check ran.
        assertEquals(0, SettingsManager.appPreferences.getInt("last_check_for_update", 0))
    }
}
