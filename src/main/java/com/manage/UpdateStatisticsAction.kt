/*
 * Records a finished listening span. It adds the floored time to the level's listen total in
 * statistics, credits listening time to each part, and adds to the study-time counter kept since
 * the last backup. It may then start a backup upload. The handler message is sent after the
 * database writes and before the preferences are touched. The upload is posted to uiHandler
 * instead of running inside this job.
 */
package com.manage

import android.os.Handler
import com.database.PartVariableData

internal class UpdateStatisticsAction(
    private val levelIndex: Int,
    private val etFloored: Int,
    private val partIDs: IntArray,
    private val etN: Float,
    private val playerPos: Long,
    private val et: Float,
    private val handler: Handler?,
    private val uiHandler: Handler
) : (ProgressCallback) -> Unit {
    override fun invoke(onProgress: ProgressCallback) {
        val statisticsData = DatabaseManager.GetOrCreateStatistics()
        if (statisticsData != null) {
            statisticsData.setListen(
                levelIndex, statisticsData.getListen(levelIndex) + etFloored
            )
            DatabaseManager.statisticsDatabase.UpdateStatistics(
                statisticsData
            )
        }

        // update part db
        var i = 0
        for (partID in partIDs) {
            val partVarData: PartVariableData =
                DatabaseManager.partDatabase.GetPart(partID) ?: PartVariableData(partID, 0f, 0, 0)
            // Only the last id gets etN and the saved player position. A negative playerPos leaves
            // the stored position as it was. For example, with three ids the first two get et and
            // the third gets etN.
            if (i == partIDs.size - 1) {
                partVarData.lstnTime += etN
                if (playerPos >= 0) partVarData.playerPos = playerPos
            } else {
                partVarData.lstnTime += et
            }
            // Stored as whole seconds since the epoch.
            partVarData.lastVisit = (System.currentTimeMillis() / 1000).toInt()
            DatabaseManager.partDatabase.UpdatePart(partVarData)
            i++
        }
        if (handler != null) DatabaseManager.SendMessage(
            handler, DatabaseManager.MessageType.UPDATE_STATISTICS, 0
        )
        val studyTimeFromLastBackup = SettingsManager.appPreferences.getInt(
            "studyTimeFromLastBackup", 0
        ) + etFloored
        SettingsManager.appPreferences.edit()
            .putInt("studyTimeFromLastBackup", studyTimeFromLastBackup)
            .commit()
        // When no backup date is stored, the default is now, so the difference is about 0 and only
        // the study-time test can start a backup.
        val timeSinceLastBackup =
            System.currentTimeMillis() / 1000 - SettingsManager.appPreferences.getLong(
                "lastBackupDate", System.currentTimeMillis() / 1000
            )
        // if study duration goal reached or 5 hours passed from last backup
        if (studyTimeFromLastBackup > DatabaseManager.GetStudyDurationGoal() || timeSinceLastBackup > 5 * 60 * 60) {
            uiHandler.post { DatabaseManager.UploadBackup(null) }
        }
    }
}
