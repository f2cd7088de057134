/*
 * Selector that returns the first value, for sorting pairs ascending by first.
 */
package com.talvelio.common

internal object SortByFirst : (Pair<Int, Int>) -> Int {
    override fun invoke(it: Pair<Int, Int>) = it.first
}
