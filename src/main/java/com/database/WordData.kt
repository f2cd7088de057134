/*
 * Holds one word with its learning status, a comment and pronunciation bit flags. The copy
 * constructor also carries over stat and comment, which the primary constructor leaves at 0 and
 * empty.
 */
package com.database

class WordData(val id: Int, val word: String, pronounce: Int) {

    constructor(word: WordData) : this(word.id, word.word, word.pronounce) {
        this.stat = word.stat
        this.comment = word.comment
    }

    // bit 0: US pronunciation available, bit 1: UK pronunciation available
    var pronounce = pronounce
        private set

    var stat = 0
        set(value) {
            // Clamps the value to the range 0 to 6, so 9 is stored as STAT_KNOWN and -1 as
            // STAT_UNSEEN.
            field = if (value > STAT_KNOWN) STAT_KNOWN
            else if (value < STAT_UNSEEN) STAT_UNSEEN
            else value
        }

    var comment = ""

    fun IsKnown() = stat == STAT_KNOWN
    /**
     * True for stat 1 to 5, which covers STAT_UNKNOWN and every semiknown level.
     */
    fun IsUnknown() = stat != STAT_KNOWN && stat != STAT_UNSEEN
    fun IsUnseen() = stat == STAT_UNSEEN
    override fun toString() = "{$word:$comment}"

    fun HasUsPronounce() = (pronounce and 1) > 0
    fun HasUkPronounce() = (pronounce and 2) > 0

    companion object {
        val STAT_UNSEEN = 0
        val STAT_UNKNOWN = 1
        val STAT_SEMIKNOWN_1 = 2
        val STAT_SEMIKNOWN_2 = 3
        val STAT_SEMIKNOWN_3 = 4
        val STAT_SEMIKNOWN_4 = 5
        val STAT_KNOWN = 6
    }
}
