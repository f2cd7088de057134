/*
 * Marks every listed word that is still unseen as known, saves it and sends it to the handler as a
 * pack with no Leitner entry. It then updates the statistics record with the word database's
 * current white and yellow counts and the summed update results, and stores it.
 */
package com.manage

import android.os.Handler
import com.database.WordData

class SetAllWordKnownAction(
    private val ids: IntArray,
    private val handler: Handler
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        // This sums element 2 of the UpdateWord result for each word changed here.
        var knownWC = 0.0
        val size = ids.size
        var i = 0
        ids.forEach { id ->
            i++
            var word = DatabaseManager.wordDatabase.GetWord(id)
            // Words that are missing or not unseen are skipped and send nothing, so the handler
            // may receive fewer than size messages.
            if (word != null && word.IsUnseen()) {
                word.stat = WordData.STAT_KNOWN
                val uwRst = DatabaseManager.wordDatabase.UpdateWord(word)
                knownWC += uwRst[2]
                var pack = DatabaseManager.Companion.WordLeitnerPack(word, null)
                // The index is i - 1, so it is 0-based, unlike the other tasks.
                DatabaseManager.SendWordLeitnerMessage(handler, id, pack, i - 1, size)
            }
        }

        var stats = DatabaseManager.GetOrCreateStatistics()
        // When no statistics record is returned, the counts are not stored.
        if (stats != null) {
            stats.updateWordCount(
                DatabaseManager.wordDatabase.whiteCount,
                DatabaseManager.wordDatabase.yellowCount,
                knownWC
            )
            DatabaseManager.statisticsDatabase.UpdateStatistics(stats)
        }
    }
}
