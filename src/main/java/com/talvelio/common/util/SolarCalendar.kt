/*
 * Converts a Gregorian LocalDate, today's date when none is given, into a shamsi year, month and
 * day of month by arithmetic on the Gregorian day of the year, and keeps the Joda weekday as an
 * index into Sunday-first name tables. The constructor runs the conversion once, so all fields
 * describe that single date and are never recalculated. Month and weekday name lookups index fixed
 * Persian or English arrays with these computed values.
 */
package com.talvelio.common.util

import org.joda.time.LocalDate

class SolarCalendar @JvmOverloads constructor(MiladiDate: LocalDate = LocalDate()) {

    var year: Int = 0
        private set
    private var month: Int = 0
    // shamsi day of month
    var date: Int = 0
        private set
    // shamsi day of week
    private var weekDay: Int = 0

    /**
     * Months 1 to 6 have 31 days and 7 to 11 have 30; month 12 has 30 only when year + 1 is a
     * multiple of 4, e.g. year 1403 gives 1404 % 4 == 0 and thus 30, while 1402 gives 29.
     */
    val daysInMonth: Int
        get() = if (month < 7)
            31
        else if (month == 12 && (year + 1) % 4 != 0) 29 else 30

    /**
     * Converts a Gregorian date to Persian date.
     */
    init {
        calcSolarCalendar(MiladiDate)
    }

    /**
     * Computes the Persian date (year, month and day of month) from the
     * specified Gregorian date
     *
     * @param date
     * Gregorian date
     */
    private fun calcSolarCalendar(date: LocalDate) {
        val gy: Int = date.year
        val gm: Int = date.monthOfYear
        val gd: Int = date.dayOfMonth
        // Joda counts Monday as 1 and Sunday as 7; the day name tables start at Sunday
        this.weekDay = date.dayOfWeek % 7
        // Days passed from the beginning of the year to current months.
        val g_d_m = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        // Leap-year version of the cumulative table, one day higher from March onward.
        val g_d_m_l = intArrayOf(0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335)

        // Common-year path: a day of year above 79 falls on or after the first day of the shamsi
        // year, e.g. 21 March 2023 gives 59 + 21 = 80, minus 79 = 1, so month 1, day 1, year 2023
        // - 621 = 1402.
        if (gy % 4 != 0) {
            // not leapyear
            this.date = (g_d_m[gm - 1] + gd)
            if (this.date > 79) {
                this.date = (this.date - 79)
                if (this.date <= 186) {
                    // The first 186 days form six 31-day months; an exact multiple of 31 is the
                    // last day of the earlier month, e.g. day 62 gives month 2, day 31 rather than
                    // month 3, day 0.
                    if (this.date % 31 != 0) {
                        this.month = this.date / 31 + 1
                        this.date = this.date % 31
                    } else {
                        this.month = this.date / 31
                        this.date = 31
                    }
                    this.year = gy - 621
                } else {
                    // Days after 186 are counted in 30-day months from month 7, e.g. 23 September
                    // 2023 gives 243 + 23 - 79 - 186 = 1, so month 7, day 1.
                    this.date = this.date - 186
                    if (this.date % 30 != 0) {
                        this.month = this.date / 30 + 7
                        this.date = this.date % 30
                    } else {
                        this.month = this.date / 30 + 6
                        this.date = 30
                    }
                    this.year = gy - 621
                }
            } else {
                // Days up to 79 belong to months 10 to 12 of the previous shamsi year, counted in
                // 30-day months from month 10; the shift is 11 instead of 10 for years after 1996
                // that are one past a multiple of 4, e.g. 1 January 2023 gives 1 + 10 = 11, so
                // month 10, day 11, year 1401.
                var x = 10
                if (gy > 1996 && gy % 4 == 1)
                    x = 11
                this.date = this.date + x

                if (this.date % 30 != 0) {
                    this.month = this.date / 30 + 10
                    this.date = this.date % 30
                } else {
                    this.month = this.date / 30 + 9
                    this.date = 30
                }
                this.year = gy - 622
            }
        } else {
            // leapyear
            this.date = g_d_m_l[gm - 1] + gd
            // Leap years use offset 79, or 80 before 1996, then split days as in the common-year
            // path, e.g. 20 March 2024 gives 60 + 20 - 79 = 1, so month 1, day 1, year 1403.
            var x = 79
            if (gy < 1996)
                x = 80
            if (this.date > x) {
                this.date = this.date - x
                if (this.date <= 186) {
                    if (this.date % 31 != 0) {
                        this.month = this.date / 31 + 1
                        this.date = this.date % 31
                    } else {
                        this.month = this.date / 31
                        this.date = 31
                    }
                    this.year = gy - 621
                } else {
                    this.date = this.date - 186
                    if (this.date % 30 != 0) {
                        this.month = this.date / 30 + 7
                        this.date = this.date % 30
                    } else {
                        this.month = this.date / 30 + 6
                        this.date = 30
                    }
                    this.year = gy - 621
                }
            } else {
                // Before the new year, leap years add 10 with no exception, e.g. 1 January 2024
                // gives month 10, day 11, year 1402.
                this.date = this.date + 10
                if (this.date % 30 != 0) {
                    this.month = this.date / 30 + 10
                    this.date = this.date % 30
                } else {
                    this.month = this.date / 30 + 9
                    this.date = 30
                }
                this.year = gy - 622
            }
        }
    }

    fun getMonthStr(persian: Boolean): String {
        return if (persian) {
            // month runs 1 to 12, so month - 1 indexes these twelve names.
            arrayOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")[month - 1]
        } else {
            arrayOf("Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar", "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand")[month - 1]
        }
    }

    fun getWeekDayStr(persian: Boolean): String {
        // Passes the stored Sunday-first index, 0 to 6, to the companion lookup.
        return getWeekDayStr(persian, weekDay)
    }

    override fun toString(): String {
        return "Not implemented"
    }

    companion object {
        private val dayStrPr = arrayOf("یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنج شنبه", "جمعه", "شنبه")
        private val dayStrEn = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

        /**
         * index must be 0 (Sunday) to 6 (Saturday); anything else throws
         * ArrayIndexOutOfBoundsException.
         */
        fun getWeekDayStr(persian: Boolean, index: Int): String {
            return if (persian) dayStrPr[index] else dayStrEn[index]
        }
    }
}
