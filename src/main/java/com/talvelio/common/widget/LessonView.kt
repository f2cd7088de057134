/*
 * Shows a lesson on two swipeable pages: page 0 is an HLWebView with the lesson text and page 1 is
 * a plain WebView with its translation. SetData parses the lesson XML, moves the translate
 * element's content into the translation page, or shows a button that opens a web editor in a
 * custom tab when there is none, then passes the remaining document to HLWebView and reports
 * version status. View changes from SetData are posted through handler, so they run on the thread
 * that built the view. Moving to the translation page is gated by PurchaseManager; when it is
 * refused, the pager returns to page 0 and calls the purchase-required listener.
 */
package com.talvelio.common.widget

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.customtabs.CustomTabsIntent
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.exception.ELog
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.R
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.XMLParser
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.StringWriter
import java.util.EnumSet
import java.util.Locale

import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Element

@Suppress("CAST_NEVER_SUCCEEDS")
class LessonView: ViewPager {
    /**
     * Flags returned as a set by SetData; OK is always present and the two update flags are added
     * beside it.
     */
    enum class LoadStat {
        OK, UPDATE_AVAILABLE, DB_UPDATE_AVAILABLE
    }

    private lateinit var pagerAdapter: CustomPagerAdapter
    lateinit var hlWebView: HLWebView
        private set
    private lateinit var translate: WebView
    private lateinit var wigitBut: Button
    /**
     * Keeps only the low 24 bits of the theme text color for CSS, so 0xFF336699 becomes "#336699".
     */
    private val textColor = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and ZActivity.GetThemeColor(context, android.R.attr.textColor))
    var translateAvailable = false
        private set
    /**
     * Created during construction, so runnables posted from SetData run on the constructing
     * thread's looper.
     */
    internal var handler = Handler()
    /**
     * When false, touches are neither intercepted nor handled, so the pager cannot be swiped.
     */
    var pagingEnabled = false
    /**
     * Null means a refused translation just returns with no notification.
     */
    private var purchaseRequiredListener: (() -> Unit)? = null

    constructor(context: Context): super(context) {
        Initialize()
    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        Initialize()
    }
    /**
     * The three child views must exist before the adapter is attached, because instantiateItem
     * adds these same instances to the pager.
     */
    fun Initialize() {
        hlWebView = HLWebView(context)
        translate = WebView(context)
        wigitBut = Button(context)

        // With only two pages, a limit of 1 keeps both pages alive at all times.
        offscreenPageLimit = 1
        pagerAdapter = CustomPagerAdapter()
        adapter = pagerAdapter
        hlWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        hlWebView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        translate.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        translate.setBackgroundColor(Color.TRANSPARENT)

        pagingEnabled = true
        addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Selecting page 1 without access animates back to page 0; the elvis return skips
                // the call when no listener is set.
                if (!ShowTranslate()) {
                    setCurrentItem(0, true)
                    (purchaseRequiredListener ?: return)()
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Fires once a drag from page 0 passes 30% of the page width, before the page can
                // settle on the translation.
                if (position == 0 && positionOffset > 0.3 && !ShowTranslate()) {
                    // Snaps the drag back, then blocks paging for 2000 ms so the same gesture
                    // cannot continue.
                    scrollX = 0
                    pagingEnabled = false
                    postDelayed(object: Runnable{
                        override fun run() {
                            pagingEnabled = true
                        }
                    }, 2000)
                    (purchaseRequiredListener ?: return)()
                }
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        translate.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        translate.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // This replaces the software layer set a few lines above, so API 19+ ends up with a
            // hardware layer.
            translate.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        else
            translate.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Preferences are stored as strings and parsed here, so a non-numeric value throws
        // NumberFormatException; with scale 1.5 and a default font size of 16, the lesson font
        // becomes 24.
        val scaleFactor = SettingsManager.userPreferences.getString("pref_player_text_size", "1f").toFloat()
        val lineSpace = SettingsManager.userPreferences.getString("pref_player_line_space", "1f").toFloat()
        val fontId = SettingsManager.userPreferences.getString("pref_player_font", "0").toInt()
        hlWebView.settings.defaultFontSize = (hlWebView.settings.defaultFontSize * scaleFactor).toInt()
        hlWebView.SetScaleFactor(scaleFactor)
        hlWebView.SetLineHeight(lineSpace)
        when (fontId) {
            0 -> hlWebView.SetTextFont(HLWebView.Companion.Fonts.ARIAL)
            else -> hlWebView.SetTextFont(HLWebView.Companion.Fonts.BOOKERLY)
        }
        // The translation gets an extra 1.15 factor, so 16 × 1.5 × 1.15 = 27.6 truncates to 27.
        translate.settings.defaultFontSize = (translate.settings.defaultFontSize * scaleFactor * 1.15f).toInt()

        translate.webViewClient = object : WebViewClient() {
            // Two overloads cover the request-based callback on API 23+ and the older code-based
            // one; both only log and then defer to the default.
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                ELog.Log("player translate on error code: " + rerr.errorCode + "  description: " + rerr.description)
                super.onReceivedError(view, req, rerr)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                ELog.Log("player translate on error code: $errorCode  description: $description ")
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
    }
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Reports a click on each ACTION_DOWN, even when paging is disabled.
        if (ev.action == MotionEvent.ACTION_DOWN)
            performClick()

        return if(pagingEnabled)
            super.onTouchEvent(ev)
        else
            false

    }
    /**
     * Always returns false, whatever the superclass result.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return false
    }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if(pagingEnabled) super.onInterceptTouchEvent(ev) else false
    }

    /**
     * Can be called off the main thread: parsing and the HLWebView hand-off run on the calling
     * thread, while view updates are posted to handler.
     */
    @Throws(Exception::class)
    fun SetData(data: String, currentVersion: Int, isAudioLesson: Boolean, wigitPath: String): EnumSet<LoadStat> {
        var isTranslateAvailable = false
        // An unparseable document becomes a NullPointerException for the caller.
        val doc = XMLParser.getDocument(data) ?: throw NullPointerException()

        // Takes the first child as the root, so a leading comment or processing instruction causes
        // a ClassCastException.
        val rootElem = doc.firstChild as Element
        // A missing dbVersion attribute means no update; a non-integer value throws
        // NumberFormatException.
        val isDatabaseUpdateAvailable = rootElem.hasAttribute("dbVersion") && !DatabaseManager.IsDatabaseUptodate(rootElem.getAttribute("dbVersion").toInt())
        // True when the lesson's version is lower than currentVersion, for example 3 < 5.
        val isUpdateAvailable = rootElem.hasAttribute("version") && rootElem.getAttribute("version").toInt() < currentVersion


        val n = doc.getElementsByTagName("translate").length
        if (n > 0) {
            // Only the first translate element is used.
            val translateElement = doc.getElementsByTagName("translate").item(0) as Element

            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes")
            val buffer = StringWriter()
            val childs = translateElement.childNodes
            // Serializing each child separately leaves out the translate tag itself; the line
            // breaks are then stripped from the joined markup.
            for (i in 0 until childs.length)
                transformer.transform(DOMSource(childs.item(i)), StreamResult(buffer))

            var translationStr = buffer.buffer.toString().replace("[\n\r]".toRegex(), "")
            isTranslateAvailable = true
            handler.post(object:Runnable{
                override fun run() {
                    wigitBut.visibility = View.GONE
                    translate.visibility = View.VISIBLE
                    val webSettings = translate.settings
                    webSettings.defaultTextEncodingName = "utf-8"
                    val audioImageStyle = if(isAudioLesson)
                        " img { max-width:90%; margin-left: auto;  margin-right: auto;}\n" +
                        "img + em {display: block; font-weight: 500; font-style: normal !important; margin-top: 10px;}"
                    else
                        "img{display: none;} \n" +
                        "img + em {display: none;}"
                    // The bottom margin is 180 × psy × 160 / dpi pixels, so psy = 1 and dpi = 320
                    // gives 90px; translationStr is already captured, so removing the element
                    // below does not affect this runnable.
                    translate.loadDataWithBaseURL(null, "<html><head><style>\n" +
                            audioImageStyle + "\n" +
                            " @font-face {font-family: IRANSansWeb;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body { font-family: IRANSansWeb; color: "+textColor+"}" + "</style></head>" +
                            "<body style=\"text-align:justify; margin-bottom: " + (180f*ZApplication.psy*160f/ZApplication.dpi) + "px; direction: rtl;  \">" + translationStr + "</body></html>", "text/html", "utf-8", null)

                }
            })
            // Removed before hlWebView.SetData so the lesson page never renders the translation.
            translateElement.parentNode.removeChild(translateElement)
        } else
            handler.post(object:Runnable{
                override fun run() {
                    wigitBut.visibility = View.VISIBLE
                    translate.visibility = View.GONE
                    wigitBut.setOnClickListener(object: OnClickListener {
                        override fun onClick(view: View) {
                            // The URL is built when the button is clicked, from the application
                            // name and the wigitPath passed to SetData.
                            val wigitUrl = "https://editor.example/edit/?name=" + ZApplication.appName + "&code=en&path=collections/_" + wigitPath
                            val builder = CustomTabsIntent.Builder()
                            val customTabsIntent = builder.build()
                            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            customTabsIntent.launchUrl(context, Uri.parse(wigitUrl))
                        }
                    })
                }
            })

        hlWebView.SetData(doc, isAudioLesson)
        // Posted after the visibility runnables, so the adapter refreshes once both pages have
        // their final state.
        handler.post(object: Runnable {
            override fun run() {
                translateAvailable = isTranslateAvailable
                pagerAdapter.notifyDataSetChanged()
            }
        })

        val result = EnumSet.of(LoadStat.OK)
        if (isDatabaseUpdateAvailable)
            result.add(LoadStat.DB_UPDATE_AVAILABLE)
        if (isUpdateAvailable)
            result.add(LoadStat.UPDATE_AVAILABLE)
        return result
    }
    /**
     * Switches pages without animation and skips the purchase check.
     */
    private fun ShowTranslate(isTranslate: Boolean) {
        currentItem = if(isTranslate) 1 else 0
    }
    /**
     * Swaps between the two pages with animation when access is allowed, and otherwise calls the
     * listener.
     */
    fun ToggleTranslate() {
        if(ShowTranslate())
            if(currentItem == 0)
                setCurrentItem(1, true)
            else
                setCurrentItem(0, true)
        else
            (purchaseRequiredListener ?: return)()
    }
    /**
     * Not the same method as the Boolean overload: this one only reports whether the translation
     * may be shown.
     */
    fun ShowTranslate() = PurchaseManager.GetCountLimitedFeaturesAvailablity()
    fun SetOnPurchaseRequiredListener(listener: (() -> Unit)?) {
        purchaseRequiredListener = listener
    }
    /**
     * Returns the same shared view instances on each call instead of creating new pages.
     */
    inner class CustomPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any = when (position) {
            0 -> {
                container.addView(hlWebView)
                hlWebView
            }
            1 -> {
                val page = RelativeLayout(context)
                page.addView(translate, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
                val flWigit = FrameLayout(context)
                val prms = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                prms.addRule(RelativeLayout.CENTER_IN_PARENT)
                page.addView(flWigit, prms)

                flWigit.addView(wigitBut, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                val color = ZActivity.GetThemeColor(context, R.attr.ColorTertiary)
                wigitBut.setText(R.string.addTranslate)
                wigitBut.setTextColor(ZActivity.GetThemeColor(context, R.attr.ColorTextSecondary))
                wigitBut.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
                CustomDrawable.SetButtonDrawable(context, wigitBut, color, color)

                (wigitBut.layoutParams as FrameLayout.LayoutParams).bottomMargin = 160
                val activity = context
                if (activity is ZActivity)
                    activity.ScaleParams(wigitBut, activity.S_TEXT_SIZE or activity.S_MARGIN)

                container.addView(page)
                page
            }
            else -> {
                // getCount is fixed at 2, so any other position is a programming error.
                throw UnsupportedOperationException("lesson view cannot have more than 2 pages")
            }
        }
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
        override fun getPageTitle(position: Int): CharSequence {
            return "translate"
        }
        override fun getCount(): Int {
            return 2
        }
        /**
         * Page keys are the page views themselves, so comparing by identity is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any) = view === `object`
    }
}
