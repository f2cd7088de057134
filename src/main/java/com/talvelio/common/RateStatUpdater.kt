/*
 * Fills a rating button with the average and a star, and a label with the count of ratings. The
 * average shows at most one decimal: 4.0 becomes "4★" and 3.46 becomes "3.5★".
 */
package com.talvelio.common

import android.widget.Button
import android.widget.TextView
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZApplication
import java.text.DecimalFormat

internal class RateStatUpdater(val button: Button,
                      val textStat: TextView,
                      val activity: PartActivity) : (Float, Int) -> Unit {
    override fun invoke(average: Float, statCount: Int) {
        // The "0.#" pattern drops a trailing zero decimal and rounds to one fractional digit.
        button.text = String.format("%s\u2605", DecimalFormat("0.#").format(average))
        // The count text goes through the Persian formatter, which is applied according to
        // ZApplication.isFarsi.
        textStat.text = StringFormatPersian.format(
                activity.resources.getString(R.string.rateCount, statCount), ZApplication.isFarsi)
    }

}
