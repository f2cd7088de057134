/*
 * Shows the app's name and version under a toolbar whose left button goes back and whose right
 * button is hidden.
 */
package com.talvelio.common

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

/** The drawer's about screen: the app's name and version. */
class AboutActivity : ZActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_activity)

        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.about)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
        findViewById<View>(R.id.toolbar_left_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE

        findViewById<TextView>(R.id.aboutAppName).text = ZApplication.appName
        // ZApplication.apkVersion fills the format argument of about_version.
        findViewById<TextView>(R.id.aboutVersion).text = resources.getString(R.string.about_version, ZApplication.apkVersion)

        // The flags are OR-ed, so each view gets both its text size and its padding scaled.
        ScaleParams(R.id.aboutAppName, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.aboutVersion, S_TEXT_SIZE or S_PADDING)
    }
}
