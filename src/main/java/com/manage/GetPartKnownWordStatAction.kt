/*
 * Counts, for each part, its words found in the word database, how many are known and how many are
 * unknown. It sends one PART_WORD_STAT message per PartCommon with the part id and the counts. The
 * progress callback is never called.
 */
package com.manage

import android.os.Handler
import android.util.Pair
import com.database.PartData

class GetPartKnownWordStatAction(
    private val parts: Array<PartData.Part>,
    private val handler: Handler
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        // This is a 1-based position out of parts.size. It also advances for parts that are not
        // PartCommon, which send nothing.
        var i = 0
        for (part in parts) {
            i++
            val stat = intArrayOf(0, 0, 0)
            when (part) {
                is PartData.PartCommon -> {

                    // A null word list sends all three counts as zero.
                    part.words?.forEach {
                        val word = DatabaseManager.wordDatabase.GetWord(it)
                        if (word != null) {
                            stat[0]++
                            if (word.IsKnown()) {
                                stat[1]++
                            }
                            if (word.IsUnknown()) {
                                stat[2]++
                            }
                        }
                    }
                    DatabaseManager.SendMessage(
                        handler,
                        DatabaseManager.MessageType.PART_WORD_STAT,
                        Pair(part.id, stat),
                        i,
                        parts.size
                    )
                }
            }
        }
    }
}
