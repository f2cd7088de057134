package com.talvelio.common.util

/**
 * Writes a text's Latin digits as Persian digits when asked to (by default when the app shows
 * Persian, ZApplication.isFarsi); every other character is left as it is.
 */
object StringFormatPersian
{
    private val timeUnits = arrayOf("hour" to "ساعت", "minute" to "دقیقه", "second" to "ثانیه")

    fun format(s: String, persian: Boolean = ZApplication.isFarsi): String
    {
        if (!persian) return s
        val sb = StringBuilder(s.length)
        for (c in s) sb.append(if (c in '0'..'9') '\u06F0' + (c - '0') else c)
        return sb.toString()
    }

    fun format(n: Int, persian: Boolean = ZApplication.isFarsi): String = format(n.toString(), persian)

    /** A duration such as "1hour  2minute" (StatisticsActivity's detailed time) in Persian words and digits. */
    fun formatTimed(s: String): String
    {
        var str = s
        for ((en, fa) in timeUnits) str = str.replace(en, " $fa ")
        return format(str.replace(Regex(" +"), " ").trim(), true)
    }
}
