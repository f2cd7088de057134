/*
 * Sends a word and Leitner pack for each given id, or for every id in the Leitner list when ids is
 * null. Along the way it removes Leitner entries whose words are no longer unknown. An empty list
 * sends one EMPTY_WORD_LEITNER_PACK message instead.
 */
package com.manage

import android.os.Handler

class GetWordLeitnerListAction(
    private val ids: IntArray?,
    private val handler: Handler
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {

        val idList = ids ?: DatabaseManager.leitnerDatabase.GetLeitnerList()
        val size = idList.size
        if (size > 0) {
            var i = 0
            // The handler gets the 1-based position i, while progress gets i - 1; for three ids
            // that is 1..3 against 0..2.
            idList.forEach { id ->
                i++
                val word = DatabaseManager.wordDatabase.GetWord(id)
                var leit = DatabaseManager.leitnerDatabase.GetLeitner(id)
                // words that are no longer unknown leave the Leitner box
                if (word != null && !word.IsUnknown() && leit != null) {
                    // The false is passed as RemoveLeitner's store argument. Clearing leit makes
                    // the pack below carry no entry.
                    DatabaseManager.leitnerDatabase.RemoveLeitner(leit.wordId, false)
                    leit = null
                }
                // word may be null; the pack is still sent.
                val pack = DatabaseManager.Companion.WordLeitnerPack(word, leit)
                DatabaseManager.SendWordLeitnerMessage(handler, id, pack, i, size)
                progress(i - 1, idList.size, null, null)
            }
        } else {
            DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.EMPTY_WORD_LEITNER_PACK, null, 0, 0)
        }
    }
}
