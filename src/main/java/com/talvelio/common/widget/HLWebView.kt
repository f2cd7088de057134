/*
 * Shows a lesson document as styled HTML and scrolls through it in time with a playback position.
 * SetData reads the word ids from the DOM's span elements and asks DatabaseManager for each word's
 * data. Each reply is handled on `handler`, and after the reply whose arg1 equals arg2, LoadData
 * styles the spans on a worker thread and loads the page. When the page finishes, polling of the
 * scroll range asks the page for sentence positions through the "Android" bridge.
 * InitializeAutoScroll then turns those positions and the SetScrollData milestones into a spline
 * interpolator for an ObjectAnimator on scrollY. Once the page is loaded, the Set*, Highlight and
 * Underline methods change it in place through javascript: URLs.
 */
package com.talvelio.common.widget

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.database.WordData
import com.exception.EelException
import com.exception.ELog
import com.manage.DatabaseManager
import com.talvelio.common.R
import com.talvelio.common.util.Spline
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.GetThemeColor
import com.talvelio.common.util.ZApplication

import java.io.StringWriter
import java.util.Locale

import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

import org.json.JSONArray
import org.json.JSONException
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Both suppressed lint checks cover Initialize, which turns on JavaScript and adds the "Android"
 * interface that the injected page scripts call.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
class HLWebView : WebView
{
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    companion object {
        // Raw-resource scripts held in the companion, so they are shared by every instance.
        // SetData reads them only while either one is still null.
        private var clickJS: String? = null
        private var jQuery: String? = null
        // Codes passed to onExtraEvent. WebAppInterface.onExtraEvent picks between them using the
        // same hasBlue test that LoadData uses to choose the button's text and colour.
        const val MOVE_ALL_BLUE = 0
        const val GO_TO_DISCOURSE = 1
        enum class Fonts { ARIAL, BOOKERLY }
    }
    // The theme text colour as "#RRGGBB" with the alpha byte masked off. For example, 0xFF202020
    // becomes "#202020".
    private val textColor = "#%06X".format(Locale.ENGLISH, 0xFFFFFF and GetThemeColor(context, android.R.attr.textColor))
    // Source colours for the highlight palette: index 0 is the text colour, 1 is a fixed blue and
    // 2 is a fixed yellow. Initialize uses index 2 for every palette slot from 2 to 6.
    private val baseColorArray = intArrayOf(
            GetThemeColor(context, android.R.attr.textColor),
            Color.rgb(0, 187, 255), Color.rgb(255, 255, 0))
    // Seven "#RRGGBB" strings. Initialize fills them, and GetHighlightColor returns them by word
    // stat.
    private val colorArray = Array(7) { "#ffffff" }
    // Sentence positions from the page's getpos() script, in the page's CSS pixels. SetData sets
    // this to null until a fresh getSentencePos arrives.
    private var pos: ArrayList<Float>? = null
    // Milestones from SetScrollData, each divided by the duration so that it lands in the
    // interpolator's input range.
    private var milestones: ArrayList<Float>? = null
    // Scroll range at the last check. A different value triggers a new position request.
    private var previousScrollRange = 0
    // Built with the looper of the thread that creates the view. Bridge calls and database replies
    // are posted here so they run on that thread.
    internal var handler: Handler = Handler()

    // lessens and words
    @Volatile var wordIds = intArrayOf()
    // Word data by id. GetWordLeitnerHandler fills it, and LoadData reads it on a worker thread.
    // Ids with no entry yet get no style.
    @Volatile var words = HashMap<Int, DatabaseManager.Companion.WordLeitnerPack?>()
    // Set by OR-ing each reply's unseen flag, so it stays true once any word has been unseen.
    private var hasBlue: Boolean = false
    // Set only in onPageFinished. Every method that calls page JavaScript returns early until this
    // is true.
    private var pageLoaded = false

    // callbacks
    var onWordSelect: ((Int, Int, String) -> Unit)? = null
    var onPageLoadComplete: (() -> Unit)? = null
    var onAutoScrollNeedUpdateListener: (() -> Unit)? = null
    var onExtraEvent: ((Int) -> Unit)? = null
    var onScrollChangedCallback: ((Int, Int) -> Unit)? = null

    // Used only by HighlightSentence, which rounds it up to a whole factor of at least 1.
    private var scaleFactor = 1f
    private var lineSpacing = 1f
    private var textFont = "arial"
    private var isAudioLesson = true

    //=================================================
    private var duration: Long = 0
    // Created in Initialize aiming at scrollY with a placeholder end value. InitializeAutoScroll
    // sets the real range, duration and interpolator.
    private lateinit var animator: ObjectAnimator
    private var animatorInit = false
    // Last playback time in milliseconds passed to SetCurrentAutoScroll. It is used to seek once
    // the animator is built and started.
    private var animatorInitialPos: Long = 0

    // When the animator is built, switching this on starts it and switching it off cancels it.
    // When the animator is not built yet, each change retries the build, and the build starts the
    // animator itself if this is true by then.
    var autoScroll: Boolean by Delegates.observable(false) { _, _, new ->
        if(animatorInit) {
            if(new) {
                if (!animator.isStarted) animator.start()
            } else {
                if (animator.isStarted) animator.cancel()
            }
        } else {
            InitializeAutoScroll()
        }
    }
    //========================================================================================
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
    //========================================================================================
    init {
        // Kotlin runs initializers in textual order. The colour fields above exist by now, but
        // dom, GetWordLeitnerHandler and scrollRangeCheck, declared further down, are still unset
        // while Initialize runs.
        Initialize()
    }
    //========================================================================================
    private fun Initialize() {
        this.settings.javaScriptEnabled = true
        // The injected click script and the button script from LoadData call back through this
        // "Android" name, and WebAppInterface handles those calls.
        addJavascriptInterface(WebAppInterface(), "Android")
        setBackgroundColor(Color.TRANSPARENT) //transparent background
        // Consumes every long press, so the WebView takes no default action on it.
        setOnLongClickListener { true }
        isLongClickable = false
        // ofInt with one value gives a placeholder target. setIntValues later replaces it with 0
        // to the computed scroll length.
        animator = ObjectAnimator.ofInt(this,"scrollY", 0)

        this.webViewClient = object : WebViewClient() {
            // Starts the scroll-range polling once the page exists. That polling is what first
            // asks the page for sentence positions.
            override fun onPageFinished(view: WebView, url: String) {
                this@HLWebView.onPageLoadComplete?.invoke()
                pageLoaded = true
                OnScrollRangeChangeListener()
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                ELog.Log("player web on error $errorCode $description")
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
                // Redirect to the deprecated overload
                onReceivedError(view, error.errorCode, error.description.toString(), req.url.toString())
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                ELog.Log("player web on http error ${errorResponse.reasonPhrase}")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            // Returning true keeps the view from navigating to any URL the page opens. Only
            // content from loadDataWithBaseURL is shown.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }

        // The primary colour's HSV brightness, hsb[2], pulls every palette entry toward the theme
        // brightness.
        val hsb = FloatArray(3)
        val c = GetThemeColor(context, R.attr.colorPrimary)
        Color.colorToHSV(c, hsb)
        val hsb2 = FloatArray(3)
        for (i in colorArray.indices) {
            // min(i, 2) maps i = 0 to the text colour, i = 1 to blue, and i = 2 through 6 to
            // yellow.
            Color.colorToHSV(baseColorArray[min(i, 2)], hsb2)
            if(i != 0 && i != 1) {
                hsb2[2] = (hsb2[2] + hsb[2]) / 2f
                val baseColor = Color.HSVToColor(hsb2)
                // Weights (8 - i) and (i - 2) always add up to 6. So i = 2 keeps the adjusted
                // yellow unchanged, and i = 6 mixes 2/6 yellow with 4/6 primary. Each later stat
                // slot is therefore closer to the primary colour.
                val red = (Color.red(baseColor) * (8 - i) + Color.red(c) * (i - 2)) / 6
                val green = (Color.green(baseColor) * (8 - i) + Color.green(c) * (i - 2)) / 6
                val blue = (Color.blue(baseColor) * (8 - i) + Color.blue(c) * (i - 2)) / 6
                val color = Color.rgb(red, green, blue)
                colorArray[i] = "#%06X".format(Locale.ENGLISH, 0xFFFFFF and color)
            } else {
                // For the text colour and blue, only the brightness moves five sixths of the way
                // toward the primary's brightness. For example, brightness 1.0 with a primary at
                // 0.4 gives (1.0 + 2.0) / 6 = 0.5.
                hsb2[2] = (hsb2[2] + hsb[2] * 5) / 6f
                val baseColor = Color.HSVToColor(hsb2)
                colorArray[i] = "#%06X".format(Locale.ENGLISH, 0xFFFFFF and baseColor)
            }
        }
    }
    //========================================================================================
    fun SetData(data: Document, isAudioLesson: Boolean) {
        // Replaces the document and resets the positions. Auto scroll then waits for
        // getSentencePos from the new page before it builds again.
        dom = data
        this.isAudioLesson = isAudioLesson
        pos = null
        //==============================================
        if (clickJS == null || jQuery == null) {
            val click = resources.getIdentifier("click", "raw", context.packageName)
            val jquery = resources.getIdentifier("jquery", "raw", context.packageName)

            var stream = resources.openRawResource(click)
            var buffer = ByteArray(stream.available())
            stream.read(buffer)
            clickJS = String(buffer, Charsets.UTF_8)
            stream.close()

            stream = resources.openRawResource(jquery)
            buffer = ByteArray(stream.available())
            stream.read(buffer)
            jQuery = String(buffer, Charsets.UTF_8)
            stream.close()
        }
        InitializeData()
    }
    //========================================================================================
    private var dom: Document? = null
    // Collects one integer id per span, in document order, and starts the database lookup for all
    // of them. Replies arrive through GetWordLeitnerHandler.
    private fun InitializeData() {
        val spanList = dom?.getElementsByTagName("span")
        val s = IntArray(spanList?.length ?: 0)
        for(i in s.indices) {
            val elem = spanList?.item(i) as Element
            // Every span must hold exactly one child node. Any other count aborts the whole load
            // with an exception.
            if (elem.childNodes.length != 1)
                throw Exception("wrong span with number of children " + elem.childNodes.length)
            // the word id follows a six-character class prefix
            val idText = elem.getAttribute("class").substring(6)
            // Throws NumberFormatException if the class text after the prefix is not an integer.
            s[i] = idText.toInt()
        }
        wordIds = s
        // The lookup is posted to `handler` and gets the reply handler through a weak reference.
        handler.post { DatabaseManager.GetWordLeitnerList(wordIds, ZActivity.Companion.WeakReferenceHandler(GetWordLeitnerHandler)) }
    }
    //========================================================================================
    val GetWordLeitnerHandler = { msg: Message ->
        val p = ZActivity.ProcessGetWord(this, msg)
        if(p != null) {
            // Each reply stores one word. A later reply for the same id overwrites the earlier
            // one.
            words[p.first] = p.second
            hasBlue = hasBlue || p.second?.word?.IsUnseen() ?: false

            // The page is built only when the reply's arg1 equals arg2. Earlier replies just fill
            // words and hasBlue.
            if(msg.arg1 == msg.arg2) {
                // Serializing the DOM runs off `handler`'s thread. LoadData posts the actual page
                // load back to `handler`.
                thread { LoadData() }
            }
        }
    }
    //========================================================================================
    fun LoadData() {
        // Writes a style attribute on each span from its word data, serializes the DOM, and posts
        // loadDataWithBaseURL with the fonts, layout CSS, button and scripts added around it.
        val spanList = dom?.getElementsByTagName("span")

        for (i in 0 until (spanList?.length ?: 0)) {
            val elem = spanList?.item(i) as Element
            val idText = elem.getAttribute("class").substring(6)
            val word = words[idText.toInt()]

            if(word != null) {
                var style = ""
                // The background comes from the word's stat through GetHighlightColor. A pack with
                // no word gets no background.
                word.word?.let{ style = "background-color: ${GetHighlightColor(it.stat)};" }

                // A word whose Leitner remaining time is zero or less is due and gets a solid
                // tertiary underline. Otherwise, a non-blank comment gives a dotted underline in
                // the text colour. A due word never gets both.
                if(word.leitner != null && DatabaseManager.LeitnerRemainingTime(word) <= 0) {
                    val color = "#%06X".format(Locale.ENGLISH, 0xFFFFFF and GetThemeColor(context, R.attr.ColorTertiary))
                    style += "border-bottom:2px solid $color"
                } else if(word.word?.comment?.isNotBlank() == true) {
                    val color = "#%06X".format(Locale.ENGLISH, 0xFFFFFF and GetThemeColor(context, android.R.attr.textColor))
                    style += "border-bottom:2px dotted $color"
                }

                // This overwrites any style already on the span, so calling LoadData again
                // restyles from the current words.
                elem.setAttribute("style", style)
            }
        }

        // Omitting the XML declaration keeps it out of the HTML body that the markup is placed
        // into.
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        val writer = StringWriter()
        transformer.transform(DOMSource(dom), StreamResult(writer))
        val data = writer.buffer.toString().replace(Regex("[\r\n]"), "")

        handler.post{
            // Once any word was unseen, the button uses the accent colour and the
            // knowRemainingBlues text. Otherwise, it uses the tertiary colour and openDiscourse.
            val btColor = "#%06X".format(Locale.ENGLISH, (if(hasBlue) GetThemeColor(context, R.attr.colorAccent) else GetThemeColor(context, R.attr.ColorTertiary)) and 0xFFFFFF)
            val btText = context.resources.getString(if(hasBlue) R.string.knowRemainingBlues else R.string.openDiscourse)
            // The button's script calls Android.onExtraEvent. When hasBlue is set, it first hides
            // every input through jQuery, which is why the jQuery script is appended after the
            // body.
            val rest = "<div style='text-align:center;' id='zbut'>" +
                    "<input type='button' onclick='onExtraEvent()' value='$btText' " +
                    "style=\"padding:5px;border:none; border-radius: 5px; background-color: $btColor; " +
                    "color: #ffffff; width:60%; font-size: 120%; font-family:IRANSansWeb; white-space: normal;\">" +
                    "</div>" +
                    "<script> function onExtraEvent(){${if(hasBlue) "\$('input').hide();" else ""}Android.onExtraEvent();}</script>"

            // Images and the em caption that follows them are shown centered in audio lessons and
            // hidden otherwise.
            val audioImageStyle = if(isAudioLesson) " img { max-width:90%; margin-left: auto;  margin-right: auto;}\n" +
                    "img + em {display: block; font-weight: 500; font-style: normal !important; margin-top: 10px;}"
            else "img{display: none;} \nimg + em {display: none;}"

            loadDataWithBaseURL (null,
                    "<html><head><style>\n${audioImageStyle}\n " +
                            "@font-face {font-family: IRANSansWeb; src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}\n " +
                            "@font-face {font-family: arial; src: url(\"file:///android_asset/fonts/arial.ttf\")}\n" +
                            " @font-face {font-family: Bookerly; src: url(\"file:///android_asset/fonts/Bookerly_Regular.ttf\" )}\n" +
                            " body{font-family: $textFont; " +
                            " line-height: ${(160f * lineSpacing).toInt()}%}</style></head> " +
                            "<body style=\"text-align:justify;color: $textColor;margin-bottom: ${180f * ZApplication.psy * 160f /ZApplication.dpi}px;\">" +
                            "$data$rest</body>${jQuery}${clickJS}</html>",
                    "text/html", "utf-8", null)
        }
    }
    //========================================================================================
    val ProcessWordLeitnerPack: (DatabaseManager.Companion.WordLeitnerPack) -> Unit = { pack ->
        pack.word?.let { word ->
            Highlight(word.id, word.stat)
            // Uses the same due test as LoadData, but updates the live page through JavaScript
            // instead of rebuilding it.
            val due = pack.leitner != null && DatabaseManager.LeitnerRemainingTime(pack) <= 0
            // An underline is drawn for due words or for any non-empty comment, with Underline
            // choosing the style.
            if (due || word.comment.isNotEmpty()) Underline(word.id, true, due)
        }
    }
    //========================================================================================
    fun SetTextFont(f: Fonts) {
        // The stored name is used by the next LoadData. If a page is already loaded, the lines
        // below also apply it at once.
        textFont = when(f) {
            Fonts.ARIAL -> "arial"
            Fonts.BOOKERLY -> "Bookerly"
        }

        if(!pageLoaded) return
        loadUrl("javascript:document.body.style.fontFamily = '$textFont';")
    }
    //========================================================================================
    fun SetLineHeight(f: Float) {
        lineSpacing = f
        if(!pageLoaded) return
        // Uses the same 160% base as LoadData. For example, f = 1.5 gives 240%.
        loadUrl("javascript:document.body.style.lineHeight = '${(160f * f).toInt()}%';")
    }
    //========================================================================================
    fun SetScaleFactor(factor: Float) {
        // Only stored. It takes effect at the next HighlightSentence call.
        scaleFactor = factor
    }
    //========================================================================================
    fun Highlight(id: Int, stat: Int = -1, color: String = "transparent", show: Boolean = true) {
        if(!pageLoaded) return
        // A stat of zero or more picks the palette colour. The default stat of -1 uses `color`,
        // which defaults to "transparent".
        loadUrl("javascript:highlight(\"$id\" ,\"${if (stat >= 0) GetHighlightColor(stat) else color}\"," +
                "${show});")
    }

    fun Underline(id: Int, show: Boolean, due: Boolean) {
        if(!pageLoaded) return
        val color = if(due) "#%06X".format(Locale.ENGLISH, 0xFFFFFF and GetThemeColor(context, R.attr.ColorTertiary))
         else "#%06X".format(Locale.ENGLISH, 0xFFFFFF and GetThemeColor(context, android.R.attr.textColor))

        // A due word always passes true for show. The third argument is true only when the word is
        // not due, and the colour is tertiary for due and the text colour otherwise.
        loadUrl("javascript:underline( \"$id\", ${show || due} , ${!due}, \"$color\");")
    }

    fun HighlightSentence(id: Int) {
        if(!pageLoaded) return
        // Rounds the scale up and never goes below 1. For example, 1.3 gives 2 and 0.5 gives 1.
        val factor = max(1, ceil(scaleFactor).toInt())
        // A non-negative id becomes the selector ".si<id>". A negative id passes an empty
        // selector.
        loadUrl("javascript:highlightSen(\"${if (id >= 0) ".si$id" else ""}\", \"$factor\", \"$textColor\")  ")
    }
    //========================================================================================
    fun GetHighlightColor(s : Int): String {
        // Unlisted stats fall back to index 0, the text-colour entry. STAT_KNOWN gets no
        // background.
        return when(s){
            WordData.STAT_UNSEEN -> colorArray[1]
            WordData.STAT_UNKNOWN -> colorArray[2]
            WordData.STAT_SEMIKNOWN_1 -> colorArray[3]
            WordData.STAT_SEMIKNOWN_2 -> colorArray[4]
            WordData.STAT_SEMIKNOWN_3 -> colorArray[5]
            WordData.STAT_SEMIKNOWN_4 -> colorArray[6]
            WordData.STAT_KNOWN -> "transparent"
            else -> colorArray[0]
        }
    }
    //========================================================================================
    fun SetScrollData(duration: Long, milestones: FloatArray) {
        this.duration = duration
        // The milestone count must be even. Any other count is logged and throws before any state
        // changes.
        if(milestones.size % 2 != 0) {
            ELog.Log("*** player auto scrool error***")
            ELog.Log("length of milestone should be odd but ${milestones.size}")
            throw RuntimeException("auto scroll encounter a problem")
        }
        this.milestones = ArrayList(milestones.size)
        for(i in milestones.indices) {
            // Float division by the duration. For example, a milestone of 30 with a duration of
            // 120000 gives 0.25.
            this.milestones?.add(((milestones[i] * 1000) / duration))
        }

        // Clearing the flag makes the next autoScroll change or seek rebuild the animator from
        // these milestones.
        animatorInit = false
        InitializeAutoScroll()
    }
    //========================================================================================
    private fun InitializeAutoScroll() {
        // Does nothing until all three inputs exist: positions from the page, a non-zero duration
        // and milestones.
        if(pos != null && duration != 0L && milestones != null) {
            if(contentHeight <= 0 || height <= 0) {
                // When the view is not laid out yet, it retries every 5 seconds on a new Handler
                // until the heights are positive.
                Handler().postDelayed({ InitializeAutoScroll() }, 5000)
                return
            }

            // With fewer than two positions there is nothing to fit. The listener is asked to
            // refresh and nothing is built.
            if (pos?.size ?: 0 < 2) {
                onAutoScrollNeedUpdateListener?.invoke()
                return
            }

            // Works on copies, so the stored pos and milestones stay raw for later rebuilds.
            val milestones = ArrayList<Float>(milestones ?: return)
            val pos = ArrayList<Float>(pos ?: return)

            // contentHeight is in CSS pixels, so it is multiplied by density before the viewport
            // height is subtracted.
            val scrollLength = contentHeight * resources.displayMetrics.density - height
            val readingLine = (height / 2) - (ZApplication.psy * 160f) * 160f / ZApplication.dpi
            for(i in 0 until pos.size) {
                var value = pos[i]
                // Maps each sentence top to the scroll fraction that puts it on the reading line.
                // For example, with density 2, a pos of 1000, a readingLine of 400 and a
                // scrollLength of 8000, the result is (2000 - 400) / 8000 = 0.2.
                value = (value * resources.displayMetrics.density - readingLine) / scrollLength
                pos[i] = value
            }

            // Trims or pads the positions to the milestone count, repeating the last position, so
            // the pairs line up index by index.
            while(pos.size > milestones.size) pos.removeAt(pos.size - 1)
            while(pos.size < milestones.size) pos.add(pos[pos.size - 1])
            //removing all duplicates except one (because it would cause error in cubic spline)
            for (index in 0 until pos.size - 1) {
                var dupCount = 1
                // Any later value less than 0.00001 above pos[index] joins the run, including
                // smaller values, since the difference is signed.
                while(index + dupCount < pos.size && pos[index + dupCount] - pos[index] < .00001f)
                    ++dupCount
                // Replaces each run with one point at the run's average position and average
                // milestone. This keeps the x and y lists the same length.
                if (dupCount > 1) {
                    var avgPos = 0f
                    var avgMil = 0f
                    for (i in dupCount - 1 downTo 0) {
                        val j = index + i
                        avgPos += pos.removeAt(j)
                        avgMil += milestones.removeAt(j)
                    }
                    avgPos /= dupCount
                    avgMil /= dupCount
                    pos.add(index, avgPos)
                    milestones.add(index, avgMil)
                }
            }
            //removing all milestones which are extremely close to each other
            for (index in 0 until milestones.size - 1) {
                var dupCount = 1
                // The same merge is applied to close milestones. More than 10 in one run throws.
                while(index + dupCount < milestones.size && milestones[index + dupCount] - milestones[index] < .00001f)
                    ++dupCount
                if(dupCount > 10) throw RuntimeException()
                if (dupCount > 1) {
                    var avgPos = 0f
                    var avgMil = 0f
                    for (i in dupCount - 1 downTo 0) {
                        val j = index + i
                        avgPos += pos.removeAt(j)
                        avgMil += milestones.removeAt(j)
                    }
                    avgPos /= dupCount
                    avgMil /= dupCount

                    pos.add(index, avgPos)
                    milestones.add(index, avgMil)
                }
            }

            // Clamping keeps the interpolated fraction inside 0 to scrollLength. For example, a
            // first sentence above the reading line gives a negative value that becomes 0.
            for(i in 0 until pos.size) {
                if(pos[i] < 0) pos[i] = 0f
                if(pos[i] > 1) pos[i] = 1f
            }

            val finalMilestones = milestones.toFloatArray()
            val finalPos = pos.toFloatArray()

            animator.cancel()
            ELog.Log("initializing autoscroll with duration $duration  pos length ${finalPos.size}  scrollLength $scrollLength  height: $height")
            // The animator's time fraction goes through the spline from milestones to positions,
            // and the resulting fraction scales 0 to scrollLength.
            animator.setIntValues(0,scrollLength.toInt())
            animator.setDuration(duration)
            animator.setInterpolator(SplineInterpolator(finalMilestones, finalPos))
            animatorInit = true

            // Starts and seeks to the stored play time only if auto scroll is already on.
            // Otherwise, the autoScroll setter starts the animator later.
            if(autoScroll) {
                animator.start()
                SetCurrentAutoScroll(animatorInitialPos)
            }
        }
    }
    //========================================================================================
    private class SplineInterpolator(x: FloatArray, y: FloatArray) : Interpolator {
        /**
         * Built once per rebuild. A spline error is logged with both arrays and rethrown, so
         * InitializeAutoScroll fails rather than producing an interpolator with no spline.
         */
        private var sp: Spline? = null
        init {
            try {
                sp = Spline.createMonotoneCubicSpline(x, y)
            } catch (exc: IllegalArgumentException) {
                ELog.Log("x vals ${x.contentToString()}")
                ELog.Log("y vals ${y.contentToString()}")
                throw exc
            }
        }
        /**
         * Maps elapsed time fraction to scroll fraction by evaluating the spline at the input.
         */
        override fun getInterpolation(input: Float): Float {
            return sp!!.interpolate(input)
        }
    }
    //========================================================================================
    fun SetCurrentAutoScroll(pos: Long) {
        this.animatorInitialPos = pos
        // A seek applies only while auto scroll is running. A stopped animator keeps the value for
        // the seek that follows its next start.
        if(animatorInit) {
            if (autoScroll)
                animator.currentPlayTime = pos
        } else {
            // Before the animator is built, each seek retries the build.
            InitializeAutoScroll()
        }
    }
    //=======================================================================================
    private val scrollRangeCheck = Runnable { OnScrollRangeChangeListener() }

    // One check runs per view, and none after the view is detached.
    private fun OnScrollRangeChangeListener() {
        // Dropping any pending check before posting keeps exactly one queued, even when
        // onPageFinished calls this again for a new page.
        removeCallbacks(scrollRangeCheck)
        val range = computeVerticalScrollRange()
        if (range != previousScrollRange) {
            // scroll range has changed
            previousScrollRange = range
            InitializePosData()
        }
        // Polls every 500 ms, so reflows from SetTextFont, SetLineHeight or late content also
        // refresh the positions.
        postDelayed(scrollRangeCheck, 500)
    }

    // Stops the polling loop, which would otherwise keep reposting itself.
    override fun onDetachedFromWindow() {
        removeCallbacks(scrollRangeCheck)
        super.onDetachedFromWindow()
    }
    //=======================================================================================
    private fun InitializePosData() {
        // The page's getpos() script answers asynchronously through getSentencePos.
        if(!pageLoaded) return
        loadUrl("javascript:getpos()")
    }
    //=======================================================================================
    inner class WebAppInterface {
        @JavascriptInterface
        fun getSentencePos(jsPos: String) {
            // JavascriptInterface methods run on a WebView background thread. Posting to `handler`
            // moves all state changes to its thread.
            handler.post {
                try {
                    val p = JSONArray(jsPos)
                    // Replaces the positions with the array's integers in order. Malformed JSON is
                    // logged, and the old positions and animator stay as they were.
                    pos = ArrayList(p.length())
                    for (i in 0 until p.length()) pos?.add(p.getInt(i).toFloat())
                    ELog.Log("gettingg sentence pos length ${pos?.size} last value ${pos?.getOrElse(pos!!.size - 1) { "NA" }}")
                    // Each new set of positions rebuilds the animator, which also happens after
                    // every scroll-range change.
                    InitializeAutoScroll()
                } catch (e: JSONException) {
                    ELog.Log("***extraction sentence position failed***")
                    ELog.Log(EelException.GetErrorInfo(e))
                }
            }
        }
        //========================================================================================
        @JavascriptInterface
        fun onWordSelect(id: String, senId: String, sentence: String) {
            handler.post {
                // Trims control characters and spaces. An empty word id ignores the click, while a
                // non-numeric id or sentence id throws on `handler`'s thread.
                val wordId = id.trim { it <= ' ' }
                val sentenceId = senId.trim { it <= ' ' }
                if(wordId.isNotEmpty()) onWordSelect?.invoke(wordId.toInt(), sentenceId.toInt(), sentence.trim { it <= ' ' })
            }
        }
        //========================================================================================
        @JavascriptInterface
        fun onExtraEvent() {
            // hasBlue is read when the click arrives, so it gives the same code as the button
            // LoadData built.
            handler.post{ onExtraEvent?.invoke(if (hasBlue) MOVE_ALL_BLUE else GO_TO_DISCOURSE) }
        }
    }
    //=======================================================================================
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Passes only the new horizontal and vertical offsets on to the callback.
        onScrollChangedCallback?.invoke(l, t)
    }
    //=======================================================================================
}
//=======================================================================================
