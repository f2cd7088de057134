/*
 * Holds one word's review record: answer counts, text fields, and a date in epoch milliseconds.
 */
package com.database

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class LeitnerData(wordId: Int, date: Long, var rightAns: Int, var wrongAns: Int, var address: String, var sentence: String) {

    var wordId: Int = wordId
        private set
    var date: Long = date
        private set

    constructor(leithner: LeitnerData) : this(leithner.wordId, leithner.date, leithner.rightAns, leithner.wrongAns, leithner.address, leithner.sentence) {

    }

    fun setCurrentDate() {
        // Sets date to the start of the current day in the Asia/Tehran zone, so every call on the
        // same day there stores the same value.
        date = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay().millis
    }

}
