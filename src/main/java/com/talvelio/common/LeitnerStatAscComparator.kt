package com.talvelio.common

import com.manage.DatabaseManager.Companion.WordLeitnerPack
import java.util.Comparator

/**
 * Orders packs by stat, ascending. Each pack must have a non-null word, else !! throws.
 */
class LeitnerStatAscComparator : Comparator<WordLeitnerPack> {
    override fun compare(left: WordLeitnerPack, right: WordLeitnerPack): Int {
        return compareValues(
            left.word!!.stat,
            right.word!!.stat
        )
    }
}
