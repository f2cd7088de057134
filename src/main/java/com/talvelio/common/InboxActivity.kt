/*
 * Shows a two-page inbox: a scrolling list of messages and a detail page that renders one message
 * as HTML, with a "no connection" text laid over both when a request has failed. The messages, the
 * loading flags and the selected row are kept in the companion object, so they outlive any one
 * screen and are shared by every instance. GetInbox downloads the whole inbox in one request,
 * UpdateInbox parses it and records each new id as unseen in the "inboxStats" preference, and then
 * the pager is rebuilt. Tapping a row stores selectedItem, rebuilds the pages, moves to page 1 and
 * marks the message seen. isUnseenAvailable answers whether anything is unread, using only the
 * server's id list and the stored stats.
 */
package com.talvelio.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.exception.ELog
import com.exception.EelException
import com.manage.SettingsManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.SolarCalendar
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.StringReader
import java.lang.ref.WeakReference
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The screen is built in code: a vertical root with the inflated toolbar on top and a weighted
 * area below it that holds the pager and the error text.
 */
class InboxActivity : ZActivity(ZActivity.ToolbarStat.SHOW_TOOLBAR) {

    /**
     * Page 0 is the message list and page 1 is the detail of the selected message.
     */
    private val NUM_PAGES = 2
    private lateinit var pager: ViewPager
    private lateinit var serverProblem: TextView
    private lateinit var pagerAdapter: ScreenSlidePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /// create views
        // create root layout
        val root = LinearLayout(this)
        run {
            root.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            root.orientation = LinearLayout.VERTICAL
        }
        /// toolbar
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toolbar = inflater.inflate(R.layout.toolbar, root, false)
        toolbar.id = R.id.toolbar
        root.addView(toolbar)
        /// pager
        // root layout related to pager
        val pagerRoot = RelativeLayout(this)
        run {
            val weight = 1f
            // A height of 0 with weight 1 makes this area fill whatever space the toolbar leaves.
            pagerRoot.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight)
        }
        // pager
        pager = object : ViewPager(this) {
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                return false
            }

            override fun onTouchEvent(ev: MotionEvent): Boolean {
                return false
            }
        }
        run {
            pager.id = R.id.default_pager
            // With two pages and a limit of 1, both pages stay instantiated, so the detail page
            // exists before its first use.
            pager.offscreenPageLimit = 1
            pager.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // create adapter
            pagerAdapter = ScreenSlidePagerAdapter(this)
            // set pager adapter
            pager.adapter = pagerAdapter
        }
        pagerRoot.addView(pager)
        // add no connection text
        serverProblem = TextView(this)
        run {
            serverProblem.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            serverProblem.gravity = Gravity.CENTER
            serverProblem.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
            serverProblem.text = resources.getString(R.string.noConnection)

            ScaleParams(serverProblem, S_TEXT_SIZE)
        }
        pagerRoot.addView(serverProblem)
        // add pager root to the activity
        root.addView(pagerRoot)
        // set root
        setContentView(root)

        /// post create
        InitializeToolbar()

        /// setup toolbar
        findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.inbox)
        findViewById<View>(R.id.toolbar_right_button).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.toolbar_left_button).run {
            setImageResource(R.drawable.ic_back)
            setOnClickListener { onBackPressed() }
        }

        /// prepare for fetching inbox data
        GetInbox(WeakReference(this))
        // This runs before the request ends, so a failure flag left by an earlier request shows
        // the error text until a new request clears it.
        ManageVisibility()
    }

    /**
     * From the detail page, Back returns to the list; only on the list does it close the screen.
     */
    override fun onBackPressed() {
        if (pager.currentItem != 0)
            pager.setCurrentItem(pager.currentItem - 1, true)
        else
            super.onBackPressed()
    }

    /**
     * Reads the shared failure flag, so it gives the right result whether a request from this
     * screen or an earlier one set it.
     */
    private fun ManageVisibility() {
        if (InboxActivity.serverConnectionProblem) {
            pager.visibility = View.INVISIBLE
            serverProblem.visibility = View.VISIBLE
        } else {
            pager.visibility = View.VISIBLE
            serverProblem.visibility = View.GONE
        }
    }

    private class ScreenSlidePagerAdapter internal constructor(private val act: InboxActivity) : PagerAdapter() {

        /**
         * Reassigned each time the list page is instantiated, so it always belongs to the newest
         * list page.
         */
        private lateinit var adapter: InboxListAdapter

        override fun getCount(): Int {
            return act.NUM_PAGES
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(act)
            val layout: ViewGroup = if (position == 0) {
                GetInboxList(inflater, collection)
            } else {
                GetInboxDetail(inflater, collection)
            }
            collection.addView(layout)
            return layout
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and recreate both pages, which is how
         * the detail page picks up a new selectedItem and the list picks up new data.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        private fun GetInboxDetail(inflater: LayoutInflater, collection: ViewGroup): ViewGroup {
            val layout = inflater.inflate(R.layout.inbox_detail_page, collection, false) as LinearLayout
            val title = layout.findViewById<TextView>(R.id.title)
            val web = layout.findViewById<WebView>(R.id.web)
            val divider = layout.findViewById<View>(R.id.divider)
            // The text_size_m dimension is in pixels and is truncated to an int for the WebView's
            // default font size.
            web.settings.defaultFontSize = act.resources.getDimension(R.dimen.text_size_m).toInt()
            act.ScaleParams(layout, act.S_PADDING)
            act.ScaleParams(title, act.S_TEXT_SIZE)
            act.ScaleParams(divider, act.S_MARGIN)
            act.ScaleParams(web, act.S_TEXT_SIZE)
            web.setBackgroundColor(Color.TRANSPARENT)
            // Masking with 0xFFFFFF drops the alpha byte before formatting, so a theme color of
            // 0xFF212121 becomes "#212121", which the CSS below can use.
            val textColor = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(android.R.attr.textColor))
            val colorAccent = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(R.attr.colorAccent))
            // With an empty inbox, or a selectedItem beyond the list, the title and the WebView
            // stay blank.
            if (inbox.size > selectedItem) {
                title.text = inbox[selectedItem].title
                // A null base URL leaves links relative to nothing; the font is loaded from the
                // app's assets by an absolute file URL, and the page is right to left and
                // justified.
                web.loadDataWithBaseURL(null, "<html><head><style>\n" +
                        ".image {border: 0;  display: block;  position: relative;  border-radius: 5px;  text-align: center;  margin-left: auto;  margin-right: auto;}\n" +

                        ".image img { max-width:90%; }\n" +

                        "img + em {display: block; font-weight: 500; font-style: normal !important; margin-top: 10px;}\n" +
                        " a{color: $colorAccent}" +

                        "@font-face {font-family: IRANSansMobile;" + "src: url(\"file:///android_asset/fonts/IRANSansMobile.ttf\")}</style></head>" +
                        "<body style=\"font-family: IRANSansMobile; text-align:justify; color: $textColor; direction: rtl;\">" +
                        inbox[selectedItem].msg + "</body></html>", "text/html", "utf-8", null)
            }
            return layout
        }

        private fun GetInboxList(inflater: LayoutInflater, collection: ViewGroup): ViewGroup {
            val root = LinearLayout(act)
            run {
                root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                root.orientation = LinearLayout.VERTICAL
            }
            val recycler = RecyclerView(act)
            run {
                recycler.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                recycler.id = android.R.id.list
                val layoutManager = LinearLayoutManager(act, RecyclerView.VERTICAL, false)
                recycler.layoutManager = layoutManager
                // When scrolling stops and the list cannot scroll further down, a new load is
                // requested; GetInbox does nothing once noMoreData or loading is set, so this
                // triggers a request only while the inbox has not been parsed yet.
                recycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (!recyclerView.canScrollVertically(1))
                            // No reference is passed, so the request updates whichever screen was
                            // last registered.
                            GetInbox()
                    }
                })
                adapter = InboxListAdapter(act)
                recycler.adapter = adapter
            }
            root.addView(recycler)
            return root
        }

        class InboxListAdapter(private val act: InboxActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            /**
             * The two view types tell a message row from the single trailing row that shows either
             * a spinner or the empty inbox message.
             */
            var VIEW_TYPE_ITEM = 0
                private set
            val VIEW_TYPE_LOADING = 1

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                if (viewType == VIEW_TYPE_ITEM) {
                    val view = act.layoutInflater.inflate(R.layout.inbox_list_child, parent, false)
                    val holder = ItemHolder(view)
                    act.ScaleParams(holder.root, act.S_PADDING)
                    act.ScaleParams(holder.date, act.S_PADDING or act.S_TEXT_SIZE)
                    act.ScaleParams(holder.title, act.S_TEXT_SIZE)
                    act.ScaleParams(holder.msg, act.S_TEXT_SIZE)
                    return holder
                } else {
                    // view
                    val root = RelativeLayout(act)
                    run {
                        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        root.setPadding(0, 20, 0, 20)
                    }
                    val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                    // Whether the row shows the empty message or a spinner is fixed when the
                    // holder is created; a rebuilt pager makes a new adapter, which creates the
                    // holder again with the current state.
                    if (InboxActivity.noMoreData && inbox.size == 0) {
                        // add empty inbox message
                        val message = TextView(act)
                        run {
                            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m))
                            message.text = act.resources.getString(R.string.emptyInbox)

                            act.ScaleParams(message, act.S_TEXT_SIZE)
                        }
                        root.addView(message, layoutParams)
                    } else {
                        // add progress bar
                        root.addView(ProgressBar(act), layoutParams)
                    }
                    act.ScaleParams(root, act.S_PADDING)
                    return LoadingHolder(root)
                }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if (holder is ItemHolder) {
                    // The stored date is treated as epoch milliseconds and turned into a Tehran
                    // calendar day, then converted to the solar calendar for the day number and
                    // month name.
                    val timeLong = inbox[position].date
                    val zone = DateTimeZone.forID("Asia/Tehran")
                    val calendar = DateTime(timeLong, zone).toLocalDate()
                    val solar = SolarCalendar(calendar)
                    holder.date.text = StringFormatPersian.format(solar.date.toString(), ZApplication.isFarsi) + " " + solar.getMonthStr(ZApplication.isFarsi)
                    // A right-to-left mark comes first so that the leading double angle quote
                    // stays at the start of the line in right-to-left text.
                    holder.title.text = "\u200f\u00bb " + inbox[position].title
                    // Read messages use the pale theme color and normal weight; unread ones use
                    // the normal text color and a bold title.
                    if (inbox[position].seen) {
                        holder.title.setTypeface(act.GetFont(), Typeface.NORMAL)
                        holder.title.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                        holder.msg.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                        holder.date.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                    } else {
                        holder.title.setTypeface(act.GetFont(), Typeface.BOLD)
                        holder.title.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                        holder.msg.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                        holder.date.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                    }
                    var desc: String
                    val builder = StringBuilder()
                    // The preview is cut to 200 characters of plain text; content that starts with
                    // "<" is treated as markup and only its text nodes are kept.
                    if (!inbox[position].msg.startsWith("<"))
                        builder.append(inbox[position].msg.trim { it <= ' ' }.take(200))
                    else {
                        try {
                            val parser = XmlPullParserFactory.newInstance().newPullParser()
                            parser.setInput(StringReader(inbox[position].msg))
                            var evtType = parser.eventType

                            // Each text node is trimmed and followed by a space, and
                            // whitespace-only nodes are skipped; for example "<div><p>Hi</p>
                            // <p>there</p></div>" gives "Hi there ". The loop stops once the
                            // preview is over 200 characters, so the last node can carry it past
                            // that length.
                            while (evtType != XmlPullParser.END_DOCUMENT) {
                                if (evtType == XmlPullParser.TEXT) {
                                    desc = parser.text.trim { it <= ' ' }
                                    if (desc != "") {
                                        builder.append("$desc ")
                                        if (builder.length > 200)
                                            break
                                    }
                                }
                                evtType = parser.next()
                            }
                        } catch (ignore: Exception) {
                        }

                    }
                    holder.msg.text = builder.toString()

                    // The position is captured when the row is bound, so the bounds check guards
                    // against a list that shrank in the meantime, for example after ResetInbox.
                    holder.root.setOnClickListener {
                        if (position < inbox.size) {
                            selectedItem = position
                            // A full refresh rebuilds both pages, so the detail page shows this row;
                            // the row opened here is marked seen just below.
                            act.pagerAdapter.notifyDataSetChanged()
                            act.pager.setCurrentItem(1, true)
                            InboxActivity.SetInboxSeen(position)
                        }
                    }
                }
            }

            /**
             * Worked cases: 0 messages still loading gives 1 (spinner); 0 messages with noMoreData
             * gives 1 (empty message); 5 messages still loading gives 6; 5 messages with
             * noMoreData gives 5.
             */
            override fun getItemCount(): Int {
                val size = inbox.size
                // add or not one more item for indicating that list is loading
                return size + if (InboxActivity.noMoreData && size != 0) 0 else 1
            }

            /**
             * Every position at or past the end of the message list is the trailing status row.
             */
            override fun getItemViewType(position: Int): Int {
                return if (position < inbox.size)
                    VIEW_TYPE_ITEM
                else
                    VIEW_TYPE_LOADING
            }

            private fun onItemClick(position: Int) {

            }

            class ItemHolder(var root: View) : RecyclerView.ViewHolder(root) {
                var date = root.findViewById<TextView>(R.id.date)
                var title = root.findViewById<TextView>(R.id.title)
                var msg = root.findViewById<TextView>(R.id.msg)
            }

            class LoadingHolder(var root: View) : RecyclerView.ViewHolder(root)

        }
    }

    /**
     * All inbox state lives here for the whole process, so reopening the screen reuses the
     * messages already downloaded instead of fetching again.
     */
    companion object {

        /**
         * Set while a request is in flight so that scroll events and new screens do not start a
         * second one.
         */
        var loading = false

        /**
         * Set once a response has been parsed in full; the entire inbox arrives in one request, so
         * later calls to GetInbox are skipped until ResetInbox.
         */
        private var noMoreData = false

        private val inbox = ArrayList<InboxData>()

        /**
         * The index into inbox shown on the detail page; it is set by a row tap and read when the
         * detail page is rebuilt.
         */
        private var selectedItem = 0

        /**
         * Written from network callbacks and read elsewhere, so it is volatile to keep the latest
         * value visible to other threads.
         */
        @Volatile
        var unseenAvailable = false

        var serverConnectionProblem = false

        /**
         * Set once a successful unseen query has happened, or while one is in flight, so
         * isUnseenAvailable reports the cached answer.
         */
        var unseenInfoAvailable = false

        /**
         * Clearing both lets the next GetInbox download the whole inbox again; the registered
         * screen and selectedItem are left as they are.
         */
        fun ResetInbox() {
            inbox.clear()
            noMoreData = false
        }

        // the newest inbox screen, which a response in flight updates
        private var activity: WeakReference<InboxActivity>? = null

        fun GetInbox(reference: WeakReference<InboxActivity>? = null) {
            // A null reference keeps the screen registered before, which is what the scroll
            // listener relies on.
            if (reference != null) activity = reference
            if (!noMoreData && !loading) {
                // init
                loading = true
                // Cleared before the request so the error text hides as soon as a new attempt
                // starts if ManageVisibility runs during it.
                serverConnectionProblem = false

                val params = HashMap<String, String>()
                params["request"] = "inbox"
                NetworkIO("inbox", "inbox.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = params, onFinish = { result: Boolean, byteBuffer: ByteArray ->
                    if (result) {
                        try {
                            // Any exception from parsing, including a missing field in one entry,
                            // is handled below as a server problem; entries added before the
                            // failing one stay in the list.
                            UpdateInbox(String(byteBuffer), activity)
                        } catch (e: Exception) {
                            ELog.Log("*** inbox json error ***")
                            ELog.Log(String(byteBuffer))
                            ELog.Log(EelException.GetErrorInfo(e))
                            // problem
                            serverConnectionProblem = true
                        }

                    } else {
                        // problem
                        serverConnectionProblem = true
                    }
                    loading = false
                    activity?.get()?.ManageVisibility()
                }).Start()
            }
        }

        private fun UpdateInbox(jsonStr: String, reference: WeakReference<InboxActivity>? = null) {
            // Expects an object whose "data" array holds entries with "id", "title", "content" and
            // "date"; a missing key makes the JSON call throw to GetInbox.
            val inboxJson = JSONObject(jsonStr).getJSONArray("data")
            for (i in 0 until inboxJson.length()) {
                val inboxObj = inboxJson.getJSONObject(i)
                val id = inboxObj.getLong("id")
                val title = inboxObj.getString("title").trim { it <= ' ' }
                val msg = inboxObj.getString("content").trim { it <= ' ' }
                val date = inboxObj.getLong("date")

                var seen: Boolean
                val seenEntry: JSONObject
                // The preference is read again for every entry, so each new id written here is
                // visible to the next iteration and its commit keeps every id seen so far.
                val inboxStat = JSONObject(SettingsManager.appPreferences.getString("inboxStats", "{}"))
                if (inboxStat.has(id.toString()))
                    seen = inboxStat.getJSONObject(id.toString()).getBoolean("seen")
                else {
                    // init
                    seen = false
                    // update
                    seenEntry = JSONObject()
                    seenEntry.put("seen", seen)
                    inboxStat.put(id.toString(), seenEntry)
                    // A message seen for the first time is stored as unseen, which later lets
                    // SetInboxSeen find its entry and isUnseenAvailable count it.
                    SettingsManager.appPreferences.edit().putString("inboxStats", inboxStat.toString()).commit()
                }

                inbox.add(InboxActivity.InboxData(id, date, seen, title, msg))
            }
            // The whole inbox came in this one response, so no further loads are made.
            noMoreData = true
            // Rebuilding the pager recreates both pages, so the list adapter and the trailing row
            // reflect the new data.
            if (reference != null && reference.get() != null) {
                val act = reference.get()
                act!!.pagerAdapter.notifyDataSetChanged()
                act.ManageVisibility()
            }
        }

        /**
         * Marks the message at this position as read both in the preference and in memory, then
         * recomputes unseenAvailable over all loaded messages.
         */
        fun SetInboxSeen(position: Int) {
            if (!inbox[position].seen) {
                try {
                    // update setting
                    val inboxStat = JSONObject(SettingsManager.appPreferences.getString("inboxStats", "{}"))
                    // If the id has no entry in the stored stats, getJSONObject throws, the error
                    // is logged and the message stays unread in memory.
                    inboxStat.getJSONObject(inbox[position].id.toString()).put("seen", true)
                    SettingsManager.appPreferences.edit().putString("inboxStats", inboxStat.toString()).commit()
                    // update locally
                    inbox[position].seen = true
                } catch (e: Exception) {
                    ELog.Log("*** inbox set seen error ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                }

            }
            // The flag is rebuilt from scratch: it stays true only if at least one loaded message
            // is still unread, and an empty inbox makes it false.
            unseenAvailable = false
            for (i in 0 until inbox.size) {
                if (!inbox[i].seen) {
                    unseenAvailable = true
                    break
                }
            }
        }

        fun isUnseenAvailable(act: ZActivity, inboxOnFinish: ((unseenAvailable: Boolean) -> Unit)) {
            // After one successful query, or while offline, the stored flag is reported without a
            // request. unseenInfoAvailable is set before the request so concurrent calls do not
            // query again.
            if (unseenInfoAvailable || !act.GetNetworkStat())
                inboxOnFinish(unseenAvailable)
            else {
                unseenInfoAvailable = true
                val params = HashMap<String, String>()
                params["request"] = "id-list"
                NetworkIO("inbox unseen", "inbox.php", "GET", NetworkIO.RETURN_BYTE_ARRAY, getParameters = params, onFinish = { result: Boolean, byteBuffer: ByteArray ->
                    if (result) {
                        try {
                            // The response is a JSON array of ids; an id with no stored entry, or
                            // with "seen" missing or false, counts as unread. For ids [3, 7],
                            // where 3 is stored as seen and 7 is unknown, the answer is true.
                            val json = JSONArray(String(byteBuffer))
                            val inboxStats = JSONObject(SettingsManager.appPreferences.getString("inboxStats", "{}"))
                            for (i in 0 until json.length()) {
                                val id = json.getInt(i)
                                if (!inboxStats.has(id.toString()))
                                    unseenAvailable = true
                                else {
                                    val inboxStat = inboxStats.getJSONObject(id.toString())
                                    unseenAvailable = !inboxStat.has("seen") || !inboxStat.getBoolean("seen")
                                }
                                // The first unread id ends the loop; with an empty array the
                                // previous value of unseenAvailable is passed on unchanged.
                                if (unseenAvailable)
                                    break
                            }
                            inboxOnFinish(unseenAvailable)
                        } catch (e: Exception) {
                            ELog.Log("*** inbox unseen json error ***")
                            ELog.Log(String(byteBuffer))
                            ELog.Log(EelException.GetErrorInfo(e))
                        }

                    } else {
                        // After a failed request the flag is cleared so that the next call queries
                        // the server again; the callback is not called on this path or on a parse
                        // error.
                        unseenInfoAvailable = false
                    }
                }).Start()
            }
        }

    }

    /**
     * Holds one downloaded message; only seen changes after creation, through SetInboxSeen.
     */
    private class InboxData(id: Long, date: Long, seen: Boolean, title: String, msg: String) {
        internal var id: Long = 0
        internal var date: Long = 0
        internal var title: String
        internal var msg: String
        internal var seen = true

        /**
         * The field initializers are overwritten here with the constructor values, so the default
         * of true for seen never stays in effect.
         */
        init {
            this.id = id
            this.date = date
            this.seen = seen
            this.title = title
            this.msg = msg
        }
    }
}
