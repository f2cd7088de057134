/*
 * Looks up a word by its text and sends a WORD message carrying a Pair of the searched text and
 * the lookup result.
 */
package com.manage

import android.os.Handler
import android.util.Pair

class GetWordByTextAction(
    private val word: String,
    private val handler: Handler
) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        // The local val shadows the property, so this.word is needed to refer to the searched
        // text.
        val word = DatabaseManager.wordDatabase.GetWord(this.word)
        DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.WORD, Pair(this.word, word), 0, 0)
    }
}
