/*
 * Shows forum topics fetched from the server for the slugs and ids passed in the launching intent,
 * and opens a chosen topic or the topic-creation page in a custom tab. onResume calls
 * GetTopicFromServer, which posts the ids and slugs as JSON. HandleResponse parses the reply into
 * the shared topics list and creationUrl, then switches between the loading, error and list views.
 * The gettingTopics flag stops a second request from starting until HandleResponse clears it. The
 * nested adapter reads the activity's topics directly, shows one placeholder row when the list is
 * empty, and labels each topic with how many days or hours ago it was last posted in.
 */
package com.talvelio.common

import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity

import kotlin.text.Charsets

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Hours
import org.json.JSONArray
import org.json.JSONObject

class DiscourseActivity: ZActivity() {

    /**
     * Status views: GetTopicFromServer hides all but the spinner, and HandleResponse reveals the
     * list, or the error text with either retry or contact-us.
     */
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView
    private lateinit var retry: ImageButton
    private lateinit var contactUs: Button
    private lateinit var baseLayout: RelativeLayout
    private lateinit var addTopic: Button

    private lateinit var topicRecyclerView: RecyclerView
    private lateinit var topicAdapter: TopicListAdapter
    /**
     * Shared with TopicListAdapter through act.topics. It is cleared and refilled inside
     * HandleResponse's try block, and the adapter reads it by position.
     */
    private val topics = ArrayList<Topic>()

    /**
     * Null until a reply containing topic_creation_url parses; AddTopic checks it before
     * launching.
     */
    private var creationUrl: String? = null

    /**
     * Set at the start of a request and cleared at the end of HandleResponse; while set, calls
     * from onResume or Retry do nothing.
     */
    private var gettingTopics = false

    /**
     * Read from the intent extras "slugList" and "idList" and sent unchanged as the request body.
     */
    private lateinit var slugList: Array<String>
    private lateinit var idList: IntArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.discourse_activity)
        loading = findViewById(R.id.loading)
        error = findViewById(R.id.error)
        retry = findViewById(R.id.retry)
        contactUs = findViewById(R.id.contactUs)
        baseLayout = findViewById(R.id.baseLayout)

        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.forum_topics)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
        findViewById<ImageButton>(R.id.toolbar_left_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE

        slugList = intent.getStringArrayExtra("slugList")
        idList = intent.getIntArrayExtra("idList")

        addTopic = findViewById(R.id.addTopic)
        val accentColor = GetThemeColor(R.attr.colorAccent)
        // The accent colour is passed for both colour arguments.
        CustomDrawable.SetButtonDrawable(
            this,
            addTopic,
            accentColor,
            accentColor
        )

        topicRecyclerView = findViewById(R.id.topicList)
        topicRecyclerView.layoutManager =
            LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        // The adapter keeps this activity to reach topics, the inflater, resources and the scaling
        // helpers.
        topicAdapter = TopicListAdapter(this@DiscourseActivity)
        topicRecyclerView.adapter = topicAdapter

        ScaleParams(error, S_PADDING or S_TEXT_SIZE)
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)
        ScaleParams(R.id.topicList, S_PADDING)
        ScaleParams(R.id.addTopic, S_TEXT_SIZE or S_MARGIN)
    }

    /**
     * Takes a View only to fit the click-handler signature; the argument is unused.
     */
    fun ContactUs(v: View) {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    fun Retry(v: View) {
        GetTopicFromServer()
    }

    /**
     * Reloads on every return to the foreground, such as after a custom tab closes, so a newly
     * created topic can appear.
     */
    override fun onResume() {
        super.onResume()
        GetTopicFromServer()
    }

    private fun GetTopicFromServer() {
        if (!gettingTopics) {
            gettingTopics = true
            loading.visibility = View.VISIBLE
            error.visibility = View.GONE
            retry.visibility = View.GONE
            contactUs.visibility = View.GONE
            baseLayout.visibility = View.GONE

            // Example: idList [3, 7] and slugList ["a"] give {"ids":[3,7],"slugs":["a"]}; the two
            // arrays are built independently.
            val postData = JSONObject()
            val ids = JSONArray()
            val slugs = JSONArray()
            for (i in idList) {
                ids.put(i)
            }
            for (i in slugList) {
                slugs.put(i)
            }
            postData.put("ids", ids)
            postData.put("slugs", slugs)

            // The reply arrives as bytes and is decoded as UTF-8 before parsing.
            NetworkIO(
                jobTitle = "get topics",
                api = "topic.php",
                method = "POST",
                returnType = NetworkIO.RETURN_BYTE_ARRAY,
                json = postData,
                onFinish = { success: Boolean, response: ByteArray ->
                    HandleResponse(
                        success,
                        response.toString(Charsets.UTF_8)
                    )
                }
            ).Start()
        }
    }

    /**
     * Runs for both outcomes: a parse failure shows the bad-response message with contact-us, and
     * a failed request shows the no-connection message with retry.
     */
    private fun HandleResponse(success: Boolean, response: String) {
        loading.visibility = View.GONE

        if (success) {
            try {
                val responseObj = JSONObject(response)
                topics.clear()
                // Each topic needs every key; a missing key or wrong type throws JSONException,
                // which the catch below handles, and then the adapter is not notified.
                for (i in 0 until responseObj.getJSONArray("topics").length()) {
                    val topicObj = responseObj.getJSONArray("topics").getJSONObject(i)
                    val title = topicObj.getString("topic_title")
                    val url = topicObj.getString("topic_url")
                    val posts = topicObj.getInt("posts_count")
                    // Used later as epoch milliseconds by Joda's DateTime(long, zone) constructor.
                    val lastPostedAt = topicObj.getLong("last_posted_at")
                    val avatar = topicObj.getString("avatar_url")
                    topics.add(Topic(title, url, posts, lastPostedAt, avatar))
                }
                // Required as well, so a reply without it counts as bad even if every topic
                // parsed.
                creationUrl = responseObj.getString("topic_creation_url")

                topicAdapter.notifyDataSetChanged()
                baseLayout.visibility = View.VISIBLE
            } catch (e: Exception) {
                contactUs.visibility = View.VISIBLE
                error.visibility = View.VISIBLE
                error.setText(R.string.serverBadResponse)
                ELog.Log("***get topics response error***")
                ELog.Log(response)
                ELog.Log(EelException.GetErrorInfo(e))
            }
        } else {
            retry.visibility = View.VISIBLE
            error.visibility = View.VISIBLE
            error.setText(R.string.noServerConnection)
        }

        // Cleared on every path, including the caught exception, so Retry or onResume can start a
        // new request.
        gettingTopics = false
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the tab out of the back stack once the user leaves it. A null
     * or blank URL only shows a toast.
     */
    fun AddTopic(v: View) {
        if (creationUrl != null && !creationUrl!!.isBlank()) {
            val builder = CustomTabsIntent.Builder()
            val intent = builder.build()
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.launchUrl(this@DiscourseActivity, Uri.parse(creationUrl))
        } else {
            Toast.makeText(this@DiscourseActivity, "Not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds one parsed row from the server.
     */
    private inner class Topic(
        var title: String,
        var url: String,
        var posts: Int,
        var lastPostedAt: Long,
        var avatar: String
    )

    class TopicListAdapter(private val act: DiscourseActivity) :
        RecyclerView.Adapter<TopicListAdapter.Holder>() {

        /**
         * Looks up its child views once. The !! makes construction fail if the discourse_item
         * layout lacks one of these ids.
         */
        class Holder(var root: View) : RecyclerView.ViewHolder(root) {
            var title: TextView = root.findViewById<TextView>(R.id.title)!!
            var posts: TextView = root.findViewById<TextView>(R.id.posts)!!
            var lastPosted: TextView = root.findViewById<TextView>(R.id.last_posted)!!
            var avatar: ImageView = root.findViewById<ImageView>(R.id.avatar)!!
            var divider: View = root.findViewById<View>(R.id.divider)!!
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // create a new view
            val v = act.layoutInflater.inflate(R.layout.discourse_item, parent, false)

            val holder = Holder(v)
            // Scaling is applied once per inflated view, not on each bind.
            act.ScaleParams(holder.root, act.S_PADDING)
            act.ScaleParams(holder.title, act.S_PADDING or act.S_TEXT_SIZE)
            act.ScaleParams(holder.posts, act.S_TEXT_SIZE or act.S_WIDTH)
            act.ScaleParams(holder.lastPosted, act.S_TEXT_SIZE or act.S_WIDTH)
            act.ScaleParams(holder.avatar, act.S_SIZE)
            act.ScaleParams(holder.divider, act.S_HEIGHT or act.S_MARGIN)

            return holder
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A position at or past the list size happens only when topics is empty, because
            // getItemCount returns at least 1; that row becomes the "no topics" placeholder.
            if (position < act.topics.size) {
                // Holders are recycled, so the listener and visibilities are reset on each bind to
                // undo the placeholder state.
                holder.root.setOnClickListener { onItemClick(position) }
                holder.posts.visibility = View.VISIBLE
                holder.lastPosted.visibility = View.VISIBLE
                holder.avatar.visibility = View.VISIBLE

                holder.title.text = act.topics[position].title
                holder.posts.text =
                        StringFormatPersian.format(act.topics[position].posts) +
                        " " +
                        act.resources.getString(R.string.posts)
                // Day and hour differences are taken against Tehran wall-clock time, for both dates.
                val now = DateTime.now(DateTimeZone.forID("Asia/Tehran"))
                // The stored time is placed in the same Tehran zone as now.
                val lastPosted = DateTime(act.topics[position].lastPostedAt, now.zone)
                // Counts calendar days, not 24-hour spans. A post at 23:30 and now 00:10 the next
                // day gives days = 1, shown as "1 day".
                val days =
                    Days.daysBetween(lastPosted.toLocalDate(), now.toLocalDate()).days
                val lp =
                    if (days > 0) {
                        StringFormatPersian.format(days) +
                        " " +
                        act.resources.getString(R.string.day)
                    } else {
                        // Reached when both times fall on the same date, or when lastPosted lies
                        // in the future. hoursBetween truncates: 10:05 to 11:50 gives 1. Zero or
                        // negative hours show just_right_now.
                        val hours = Hours.hoursBetween(lastPosted, now)
                        if (hours.hours > 0) {
                            StringFormatPersian.format(hours.hours) +
                            " " +
                            act.resources.getString(R.string.hour)
                        } else {
                            act.resources.getString(R.string.just_right_now)
                        }
                    }

                holder.lastPosted.text = lp

                // Center-crops to fill the view, then cuts a circle; the thumbnail uses the same
                // transformation, so the placeholder is round too.
                val transformation =
                    MultiTransformation<Bitmap>(CenterCrop(), CircleCrop())
                val options = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(transformation)

                Glide
                    .with(act)
                    .load(act.topics[position].avatar)
                    .apply(options)
                    .thumbnail(
                        Glide
                            .with(act)
                            .load(R.drawable.placeholder)
                            .apply(RequestOptions().transform(transformation))
                    )
                    .into(holder.avatar)

            } else {
                // The placeholder row clears its click listener and hides the per-topic views.
                holder.root.setOnClickListener(null)

                holder.title.setText(R.string.noTopics)
                holder.posts.visibility = View.GONE
                holder.lastPosted.visibility = View.GONE
                holder.avatar.visibility = View.GONE
            }
        }

        private fun onItemClick(position: Int) {
            // Checks the position again because the listener captured it at bind time, and topics
            // may have shrunk since then.
            if (position < act.topics.size) {
                val builder = CustomTabsIntent.Builder()
                val intent = builder.build()
                intent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.launchUrl(act, Uri.parse(act.topics[position].url))
            }
        }

        override fun getItemCount(): Int {
            // Returns at least 1 so the empty list still shows the placeholder row.
            return Math.max(1, act.topics.size)
        }
    }

}
