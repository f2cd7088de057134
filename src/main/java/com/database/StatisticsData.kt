/*
 * Holds one date's statistics: word counts sized to StatisticsDatabaseHelper.COLUMN_WORD_COUNT and
 * listen counts sized to COLUMN_LSTNTIME, with the INDEX constants naming the word-count slots.
 * compareTo orders records by date only.
 */
package com.database

class StatisticsData(val date: Long, private var wordCount: DoubleArray, private var listen: IntArray):Comparable<StatisticsData> {

    val listenSum get() = listen.sum()

    companion object {
        val INDEX_WCW = 0
        val INDEX_WCY = 1
        val INDEX_WCY2W = 2
    }

    constructor (date: Long) : this(date, DoubleArray(StatisticsDatabaseHelper.COLUMN_WORD_COUNT.size), IntArray(StatisticsDatabaseHelper.COLUMN_LSTNTIME.size))
    /**
     * Only the WCW and WCY counts carry over from the previous record; WCY2W and all listen counts
     * start at zero.
     */
    constructor (date: Long , pre: StatisticsData) : this(date) {
        wordCount[INDEX_WCW] = pre.wordCount[INDEX_WCW]
        wordCount[INDEX_WCY] = pre.wordCount[INDEX_WCY]
    }
    /**
     * Passes stat's arrays themselves, so changes made through either object show in both.
     */
    constructor(stat: StatisticsData) : this(stat.date, stat.wordCount, stat.listen)

    fun getWordCount(part: Int): Double {
        return wordCount[part]
    }

    fun getListen(part: Int): Int {
        return listen[part]
    }
    fun setListen(part: Int, value: Int) {
        listen[part] = value
    }
    fun setWordCount(part: Int, value: Double) {
        wordCount[part] = value
    }
    /**
     * WCW and WCY are replaced, but WCY2W accumulates: starting from 0, calls with wcy2w 3 and
     * then 2 leave it at 5.
     */
    fun updateWordCount(wcw: Double, wcy: Double, wcy2w: Double) {
        wordCount[INDEX_WCW] = wcw
        wordCount[INDEX_WCY] = wcy
        wordCount[INDEX_WCY2W] += wcy2w
    }

    override fun compareTo(other: StatisticsData): Int {
        return date.compareTo(other.date)
    }
}
