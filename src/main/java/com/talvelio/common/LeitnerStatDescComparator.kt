package com.talvelio.common

import com.manage.DatabaseManager.Companion.WordLeitnerPack
import java.util.Comparator

/**
 * sort desc
 */
class LeitnerStatDescComparator : Comparator<WordLeitnerPack> {
    /**
     * Descending by stat: right is compared to left. A null word throws.
     */
    override fun compare(left: WordLeitnerPack, right: WordLeitnerPack): Int {
        return compareValues(
            right.word!!.stat,
            left.word!!.stat
        )
    }
}
