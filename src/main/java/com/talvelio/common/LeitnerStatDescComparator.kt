package com.talvelio.common

import com.manage.DatabaseManager.Companion.WordLeitnerPack
import java.util.Comparator

/**
 * sort desc
 */
class LeitnerStatDescComparator<T> : Comparator<T> {
    /**
     * Descending by stat: right is compared to left. Non-WordLeitnerPack elements or a null word
     * throw.
     */
    override fun compare(left: T, right: T): Int {
        return compareValues(
            (right as WordLeitnerPack).word!!.stat,
            (left as WordLeitnerPack).word!!.stat
        )
    }
}
