/*
 * Formats an Int–String pair as "(first,second)" with no spaces, so (3, "ab") becomes "(3,ab)".
 */
package com.talvelio.common

internal object CollectionEntryFormatter : (Pair<Int, String>) -> String {
    override fun invoke(it: Pair<Int, String>) = "(${it.first},${it.second})"
}
