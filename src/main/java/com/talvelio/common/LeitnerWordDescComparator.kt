package com.talvelio.common

import com.manage.DatabaseManager.Companion.WordLeitnerPack
import java.util.Comparator

/**
 * Descending by word text: right is compared to left, so swapping the arguments back would sort
 * ascending.
 */
class LeitnerWordDescComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(
            (right as WordLeitnerPack).word!!.word,
            (left as WordLeitnerPack).word!!.word
        )
    }
}
