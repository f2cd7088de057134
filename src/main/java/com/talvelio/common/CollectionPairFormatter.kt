/*
 * Formats an (Int, String) pair as text such as (3,abc), with no spaces.
 */
package com.talvelio.common

object CollectionPairFormatter : (kotlin.Pair<Int, String>)->String {

    override fun invoke(pair: Pair<Int, String>): String = "(" + pair.first + "," + pair.second + ")"

}
