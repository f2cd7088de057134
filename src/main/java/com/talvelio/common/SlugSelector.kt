package com.talvelio.common

/**
 * Picks the slug, the second element of an (id, slug) pair.
 */
object SlugSelector : (kotlin.Pair<Int, String>)->String {

    override fun invoke(pair: Pair<Int, String>): String {
        // The slug is the pair's second element; the id is ignored.
        return pair.second
    }

}
