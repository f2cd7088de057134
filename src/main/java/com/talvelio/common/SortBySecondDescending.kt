/*
 * Returns the negated second value, so an ascending sort orders pairs by second descending, with 5
 * before 2.
 */
package com.talvelio.common

internal object SortBySecondDescending: (Pair<Int, Int>) -> Int {
    override fun invoke(it: Pair<Int, Int>) = -it.second
}
