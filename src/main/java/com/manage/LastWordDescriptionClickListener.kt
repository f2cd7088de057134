/*
 * Reopens the word description stored under last_word_description_index in the app preferences,
 * using index 0 when nothing is stored.
 */
package com.manage

import android.view.View

import com.talvelio.common.util.ZActivity

class LastWordDescriptionClickListener(
    private val act: ZActivity) : View.OnClickListener
{
    override fun onClick(view: View) {
        val descriptionIndex = SettingsManager.appPreferences.getInt("last_word_description_index", 0)
        WordInformationManager.SelectWordDescription(act, descriptionIndex)
    }
}
