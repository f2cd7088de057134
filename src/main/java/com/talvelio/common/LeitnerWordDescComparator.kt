/*
 * Orders packs by word text in descending order by comparing right to left; a pack whose word is
 * null throws at !!.
 */
package com.talvelio.common

import com.manage.DatabaseManager.Companion.WordLeitnerPack
import java.util.Comparator

class LeitnerWordDescComparator : Comparator<WordLeitnerPack> {
    override fun compare(left: WordLeitnerPack, right: WordLeitnerPack): Int {
        return compareValues(
            right.word!!.word,
            left.word!!.word
        )
    }
}
