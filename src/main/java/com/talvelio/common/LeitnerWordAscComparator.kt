package com.talvelio.common

import com.manage.DatabaseManager.Companion.WordLeitnerPack
import java.util.Comparator

/**
 * Orders packs by their word text, ascending. Elements must be WordLeitnerPack with a non-null
 * word, else the cast or !! throws.
 */
class LeitnerWordAscComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues(
            (left as WordLeitnerPack).word!!.word,
            (right as WordLeitnerPack).word!!.word
        )
    }
}
