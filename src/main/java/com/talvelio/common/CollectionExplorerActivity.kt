/*
 * Shows a screen of collections for the group named by the launching intent's queryParam extra.
 * CollectionExplorerHelper loads them into the RecyclerView and reports one status per load. That
 * status hides the loading view and either clears the error or shows an error message with a retry
 * or contact button. The query parameter has to be set on the helper before InitCollectionPreview
 * runs, and the retry button runs that load again.
 */
package com.talvelio.common

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.talvelio.common.util.CollectionExplorerHelper
import com.talvelio.common.util.CollectionExplorerHelper.CollectionExplorerStat
import com.talvelio.common.util.ZActivity

/**
 * A group of collections opened from a custom item of the home layouts (extra queryParam, the
 * item's key), listed by CollectionExplorerHelper as the home screen lists its own.
 */
class CollectionExplorerActivity : ZActivity()
{
    private lateinit var explorer: CollectionExplorerHelper

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.collection_explorer_activity)

        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.app_title)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
        findViewById<View>(R.id.toolbar_left_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE

        val loading = findViewById<View>(R.id.loading)
        val error = findViewById<TextView>(R.id.error)
        val retry = findViewById<View>(R.id.retry)
        val contactUs = findViewById<View>(R.id.contactUs)

        // Runs once per load attempt with its outcome: loading is hidden for every outcome, a
        // connection error offers retry, and a bad response offers contacting support instead.
        explorer = CollectionExplorerHelper(this, findViewById<RecyclerView>(R.id.collectionsRecyclerView), false) { stat ->
            loading.visibility = View.GONE
            when (stat)
            {
                CollectionExplorerStat.OK -> error.visibility = View.GONE
                CollectionExplorerStat.ERROR_CONNECTION ->
                {
                    error.visibility = View.VISIBLE
                    error.setText(R.string.noServerConnection)
                    retry.visibility = View.VISIBLE
                }
                CollectionExplorerStat.ERROR_BAD_RESPONSE ->
                {
                    error.visibility = View.VISIBLE
                    error.setText(R.string.serverBadResponse)
                    contactUs.visibility = View.VISIBLE
                }
            }
        }

        // getStringExtra gives null when the extra is missing; it must be set before the first
        // load at the end of onCreate.
        explorer.queryParam = intent.getStringExtra("queryParam")
        // Retry puts the screen back into its loading state before asking the helper to load
        // again, so the next status callback starts from a hidden error.
        retry.setOnClickListener {
            loading.visibility = View.VISIBLE
            error.visibility = View.GONE
            retry.visibility = View.GONE
            explorer.InitCollectionPreview()
        }
        contactUs.setOnClickListener { startActivity(Intent(this, ContactUsActivity::class.java)) }

        ScaleParams(error, S_PADDING or S_TEXT_SIZE)
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)

        explorer.InitCollectionPreview()
    }
}
