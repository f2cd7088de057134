package com.talvelio.common

/**
 * Picks the path string, the second element of the pair.
 */
object WigiTPathSelector : (kotlin.Pair<Int, String>)->String {

    override fun invoke(pair: Pair<Int, String>): String {
        return pair.second
    }

}
