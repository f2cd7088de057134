/*
 * Saves one word, then refreshes the statistics word counts. It uses the word database's white and
 * yellow counts plus the third value returned by UpdateWord. Last, if a handler was given, it
 * sends the word to it with no Leitner data.
 */
package com.manage

import android.os.Handler
import com.database.WordData

internal class UpdateWordAction(
    private val word: WordData,
    private val handler: Handler?
) : (ProgressCallback) -> Unit {
    override fun invoke(onProgress: ProgressCallback) {
        val counts = DatabaseManager.wordDatabase.UpdateWord(word)
        val statisticsData = DatabaseManager.GetOrCreateStatistics()
        if (statisticsData != null) {
            statisticsData.updateWordCount(
                DatabaseManager.wordDatabase.whiteCount,
                DatabaseManager.wordDatabase.yellowCount, counts[2]
            )
            DatabaseManager.statisticsDatabase.UpdateStatistics(statisticsData)
        }
        if (handler != null) DatabaseManager.SendWordLeitnerMessage(
            handler, word.id,
            DatabaseManager.Companion.WordLeitnerPack(word, null)
        )
    }
}
