/*
 * Shows in-app support either as a browsable FAQ tree or as a single web page, chosen by whether
 * the launching intent carries a "webSupport" URL. In list mode the FAQ JSON is downloaded to
 * faq.txt by NetworkIO, or read from the bundled raw resource if that fails to parse, and ParseFAQ
 * turns it into a tree of DataHolder nodes. currentData is the cursor into that tree: onItemClick
 * moves it to a child and onBackPressed moves it to the parent, and each move hands the node to
 * ItemListAdapter and refreshes it. The adapter shows a node's children as rows, or the node's
 * HTML in a single WebView once ParseFAQ has marked it WEB_CONTENT.
 */
package com.talvelio.common

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity

import java.io.BufferedReader
import java.io.File
import java.util.Locale

import org.json.JSONObject

/**
 * Runs in one of two modes fixed in onCreate; in web mode currentData, itemList and
 * itemListAdapter are never assigned.
 */
class SupportActivity : ZActivity()
{
    private lateinit var itemListAdapter: ItemListAdapter
    private lateinit var itemList: RecyclerView

    /**
     * The node whose children or content are on screen; it stays unassigned until
     * InitializeSupportData finishes parsing.
     */
    private lateinit var currentData: DataHolder

    private lateinit var webSupport: String

    /**
     * The content view must be set by one of the Initialize calls before the toolbar lookups
     * below, because findViewById only searches the current content view.
     */
    override fun onCreate(bundle: Bundle?)
    {
        super.onCreate(bundle)

        if (intent.hasExtra("webSupport"))
        {
            webSupport = intent.getStringExtra("webSupport")
            InitializeWebSupport()
        } else
        {
            InitializeSupport()
        }

        InitializeToolbar()
        findViewById<View>(R.id.toolbar_right_button).visibility = View.INVISIBLE
        val backButton = findViewById<ImageButton>(R.id.toolbar_left_button)
        backButton.setImageResource(R.drawable.ic_back)
        backButton.setOnClickListener { onBackPressed() }
    }

    /**
     * Reading currentData before it is assigned throws, as in web mode or while the FAQ is still
     * loading, so the catch ends the activity in those cases as well as at the root.
     */
    override fun onBackPressed()
    {
        try
        {
            val parent = currentData.parent
            if (parent != null)
            {
                currentData = parent
                itemListAdapter.data = currentData
                itemListAdapter.notifyDataSetChanged()
            } else
            {
                finish()
            }
        } catch (ex: Exception)
        {
            finish()
        }
    }

    /**
     * One node of the FAQ tree, where parent is null only for the root. The adapter draws a node
     * with icon 0 and an empty name as a divider, icon 0 with a name as a pale header, and icon >
     * 0 as a clickable row. content holds the HTML once function is WEB_CONTENT.
     */
    class DataHolder(
        var name: String?,
        var icon: Int,
        var function: Function,
        var parent: DataHolder?
    )
    {
        var data = ArrayList<DataHolder>()
        var content: String? = null

        enum class Function
        {
            LIST,
            CONTACT_US,
            WEB_CONTENT
        }
    }

    /**
     * The view type and item count depend on the current node's function rather than on position,
     * so every item in one refresh has the same type.
     */
    class ItemListAdapter(private val act: SupportActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        var VIEW_TYPE_LIST: Int = 0
            private set
        val VIEW_TYPE_WEB = 1

        var data: DataHolder? = null

        override fun getItemViewType(position: Int): Int
        {
            return if (data!!.function == DataHolder.Function.WEB_CONTENT)
                VIEW_TYPE_WEB
            else
                VIEW_TYPE_LIST
        }

        /**
         * The WebView gets a transparent background so the theme shows through, and its default
         * font size is the text_size_m dimension cut down to a whole number.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            return if (viewType == VIEW_TYPE_LIST)
            {
                val view = act.layoutInflater
                    .inflate(R.layout.drawer_child, parent, false)
                ListHolder(view)
            } else
            {
                val webView = WebView(act)
                webView.setBackgroundColor(0)
                webView.id = R.id.webview
                val webSettings = webView.settings
                webSettings.defaultFontSize = act.resources.getDimension(R.dimen.text_size_m).toInt()
                act.ScaleParams(webView, act.S_TEXT_SIZE)
                WebHolder(webView)
            }
        }

        /**
         * Holders are recycled between rows, so visibility, background and click state are reset
         * on every bind instead of trusting what an earlier row left behind.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            if (holder is ListHolder)
            {
                holder.divider!!.visibility = View.GONE
                holder.text!!.visibility = View.VISIBLE
                holder.icon!!.visibility = View.VISIBLE

                // The click listener captures position, which is right only because every change
                // to data is followed by notifyDataSetChanged, which rebinds all rows.
                if (data!!.data[position].icon > 0)
                {
                    val ta = act.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
                    holder.root.background = ta.getDrawable(0)
                    ta.recycle()
                    holder.root.setOnClickListener { act.onItemClick(position) }
                    holder.root.isClickable = true
                    holder.root.isFocusable = true
                } else
                {
                    holder.root.background = null
                    holder.root.setOnClickListener(null)
                    holder.root.isClickable = false
                    holder.root.isFocusable = false
                }

                // For the root built in InitializeSupportData this yields a pale FAQ header, the
                // FAQ titles as clickable rows, a divider, a pale contact-us header, and a
                // clickable contact-us row.
                if (data!!.data[position].icon <= 0)
                {
                    if (TextUtils.isEmpty(data!!.data[position].name))
                    {
                        holder.divider!!.visibility = View.VISIBLE
                        holder.text!!.visibility = View.GONE
                        holder.icon!!.visibility = View.GONE
                    } else
                    {
                        holder.divider!!.visibility = View.GONE
                        holder.icon!!.visibility = View.GONE
                        holder.text!!.text = data!!.data[position].name
                        holder.text!!.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                    }
                } else
                {
                    holder.text!!.text = data!!.data[position].name
                    holder.text!!.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                    holder.icon!!.setImageResource(data!!.data[position].icon)
                }
            }
            else if (holder is WebHolder)
            {
                // The mask drops the alpha byte so CSS gets six hex digits; for example 0xFF212121
                // becomes "#212121".
                val textColor = String.format(
                    Locale.ENGLISH, "#%06X",
                    0xFFFFFF and act.GetThemeColor(android.R.attr.textColor)
                )

                val colorAccent = String.format(
                    Locale.ENGLISH, "#%06X",
                    0xFFFFFF and act.GetThemeColor(R.attr.colorAccent)
                )
                
                // With a null base URL the page has no origin of its own, so the font is loaded
                // through an absolute android_asset URL, and the body is right-to-left and
                // justified with theme-derived colors.
                holder.web.loadDataWithBaseURL(null,
                    "<html><head><style>\n" +
                            ".image {border: 0;  display: block;  position: relative;  border-radius: 5px;  text-align: center;  margin-left: auto;  margin-right: auto;}\n" +
                            ".image img { max-width:90%; }\n" +
                            "img + em {display: block; font-weight: 500; font-style: normal !important; margin-top: 10px;}" +
                            "\n a{color: $colorAccent} " +
                            "@font-face {font-family: IRANSansMobile;src: url(\"file:///android_asset/fonts/IRANSansMobile.ttf\")}" +
                            "</style></head>" +
                            "<body style=\"font-family: IRANSansMobile; text-align:justify; color: $textColor; direction: rtl;\">" +
                            data!!.content +
                            "</body></html>"
                    , "text/html", "utf-8", null)
            }
        }

        /**
         * A content node shows exactly one item, the WebView; a list node shows one row per child.
         */
        override fun getItemCount(): Int
        {
            return if (data!!.function == DataHolder.Function.WEB_CONTENT)
                1
            else
                data!!.data.size
        }

        /**
         * The three child views are found once here so later binds can reuse them.
         */
        class ListHolder(var root: View)
            : RecyclerView.ViewHolder(root)
        {
            var icon: ImageView? = null
            var text: TextView? = null
            var divider: View? = null

            init
            {
                icon = root.findViewById(R.id.item_icon)
                text = root.findViewById(R.id.item_text)
                divider = root.findViewById(R.id.item_divider)
            }
        }

        class WebHolder(var web: WebView) : RecyclerView.ViewHolder(web)
    }

    /**
     * Only rows with icon > 0 have a listener. CONTACT_US opens ContactUsActivity and leaves
     * currentData alone; any other row becomes the current node, whether it lists children or
     * holds content.
     */
    fun onItemClick(position: Int)
    {
        when (currentData.data[position].function)
        {
            SupportActivity.DataHolder.Function.CONTACT_US -> startActivity(Intent(this, ContactUsActivity::class.java))
            else ->
            {
                currentData = currentData.data[position]
                itemListAdapter.data = currentData
                itemListAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The download callback ignores both of its arguments and always parses, so the screen shows
     * whatever faq.txt holds on disk when the callback runs, or the bundled copy if that can't be
     * parsed.
     */
    private fun InitializeSupport()
    {
        setContentView(R.layout.support_activity)

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.support)

        itemList = findViewById(R.id.supportList)
        itemList.setLayoutManager(LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false))

        itemListAdapter = ItemListAdapter(this)
        itemList.setAdapter(itemListAdapter)

        val fileAddress = File(filesDir, "faq.txt").absolutePath
        NetworkIO(
            "get faq",
            "faq.php",
            "GET",
            NetworkIO.RETURN_FILE,
            fileAddress,
            onFinish = { _, _ ->
            InitializeSupportData()
        }).Start()
    }

    /**
     * A missing faq.txt leaves json as "", so the JSONObject constructor throws and the
     * raw-resource fallback is used.
     */
    private fun InitializeSupportData()
    {
        try
        {
            var json: String? = ""
            val file = getFileStreamPath(
                "faq.txt"
            )
            if (file != null && file.exists())
            {
                json = openFileInput("faq.txt").bufferedReader().use(BufferedReader::readText)
            }
            var jsonObject: JSONObject? = null
            try
            {
                jsonObject = JSONObject(json)
            } catch (ex: Exception)
            {
                val inputStream = resources.openRawResource(R.raw.faq)

                // The buffer is sized from available(), and the empty loop reads the stream until
                // it reports end of stream.
                val inputStreamLength = inputStream.available()
                val buffer = ByteArray(inputStreamLength)
                while (inputStream.read(buffer) != -1)
                {
                }
                inputStream.close()

                val rawJSON = String(buffer)
                jsonObject = JSONObject(rawJSON)
            }

            val res = resources

            // The root has no name and no parent, so onBackPressed ends the activity when it is on
            // screen.
            currentData = DataHolder(null, 0, DataHolder.Function.LIST, null)

            currentData.data.add(DataHolder(res.getString(R.string.faq), 0, DataHolder.Function.LIST, currentData))
            // Top-level FAQ entries are added straight to the root, after the FAQ header and
            // before the divider and contact rows added below.
            ParseFAQ(currentData, jsonObject!!)

            currentData.data.add(DataHolder(null, 0, DataHolder.Function.LIST, currentData))
            currentData.data.add(
                DataHolder(
                    res.getString(R.string.contact_us),
                    0,
                    DataHolder.Function.LIST,
                    currentData
                )
            )
            currentData.data.add(
                DataHolder(
                    res.getString(R.string.contact_us),
                    R.drawable.ic_contactus,
                    DataHolder.Function.CONTACT_US,
                    currentData
                )
            )
            itemListAdapter.data = currentData
            itemListAdapter.notifyDataSetChanged()

            findViewById<View>(R.id.progress).visibility = View.GONE
            itemList.visibility = View.VISIBLE
        } catch (ex: Exception)
        {
            // A failure anywhere in reading or parsing, such as an entry without "title", is
            // logged, the cached file is removed, and the screen closes.
            ELog.Log("*** support act read error ***")
            ELog.Log(EelException.GetErrorInfo(ex))

            //if the file cannot be accessed then its bad so remove
            deleteFile("faq.txt")

            finish()
        }

    }

    /**
     * Recursive: an object with a "data" array gives each element a child titled by its "title"
     * and then parses that element into the child. An object without "data" turns the holder
     * itself into a content leaf. For example {"data":[{"title":"A","content":"<p>x</p>"}]} adds
     * child A, which becomes WEB_CONTENT with "<p>x</p>". If the top-level object has no "data",
     * the root itself becomes a content node.
     */
    private fun ParseFAQ(holder: DataHolder, obj: JSONObject)
    {
        if (obj.has("data"))
        {
            val faqs = obj.getJSONArray("data")
            val faqLength = faqs.length()
            for (faqIndex in 0 until faqLength)
            {
                val faqObj = faqs.getJSONObject(faqIndex)

                holder.data.add(
                    DataHolder(
                        faqObj.getString("title"),
                        R.drawable.ic_description,
                        DataHolder.Function.LIST,
                        holder
                    )
                )

                ParseFAQ(holder.data[holder.data.size - 1], faqObj)
            }
        } else
        {
            // A leaf without "content" still gets the "No content" text, so the adapter never
            // binds a null body.
            holder.function = DataHolder.Function.WEB_CONTENT
            holder.content = "No content"
            if (obj.has("content"))
                holder.content = obj.getString("content")
        }
    }

    /**
     * Builds the screen in code: the inflated toolbar gets the toolbar id so the toolbar setup and
     * lookups in onCreate can find it, and the WebView fills the rest of the screen inside the
     * progress layout.
     */
    private fun InitializeWebSupport()
    {
        val mainLayout = LinearLayout(this)
        mainLayout.layoutParams = LinearLayout.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        )
        mainLayout.orientation = LinearLayout.VERTICAL

        //add toolbar
        val inflator = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toolbar = inflator.inflate(
            R.layout.toolbar,
            mainLayout,
            false
        )
        toolbar.id = R.id.toolbar
        mainLayout.addView(toolbar)

        //add a webView
        val progressLayout = GetProgressLayout()
        // The child indexes are read before the WebView is inserted at index 0, so they refer to
        // the progress layout's own children.
        val progOverlay = progressLayout.getChildAt(0)
        val prog = progressLayout.getChildAt(1) as ProgressBar
        val progStat = progressLayout.getChildAt(2) as TextView

        val webView = WebView(this)
        webView.loadUrl(webSupport)
        webView.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        webView.webViewClient = object : WebViewClient()
        {
            override fun onPageFinished(view: WebView, url: String)
            {
                // Both progress views are hidden once any page finishes loading.
                progOverlay.visibility = View.GONE
                prog.visibility = View.GONE
            }

            // Keeps the status text visible in place of the spinner so the user sees that the
            // connection failed.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String)
            {
                ELog.Log("support activity web on error $description")
                prog.visibility = View.GONE
                progStat.visibility = View.VISIBLE
                progStat.setText(R.string.noServerConnection)
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError)
            {
                // Redirect to deprecated method, so you can use it in all SDK
                // versions
                onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            )
            {
                // HTTP error statuses are only logged; the page's error body still loads under
                // default handling.
                ELog.Log("support activity web on http error ${errorResponse.reasonPhrase}")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            // Any URL starting with "http" is loaded in this WebView. Other schemes such as
            // mailto: or tel: go to an ACTION_VIEW intent and the activity closes; if no app
            // handles the intent the exception is logged and the page stays. Returning true keeps
            // the WebView from loading those schemes itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
            {
                if (url.startsWith("http"))
                {
                    view.loadUrl(url)
                    return false
                }

                try
                {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    finish()
                } catch (e: Exception)
                {
                    ELog.Log("**** support act url redirect error ****")
                    ELog.Log(EelException.GetErrorInfo(e))
                }

                return true
            }
        }

        progressLayout.addView(webView, 0)
        // Zero height with weight 1 lets this layout take all vertical space left below the
        // toolbar.
        progressLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0,1.0F)
        mainLayout.addView(progressLayout)

        setContentView(mainLayout)

        // Set after setContentView, since the title view exists only once the toolbar is part of
        // the content.
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.sale_support)
    }
}
