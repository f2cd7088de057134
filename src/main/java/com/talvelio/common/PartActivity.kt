/*
 * Shows one part of a collection: onCreate asks DatabaseManager for the collection, and
 * GetCollectionHandler resolves the part from the partInd path before InitializeViews fills the
 * screen. The screen is either a list of child parts or an info panel with a difficulty chart and
 * stat buttons, and ToggleList switches between them. After the views are built, and again on each
 * onResume, word statistics and per-part user data are requested for the part and its children.
 * Those results come back through GetWordStatHandler and GetPartHandler, which store them in
 * wordStatMap or on the part objects and then refresh the header or the rate-limited child
 * adapter. Tapping a child opens a PlayerActivity for a lesson or a nested PartActivity, and
 * MoveResources runs a background thread that reports to a progress dialog. Most methods
 * dereference part with !!, so they expect the collection to have loaded first.
 */
package com.talvelio.common

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.database.PartData
import com.database.PartVariableData
import com.exception.ELog
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.widget.NiceSpinner.NiceSpinner
import java.util.Locale

class PartActivity : ZActivity() {
    /**
     * Replaced in onCreate by the "collectionId" extra, which falls back to 0. Retry reuses it,
     * and it is forwarded to every activity opened from a child row.
     */
    private var collectionId: Int = -1
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView
    private lateinit var retry: ImageButton
    private lateinit var contactUs: Button
    private lateinit var baseLayout: CoordinatorLayout
    private lateinit var headerImage: ImageView
    private lateinit var toolbarRightBut: ImageButton
    private lateinit var childrenList: RecyclerView
    private lateinit var infoList: NestedScrollView
    /**
     * True while the info panel is shown. It starts from the "showInfo" extra, and ToggleList
     * reads it to pick the other panel.
     */
    private var currentListIsInfo = false
    /**
     * Stays null until ShowChildrenList builds it, so handler results that arrive earlier are only
     * stored in wordStatMap and not drawn.
     */
    private var childrenListAdapter: PartChildrenListAdapter? = null
    private lateinit var parentUnseenRatioText: TextView
    private lateinit var parentHighlightCountText: TextView
    /**
     * Null until GetCollectionHandler receives a part, so later code that uses part!! depends on
     * that load having finished.
     */
    private var part: PartData.PartCommon? = null
    /**
     * Path of child indices from the collection root down to this part. ProcessGetCollection uses
     * it to find the part, and onItemClick appends one index to it for each child screen.
     */
    private var partInd: IntArray? = null
    /**
     * Set only in GetCollectionHandler. The rating button and RatingDialog.GetRating read it, and
     * the info panel is only built after that handler has run.
     */
    internal lateinit var idSlugList: Array<Pair<Int, String>>
    /**
     * Dialog of the move that is running, or null when no move is running. moveResourceHandler
     * clears it on completion or error.
     */
    var progressDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.part_activity)
        loading = findViewById(R.id.loading)
        error = findViewById(R.id.error)
        retry = findViewById(R.id.retry)
        contactUs = findViewById(R.id.contactUs)
        baseLayout = findViewById(R.id.baseLayout)
        headerImage = findViewById(R.id.header)
        // The parent stat bar holds two copies of one item layout, so each icon and text is found
        // inside its own root under the same statIcon/statText ids.
        val parentUnseenRatioRoot = findViewById<View>(R.id.parentUnseenRatio)
        parentUnseenRatioRoot.findViewById<ImageView>(R.id.statIcon).setImageResource(R.drawable.unseen)
        parentUnseenRatioText = parentUnseenRatioRoot.findViewById(R.id.statText)
        parentUnseenRatioText.setTextColor(GetThemeColor(R.attr.ColorUnseenRatio))
        val parentHighlightCountRoot = findViewById<View>(R.id.parentHighlightCount)
        parentHighlightCountRoot.findViewById<ImageView>(R.id.statIcon).setImageResource(R.drawable.highlight)
        parentHighlightCountText = parentHighlightCountRoot.findViewById(R.id.statText)
        parentHighlightCountText.setTextColor(GetThemeColor(R.attr.ColorUnknownCount))
        // Icon widths are set from the stat bar height to keep each icon's aspect: 2:1 for the
        // unseen icon and 8:11 for the highlight icon.
        // The stat bar is scaled below, so the widths take the same scale.
        parentUnseenRatioRoot.findViewById<ImageView>(R.id.statIcon).layoutParams.width = (findViewById<View>(R.id.parentStatbar).layoutParams.height*2*ZApplication.psy).toInt()
        parentHighlightCountRoot.findViewById<ImageView>(R.id.statIcon).layoutParams.width = (findViewById<View>(R.id.parentStatbar).layoutParams.height*8/11*ZApplication.psy).toInt()
        childrenList = findViewById(R.id.childrenList)
        infoList = findViewById(R.id.infoList)

        InitializeToolbar()
        // The title is hidden and the toolbar background removed so that the header image shows
        // through the collapsing toolbar.
        findViewById<View>(R.id.toolbar_title).visibility = View.GONE
        findViewById<View>(R.id.toolbar).background = null
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_more_horiz)
        findViewById<ImageButton>(R.id.toolbar_left_button).setOnClickListener {
            // The popup acts on the current part, which is set only after the collection has
            // loaded.
            ShowMore(it, part!!)
        }
        toolbarRightBut = findViewById(R.id.toolbar_right_button)
        toolbarRightBut.setOnClickListener {
            ToggleList()
        }
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrimColor(GetThemeColor(R.attr.ColorBars))
        // Keeps the header image at a 2:1 width-to-height ratio of the display width.
        headerImage.layoutParams.height = ZApplication.displayX/2
        collectionId = intent.getIntExtra("collectionId", 0)
        partInd = intent.getIntArrayExtra("partInd")
        currentListIsInfo = intent.getBooleanExtra("showInfo", false)
        // The part is not ready yet; InitializeViews runs once the collection message reaches
        // GetCollectionHandler.
        DatabaseManager.GetCollection(collectionId, WeakReferenceHandler(GetCollectionHandler))
        // Flags are bit masks combined with or, so one call can scale text size, padding, margin
        // and size together.
        ScaleParams(error, S_TEXT_SIZE or S_PADDING)
        ScaleParams(contactUs, S_TEXT_SIZE or S_MARGIN or S_PADDING)
        ScaleParams(retry, S_SIZE)
        // The stat bar height is read earlier for the icon widths before this call scales it,
        // which is why those widths multiply by psy themselves.
        ScaleParams(R.id.parentStatbar, S_HEIGHT or S_MARGIN)
        ScaleParams(R.id.parentStatbarDivider, S_HEIGHT)
        ScaleParams(parentUnseenRatioText, S_TEXT_SIZE or S_PADDING)
        ScaleParams(parentHighlightCountText, S_TEXT_SIZE or S_PADDING)
        ScaleParams(childrenList, S_PADDING)
        ScaleParams(infoList, S_PADDING)
        ScaleParams(R.id.partThumb, S_SIZE or S_MARGIN)
        ScaleParams(R.id.partTitle, S_TEXT_SIZE)
        ScaleParams(R.id.partDesc, S_TEXT_SIZE)
        ScaleParams(R.id.showChildrenList, S_TEXT_SIZE or S_MARGIN or S_PADDING)
        ScaleParams(R.id.divider1, S_MARGIN or S_HEIGHT)
        ScaleParams(R.id.partDifficultyTitle, S_TEXT_SIZE)
        ScaleParams(R.id.partDifficulty, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.partDifficultyChart, S_SIZE or S_MARGIN)
        ScaleParams(R.id.partDifficultyFitness, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.divider2, S_MARGIN or S_HEIGHT)
        ScaleParams(R.id.divider3, S_MARGIN or S_HEIGHT)
        ScaleParams(R.id.extraInfo, S_TEXT_SIZE)
        // The four stat buttons and their captions are named imgBut0..imgBut3 and
        // txtStat0..txtStat3 and looked up by name at run time.
        for (i in 0..3) {
            ScaleParams(resources.getIdentifier("imgBut$i", "id", packageName), S_MARGIN or S_TEXT_SIZE or S_SIZE)
            ScaleParams(resources.getIdentifier("txtStat$i", "id", packageName), S_SIZE or S_TEXT_SIZE)
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume part is still null, so nothing is requested here; InitializeViews
        // makes those first requests. Later resumes refresh stats that may have changed in screens
        // opened from this one.
        part?.let {
            DatabaseManager.GetPartKnownWordStat(arrayOf(it), WeakReferenceHandler(GetWordStatHandler))
            DatabaseManager.GetPartKnownWordStat(it.children!!, WeakReferenceHandler(GetWordStatHandler))
            DatabaseManager.GetParts(intArrayOf(it.id), WeakReferenceHandler(GetPartHandler))
            DatabaseManager.GetParts(it.children!!.map { ch ->
                (ch as PartData.PartCommon).id
            }.toIntArray(), WeakReferenceHandler(GetPartHandler))
        }
    }

    /**
     * Maps a part id to three counts. Index 0 is the divisor of the unseen ratio, index 1 is the
     * count the code calls known, and index 2 is the count it calls unknown, which is also shown
     * as the highlight count. A missing id is read as all zeros.
     */
    private val wordStatMap = HashMap<Int, IntArray>()

    /**
     * Stores each stat result by part id. The parent's own result redraws the header stats and
     * fitness bar, and any other id triggers a rate-limited list refresh, since the adapter reads
     * the map at bind time. Null messages are ignored.
     */
    val GetWordStatHandler: (Message?) -> Unit = { message: Message? ->
        if (message != null) {
            if (message.what == DatabaseManager.MessageType.PART_WORD_STAT.ordinal) {
                val pair = message.obj as android.util.Pair<Int, IntArray>
                wordStatMap[pair.first] = pair.second
                // Stat requests are sent only after part has been set, so part!! holds here.
                if(pair.first == part!!.id){
                    HandleParentPartWordStat()
                }else{
                    childrenListAdapter?.RateLimitedNotifyDataSetChanged()
                }
            } else {
                ELog.Log("PartActivity GetWordStatHandler database manager return another message type: " + message.what)
            }
        }
    }

    /**
     * ProcessGetCollection receives the status views along with the message and returns the
     * resolved part and its id/slug list. Nothing more happens here when it returns no part.
     */
    val GetCollectionHandler: (Message) -> Unit = { message: Message ->
        val (p, idSlugs) = ProcessGetCollection(message, partInd, loading, error, retry, contactUs)
        if (p != null) {
            part = p
            idSlugList = idSlugs!!
            ELog.Log("PartActivity idSlugList:" + idSlugList.joinToString(separator = " , ", transform = { "${it.first}:${it.second}" }))
            InitializeViews()
        }
    }

    /**
     * Copies lastVisit and the listen time into the matching part object. A parent result goes to
     * HandleParentPartUserData, and a child result triggers a list refresh that passes true for
     * sort, since sort type 1 orders by lastVisit. Null data is skipped.
     */
    val GetPartHandler: (Message?) -> Unit = { message: Message? ->
        if (message != null) {
            if (message.what == DatabaseManager.MessageType.PART.ordinal) {
                val pair = message.obj as android.util.Pair<Int, PartVariableData?>
                val id = pair.first
                val partVariableData = pair.second
                if (partVariableData != null) {
                    if (id == part!!.id) {
                        part!!.lastVisit = partVariableData.lastVisit
                        part!!.listenTime = partVariableData.lstnTime
                        HandleParentPartUserData()
                    } else {
                        // The loop does not stop at the first match, so every child carrying that
                        // id is updated.
                        part!!.children?.forEach {
                            val ch =  it as PartData.PartCommon
                            if(ch.id == id){
                                ch.lastVisit = partVariableData.lastVisit
                                ch.listenTime = partVariableData.lstnTime
                            }
                        }
                        childrenListAdapter?.RateLimitedNotifyDataSetChanged(true)
                    }
                }
            } else {
                ELog.Log("PartActivity GetPartHandler database manager return another message type: " + message.what)
            }
        }
    }

    /**
     * Puts the screen back into its loading state and repeats the same collection request. The
     * View parameter is not read.
     */
    fun Retry(v: View){
        loading.visibility = View.VISIBLE
        error.visibility = View.GONE
        retry.visibility = View.GONE
        contactUs.visibility = View.GONE
        DatabaseManager.GetCollection(collectionId, WeakReferenceHandler(GetCollectionHandler))
    }

    fun ContactUs(v: View) {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }
    
    /**
     * The collection result can arrive after the activity started finishing, so it returns early
     * instead of building views.
     */
    private fun InitializeViews(){
        if (isFinishing) return
        loading.visibility = View.GONE
        baseLayout.visibility = View.VISIBLE
        val multi = MultiTransformation<Bitmap?>(CenterCrop(), RoundedCorners((ZApplication.displayX * 0.005f).toInt()))
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(CenterCrop())
        Glide.with(this)
            .load(part!!.thumbUrl.wide)
            .apply(options)
            .thumbnail(Glide.with(this).load(R.drawable.placeholder).apply(RequestOptions().transform(multi)))
            .into(headerImage)
        // A part with an empty license string counts as unlocked; otherwise PurchaseManager must
        // report the product as owned.
        val unlocked = part!!.license.isEmpty() || PurchaseManager.HasProduct(part!!.license, true)
        // A locked part always opens on the info panel, even when the info panel was not
        // requested, and its help points at the button that opens the list.
        if(unlocked && !currentListIsInfo){
            ShowChildrenList()
            if(HelpActivity.IsBeforeStage(HelpActivity.HELP_STAGE_SHOW_PART_DETAIL)){
                HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_SHOW_PART_DETAIL, toolbarRightBut, 200, 0.8F)
            }
        }else{
            ShowInfoList()
            HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_OPEN_PART_LIST, findViewById<View>(R.id.showChildrenList), 200, 0.8F)
        }
        // Draws from whatever wordStatMap already holds (zeros on first load) before the requests
        // below return fresh values.
        HandleParentPartWordStat()
        DatabaseManager.GetPartKnownWordStat(arrayOf(part!!), WeakReferenceHandler(GetWordStatHandler))
        DatabaseManager.GetPartKnownWordStat(part!!.children!!, WeakReferenceHandler(GetWordStatHandler))
        DatabaseManager.GetParts(intArrayOf(part!!.id), WeakReferenceHandler(GetPartHandler))
        DatabaseManager.GetParts(part!!.children!!.map { (it as PartData.PartCommon).id }.toIntArray(), WeakReferenceHandler(GetPartHandler))
    }

    /**
     * Updates the fitness bar and the two header stats from wordStatMap. Example with info = [100,
     * 40, 10]: unknownProb = 40/50 × min(1, 2.5×50/100) = 0.8, fitness = 0.8/0.85×3 ≈ 2.82, unseen
     * ratio = 100 − 50×100/100 = 50%. With all zeros, fitness is 0 and the ratio is 100%.
     */
    fun HandleParentPartWordStat(){
        val info = wordStatMap[part!!.id] ?: intArrayOf(0, 0, 0)
        val chart = findViewById<HorizontalBarChart>(R.id.partDifficultyChart)
        val barData = chart.data
        // chart.data exists only after ShowInfoList has built the chart. Data set index 2 is the
        // fitness set, the third one added there.
        if(barData != null && barData.dataSetCount >= 2){
            val ds = barData.getDataSetByIndex(2)
            if(ds.entryCount > 0) {
                val unknown = info[2].toFloat()
                val known = info[1].toFloat()
                // Above 0.85 the second branch is steeper. For info = [200, 190, 0]: 190/190 ×
                // min(1, 2.375) = 1, then (1 − 0.85)/0.15 + 1 = 2, times 3 gives 6.
                val unknownProb = known / Math.max(1, info[1]+info[2]) * Math.min(1f, 2.5f * (known+unknown) / Math.max(1, info[0]))
                // maps the ratio onto the chart's 0..6 scale, 0.85 landing on the middle
                val fitness = when{
                    unknownProb <= 0.85f -> unknownProb / 0.85f
                    else -> (unknownProb - 0.85f) / 0.15f + 1
                } * 3
                // Capped at 6, the top of the value axes.
                ds.getEntryForIndex(0).setVals(floatArrayOf(Math.min(6f, fitness)))
                chart.invalidate()
            }
        }
        parentHighlightCountText.text = StringFormatPersian.format(info[2], ZApplication.isFarsi)
        // Integer arithmetic, so the percentage is truncated; max(1, …) avoids dividing by zero
        // when the total is 0.
        parentUnseenRatioText.text = StringFormatPersian.format((100 - (info[1]+info[2])*100/Math.max(1, info[0]))  .toString() + "%", ZApplication.isFarsi)
    }

    fun HandleParentPartUserData(){

    }

    /**
     * Rebuilds the whole info panel (thumbnail, texts, chart, stat buttons, extra info) on every
     * call, including each toggle.
     */
    private fun ShowInfoList(){
        currentListIsInfo = true
        childrenList.visibility = View.GONE
        infoList.visibility = View.VISIBLE
        toolbarRightBut.setImageResource(R.drawable.ic_list)
        val img = findViewById<ImageView>(R.id.partThumb)
        Glide.with(this)
            .load(part!!.thumbUrl.square)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(MultiTransformation<Bitmap?>(CenterCrop(), RoundedCorners((img.layoutParams.width * 0.1f).toInt()))))
            .thumbnail(Glide.with(this).load(R.drawable.placeholder).apply(RequestOptions().transform(MultiTransformation<Bitmap?>(CenterCrop(), RoundedCorners((img.layoutParams.width * 0.1f).toInt())))))
            .into(img)
        val txtTitle = findViewById<TextView>(R.id.partTitle)
        txtTitle.text = part!!.title.value
        val txtDesc = findViewById<TextView>(R.id.partDesc)
        txtDesc.text = part!!.desc.value
        val dificulty = part!!.dificulty
        val l = this.resources.getStringArray(R.array.difficulty_levels)
        // Maps the total difficulty to index 0..2 of difficulty_levels. For example, total 3 gives
        // 1.5 − 0.5 = 1, so index 1; total 5.2 gives 2.1, which rounds and clamps to 2; total 0.8
        // gives −0.1, which rounds to 0.
        val ind = Math.min(2, Math.max(0, Math.round(dificulty.total / 2 - 0.5).toInt()))
        val txtDif = findViewById<TextView>(R.id.partDifficulty)
        txtDif.text = l[ind]
        val chart = findViewById<HorizontalBarChart>(R.id.partDifficultyChart)
        chart.description = null
        val legend = chart.legend
        legend.isEnabled = false
        chart.setDrawValueAboveBar(false)
        chart.setDrawBarShadow(true)
        // The chart takes dp-like values, so pixel sizes are scaled by the text scale and then
        // divided by density.
        chart.setExtraOffsets(0f, 0f, 0f, 20 * GetTextScale() / ZApplication.density)

        chart.xAxis.setTextSize(this.resources.getDimension(R.dimen.text_size_s) * GetTextScale() / ZApplication.density)
        chart.xAxis.typeface = GetFont()
        chart.xAxis.setTextColor(GetThemeColor(android.R.attr.textColor))
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setDrawGridLines(false)
        // Twelve forced labels over 0..5.5 land every 0.5 (0, 0.5, …, 5.5). The formatter names
        // only the positions that hold bars and leaves the rest blank.
        chart.xAxis.setLabelCount(12, true)
        chart.xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // These x positions must match the BarEntry x values below: word 5, sentence 4,
                // pace 3, total 2, fitness 0.5.
                if (value == 5f) return getResources().getString(R.string.difficultyWord)
                else if (value == 4f) return getResources().getString(R.string.difficultySentence)
                else if (value == 3f) return getResources().getString(R.string.difficultyPace)
                else if (value == 2f) return getResources().getString(R.string.difficultyTotal)
                else if (value == 0.5f) return getResources().getString(R.string.difficultyFitness)
                return ""
            }
        }
        chart.xAxis.axisMinimum = 0f
        // A maximum of 5.5 leaves half a unit of room past the word bar at 5.
        chart.xAxis.axisMaximum = 5.5f
        chart.axisLeft.isEnabled = false
        // The left axis is hidden but given the same 0..6 range as the visible right axis, so both
        // value axes share one scale.
        chart.axisLeft.axisMinimum = 0f
        chart.axisLeft.axisMaximum = 6f
        chart.axisRight.isEnabled = true
        chart.axisRight.axisMinimum = 0f
        chart.axisRight.axisMaximum = 6f
        chart.axisRight.setTextSize(this.resources.getDimension(R.dimen.text_size_s) * GetTextScale() / ZApplication.density)
        chart.axisRight.typeface = GetFont()
        chart.axisRight.setTextColor(GetThemeColor(android.R.attr.textColor))
        chart.axisRight.setLabelCount(2)
        chart.axisRight.setDrawGridLines(false)
        chart.axisRight.setDrawAxisLine(false)
        chart.axisRight.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // Only 6, 3 and 0 get a label on the value axis; all other values are left blank.
                if (value == 6f) return getResources().getString(R.string.simple)
                else if (value == 3f) return getResources().getString(R.string.appropriate)
                else if (value == 0f) return getResources().getString(R.string.hard)
                return ""
            }
        }
        // The bars are split into three data sets so that the detail bars, the total and the
        // fitness bar can each take their own theme color.
        val yVals1 = arrayListOf(
            BarEntry(5f, dificulty.word),//word
            BarEntry(4f, dificulty.sentence),//sentence
            BarEntry(3f, dificulty.pace) //pace
        )
        val set1 = BarDataSet(yVals1, "")
        set1.setColor(GetThemeColor(R.attr.ColorGraph))
        set1.setBarShadowColor(GetThemeColor(R.attr.ColorBars))
        set1.setHighlightEnabled(false)
        val yVals2 = arrayListOf(
            BarEntry(2f, dificulty.total) //total
        )
        val set2 = BarDataSet(yVals2, "")
        set2.setColor(GetThemeColor(R.attr.ColorGraphTotal))
        set2.setBarShadowColor(GetThemeColor(R.attr.ColorBars))
        set2.setHighlightEnabled(false)
        // Same fitness formula as in HandleParentPartWordStat. If one is changed, the other must
        // match, because that method overwrites this bar when new stats arrive.
        val info = wordStatMap[part!!.id] ?: intArrayOf(0, 0, 0)
        val unknown = info[2].toFloat()
        val known = info[1].toFloat()
        val unknownProb = known / Math.max(1, info[1]+info[2]) * Math.min(1f, 2.5f * (known+unknown) / Math.max(1, info[0]))
        val fitness = when{
            unknownProb <= 0.85f -> unknownProb / 0.85f
            else -> (unknownProb - 0.85f) / 0.15f + 1
        } * 3
        val yVals3 = arrayListOf(
            BarEntry(0.5f, fitness)
        )
        val set3 = BarDataSet(yVals3, "")
        set3.setColor(GetThemeColor(R.attr.ColorUserKnowledge))
        set3.setBarShadowColor(GetThemeColor(R.attr.ColorBars))
        set3.setHighlightEnabled(false)
        // The order of the added sets matters: HandleParentPartWordStat finds the fitness set at
        // index 2.
        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set1)
        dataSets.add(set2)
        dataSets.add(set3)
        val data = BarData(dataSets)
        // Bars are 0.7 units wide, so bars at positions 1 apart leave a 0.3 gap between them.
        data.setBarWidth(0.7f)
        data.setDrawValues(false)
        chart.data = data
        chart.invalidate()

        // Buttons 0 to 3 are rating, word count, duration and translation, each paired with the
        // caption at the same index.
        for (i in 0..3) {
            val btn = findViewById<Button>(resources.getIdentifier("imgBut$i", "id", packageName))
            val txt = findViewById<TextView>(resources.getIdentifier("txtStat$i", "id", packageName))
            // Resets the padding before each case sets its own, because ScaleParams below scales
            // whatever padding the button has.
            btn.setPadding(0, 0, 0, 0)
            when (i) {
                0 -> {
                    btn.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rating_button))
                    btn.text = StringFormatPersian.format("5★", ZApplication.isFarsi)
                    // Shows a count of 0 until RateStatUpdater receives the result of
                    // RatingDialog.GetRating.
                    val ratingTxt = getResources().getString(R.string.rateCount, 0)
                    txt.setText(StringFormatPersian.format(ratingTxt, ZApplication.isFarsi))
                    btn.setOnClickListener {
                        RatingDialog.ShowRatingDialog(this, idSlugList)
                    }
                    RatingDialog.GetRating(idSlugList, RateStatUpdater(btn, txt, this))
                }
                1 -> {
                    btn.setBackgroundDrawable(
                            CustomDrawable.CircleProgressDrawable(
                                ContextCompat.getDrawable(this, R.drawable.word_button)!!,
                                GetThemeColor(R.attr.ColorWordCount),
                                ContextCompat.getColor(this, R.color.EELWhiteTrans)
                            )
                    )
                    // The bottom padding of 30 is in unscaled units; ScaleParams after the when
                    // block scales it with the rest.
                    btn.setPadding(0, 0, 0, 30)
                    btn.text = StringFormatPersian.format(part!!.numWords, ZApplication.isFarsi)
                    txt.setText(R.string.words)
                    HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_PART_WORD_COUNT, btn, btn)
                }
                2 -> {
                    btn.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.duration_button))
                    btn.setPadding(0, 0, 0, 0)
                    btn.text = PartData.EncodeTime(part!!.duration, ZApplication.isFarsi)
                    txt.setText(R.string.duration)
                    HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_PART_DURATION, btn, btn)
                }
                3 -> {
                    val drawable =
                            CustomDrawable.CircleProgressDrawable(
                                ContextCompat.getDrawable(this, R.drawable.translate)!!,
                                GetThemeColor(R.attr.ColorTranslate),
                                ContextCompat.getColor(this, R.color.EELWhiteTrans)
                            )
                    // The circle's progress is 0 when the part has translation and 100 when it
                    // does not.
                    if (part!!.translate) {
                        txt.setText(R.string.with_translate)
                        CustomDrawable.SetProgress(drawable, 0)
                    } else {
                        txt.setText(R.string.without_translate)
                        CustomDrawable.SetProgress(drawable, 100)
                    }
                    btn.setBackgroundDrawable(drawable)
                    HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_PART_TRANSLATE, btn, btn)
                }
            }
            ScaleParams(btn, S_PADDING)
        }
        // Only collections carry author and publisher data. The labels are wrapped in bold tags,
        // and the lines are joined with <br/> so they render as HTML.
        if (part is PartData.PartCollection) {
            val collectionPart = part as PartData.PartCollection
            val author = "<b>" + getResources().getString(R.string.author) + ": </b>" + collectionPart.author
            val publisher = "<b>" + getResources().getString(R.string.publisher) + ": </b>" + collectionPart.publisher
            val publisherDesc = "<b>" + getResources().getString(R.string.publisher_desc) + ": </b>" + collectionPart.publisherDesc.value
            val publisherLink = "<b>" + getResources().getString(R.string.publisher_link) + ": </b>" + collectionPart.publisherLink
            var html = author
            html += "<br/>" + publisher
            html += "<br/>" + publisherLink
            html += "<br/>" + publisherDesc
            // The two-argument fromHtml exists from API 24 (N); older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<TextView>(R.id.extraInfo).text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                findViewById<TextView>(R.id.extraInfo).text = Html.fromHtml(html)
            }
        }
    }

    /**
     * View-taking overload for click handlers; it forwards to the private version that does the
     * unlock check.
     */
    fun ShowChildrenList(v: View) {
        ShowChildrenList()
    }

    fun ToggleList() {
        if(currentListIsInfo){
            ShowChildrenList()
        }else{
            ShowInfoList()
        }
    }

    /**
     * Used both by the toolbar, for this part, and by each list row, for a child. The menu
     * listener receives the part it was opened for.
     */
    fun ShowMore(v: View, p:PartData.PartCommon){
        PopupMenu(this, v).apply {
            setOnMenuItemClickListener(ShowMoreMenuListener(this@PartActivity, p))
            menuInflater.inflate(R.menu.popup_part, menu)
            show()
        }
    }

    private fun ShowChildrenList(){
        // A locked part opens the purchase dialog and leaves currentListIsInfo and the visible
        // panel unchanged.
        val unlocked = part!!.license.isEmpty() || PurchaseManager.HasProduct(part!!.license, true)
        if(unlocked) {
            if (part is PartData.PartCollection)
                DatabaseManager.AddCollectionToDb(part!!, false)
            currentListIsInfo = false
            infoList.visibility = View.GONE
            childrenList.visibility = View.VISIBLE
            toolbarRightBut.setImageResource(R.drawable.ic_info)
            childrenList.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
            // A new adapter is built on each call, so it reloads the saved sort type and sorts
            // again on its first bind.
            childrenListAdapter = PartChildrenListAdapter(this@PartActivity)
            childrenList.adapter = childrenListAdapter
        }else{
            PurchaseManager.ShowPurchaseRequiredDialog(this, part!!.license, R.string.purchase_required_license)
        }
    }

    /**
     * Moves the part's resources to the given storage. The work runs on a separate thread,
     * and progress is posted back through the handler, so the dialog is updated on the main
     * thread.
     */
    fun MoveResources(part: PartData.PartCommon, storage: Int) {
        // The thread is created before the dialog so that the cancel callback can be given it. The
        // task reports back through the weak handler, so updates reach the dialog on the main
        // thread.
        val handler = WeakReferenceHandler(moveResourceHandler)
        val th = Thread(MoveResourcesTask(part, MessageSender, handler, storage))
        progressDialog?.dismiss()
        // Any previous dialog is dismissed first. Because the dialog cannot be cancelled and does
        // not auto-dismiss, only the handler or the cancel callback closes it.
        progressDialog = MaterialDialog.Builder(this).title(R.string.move_resource).content("")
            .cancelable(false)
            .progress(false, 1)
            .negativeText(R.string.cancel)
            .autoDismiss(false)
            .onNegative(MoveResourcesCancelCallback(th)).show()
        progressDialog?.setProgress(0)
        th.start()
    }

    /**
     * A what of 0 is progress: arg1 is the current step, arg2 the total and obj the text to show.
     * Any other what is an error whose obj is a string resource id shown in a new dialog.
     */
    val moveResourceHandler:(Message?) -> Unit = { message: Message? ->
        if (message != null) {
            if(message.what == 0) {
                progressDialog?.maxProgress = message.arg2
                progressDialog?.setProgress(message.arg1)
                progressDialog?.setContent(message.obj as String)
                // The dialog closes when the current step equals the total, which includes a 0 of
                // 0 report.
                if (message.arg1 == message.arg2) {
                    progressDialog?.dismiss()
                    progressDialog = null
                }
            } else {
                progressDialog?.dismiss()
                progressDialog = null
                MaterialDialog.Builder(this).title(R.string.error).neutralText(R.string.ok).content(message.obj as Int).show()
            }
        }
    }

    /**
     * Row 0 is a header with the sort spinner. Rows 1..n show children in the order held by
     * sortOrder, and refreshes come through RateLimitedNotifyDataSetChanged.
     */
    class PartChildrenListAdapter(private val act: PartActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        var VIEW_TYPE_HEADER = 0
            private set
        val VIEW_TYPE_ITEM = 1

        /**
         * Read from preferences when the adapter is built and written back when the spinner
         * changes, so the choice persists across screens.
         */
        private var sortType = SettingsManager.appPreferences.getInt("pref_parts_sort_type", 0)
        /**
         * -1 never equals a sort type, so the first bind always runs Sort.
         */
        private var previousSortType = -1
        /**
         * sortOrder[row − 1] is the index of the child shown at that row.
         */
        private val sortOrder = ArrayList<Int>()

        /**
         * notify records that a refresh was asked for; notifyInProgress is true while the 500 ms
         * refresh chain is running.
         */
        private var notify = false
        private var notifyInProgress = false
        /**
         * Created on the main thread when the adapter is built, so the delayed refreshes run there
         * too.
         */
        private val handle = Handler()

        class ItemHolder(root: View) : RecyclerView.ViewHolder(root){
            var root: View = root
            var thumb: ImageView = this.root.findViewById(R.id.thumbnail)
            var title: TextView = this.root.findViewById(R.id.title)
            var more: ImageButton = this.root.findViewById(R.id.more)

            var statBar: View = this.root.findViewById(R.id.statBar)

            var listenTimeRoot: View = this.root.findViewById(R.id.listenTime)
            var listenTimeIcon: ImageView = listenTimeRoot.findViewById(R.id.statIcon)
            var listenTimeText: TextView = listenTimeRoot.findViewById(R.id.statText)

            var highlightCountRoot: View = this.root.findViewById(R.id.highlightCount)
            var highlightCountIcon: ImageView = highlightCountRoot.findViewById(R.id.statIcon)
            var highlightCountText: TextView = highlightCountRoot.findViewById(R.id.statText)

            var unseenRatioRoot: View = this.root.findViewById(R.id.unseenRatio)
            var unseenRatioIcon: ImageView = unseenRatioRoot.findViewById(R.id.statIcon)
            var unseenRatioText: TextView = unseenRatioRoot.findViewById(R.id.statText)

            var divider: View = this.root.findViewById(R.id.divider)
        }

        class HeaderHolder(act: PartActivity, root: View) : RecyclerView.ViewHolder(root){
            var root: View = root
            var title: TextView
            var spinner: NiceSpinner
            var divider:View
            init {
                spinner = this.root.findViewById(R.id.sortSpinner)
                title  = this.root.findViewById(R.id.sortTitle)
                divider  = this.root.findViewById(R.id.divider)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when(viewType){
                VIEW_TYPE_HEADER -> {
                    val holder = HeaderHolder(act, act.layoutInflater.inflate(R.layout.part_header, parent, false))
                    act.ScaleParams(holder.title, act.S_TEXT_SIZE or act.S_PADDING)
                    act.ScaleParams(holder.spinner, act.S_TEXT_SIZE or act.S_MARGIN)
                    act.ScaleParams(holder.divider, act.S_HEIGHT or act.S_MARGIN)
                    val sortTypes = act.resources.getStringArray(R.array.sortTypes)
                    var list: MutableList<String> = sortTypes.toMutableList()
                    holder.spinner.attachDataSource(list, holder.spinner.textSize, holder.spinner.typeface)
                    // Restores the saved choice. Selecting an item saves it and calls
                    // notifyDataSetChanged, and the next bind sees the changed sortType and sorts
                    // again.
                    holder.spinner.setSelectedIndex(sortType)
                    holder.spinner.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener {
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            sortType = position
                            SettingsManager.appPreferences.edit().putInt("pref_parts_sort_type", sortType).commit()
                            notifyDataSetChanged()
                        }
                    })
                    return holder
                }
                else -> {
                    val holder = ItemHolder(act.layoutInflater.inflate(R.layout.part_item, parent, false))
                    holder.listenTimeIcon.setImageResource(R.drawable.headphone)
                    holder.listenTimeText.setTextColor(act.GetThemeColor(R.attr.ColorListenTime))
                    holder.highlightCountIcon.setImageResource(R.drawable.highlight)
                    holder.highlightCountText.setTextColor(act.GetThemeColor(R.attr.ColorUnknownCount))
                    holder.unseenRatioIcon.setImageResource(R.drawable.unseen)
                    holder.unseenRatioText.setTextColor(act.GetThemeColor(R.attr.ColorUnseenRatio))
                    act.ScaleParams(holder.root, act.S_PADDING)
                    act.ScaleParams(holder.title, act.S_TEXT_SIZE or act.S_PADDING)
                    act.ScaleParams(holder.thumb, act.S_SIZE)
                    act.ScaleParams(holder.more, act.S_SIZE or act.S_PADDING)
                    act.ScaleParams(holder.statBar, act.S_HEIGHT or act.S_MARGIN)
                    act.ScaleParams(holder.listenTimeText, act.S_TEXT_SIZE or act.S_PADDING)
                    act.ScaleParams(holder.highlightCountText, act.S_TEXT_SIZE or act.S_PADDING)
                    act.ScaleParams(holder.unseenRatioText, act.S_TEXT_SIZE or act.S_PADDING)
                    act.ScaleParams(holder.divider, act.S_HEIGHT or act.S_MARGIN)
                    // The stat bar height is already scaled at the line above, so the widths need
                    // no extra factor: 1:1 for listen time, 8:11 for highlights and 2:1 for
                    // unseen.
                    holder.listenTimeIcon.layoutParams.width = holder.statBar.layoutParams.height
                    holder.highlightCountIcon.layoutParams.width = holder.statBar.layoutParams.height*8/11
                    holder.unseenRatioIcon.layoutParams.width = holder.statBar.layoutParams.height*2
                    return holder
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
            // Sorting is done lazily at bind time and only when the sort type has changed since
            // the last sort.
            if(previousSortType != sortType) {
                previousSortType = sortType
                Sort()
            }
            when (holder) {
                is ItemHolder ->{
                    // Subtracts one for the header row to get the index into sortOrder.
                    val ind = sortOrder[pos - 1]
                    val part = act.part!!.children!![ind] as PartData.PartCommon
                    // ind is the child's index in data order, so the help is tied to the first
                    // child wherever it appears after sorting.
                    if(ind == 0){
                        HelpActivity.ShowHelp(act, HelpActivity.HELP_STAGE_OPEN_PART, holder.root, 200, 0.8F)
                        val views = arrayOf(holder.highlightCountRoot, holder.listenTimeRoot, holder.unseenRatioRoot)
                        if(HelpActivity.IsBeforeStage(HelpActivity.HELP_STAGE_KNOWN_PROGRESS) && part is PartData.PartLesson){
                            HelpActivity.ShowHelp(act,
                                intArrayOf(HelpActivity.HELP_STAGE_LISTEN_PROGRESS, HelpActivity.HELP_STAGE_HIGHLIGHT_PROGRESS, HelpActivity.HELP_STAGE_KNOWN_PROGRESS),
                                arrayOf(holder.listenTimeRoot, holder.highlightCountRoot, holder.unseenRatioRoot),
                                200)
                        }
                    }
                    HelpActivity.ShowItemHelp(act, HelpActivity.HELP_STAGE_KNOWN_PROGRESS, holder.unseenRatioRoot, holder.unseenRatioRoot)
                    HelpActivity.ShowItemHelp(act, HelpActivity.HELP_STAGE_LISTEN_PROGRESS, holder.listenTimeRoot, holder.listenTimeRoot)
                    HelpActivity.ShowItemHelp(act, HelpActivity.HELP_STAGE_HIGHLIGHT_PROGRESS, holder.highlightCountRoot, holder.highlightCountRoot)
                    val multi = MultiTransformation<Bitmap?>(CenterCrop(), RoundedCorners((holder.thumb.layoutParams.width * 0.1f).toInt()))
                    holder.title.text = part.title.value
                    val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(multi)
                    Glide.with(act)
                        .load(part.thumbUrl.square)
                        .apply(options)
                        .thumbnail(Glide.with(act).load(R.drawable.placeholder).apply(RequestOptions().transform(multi)))
                        .into(holder.thumb)
                    holder.itemView.setOnClickListener {
                        onItemClick(ind)
                    }
                    // A child with no stats yet shows 0 highlights and 100% unseen until its
                    // result arrives.
                    val info = act.wordStatMap[part.id] ?: intArrayOf(0, 0, 0)
                    if(part is PartData.PartLesson) {
                        holder.listenTimeText.visibility = View.VISIBLE
                        holder.listenTimeIcon.visibility = View.VISIBLE
                    }else{
                        holder.listenTimeText.visibility = View.GONE
                        holder.listenTimeIcon.visibility = View.GONE
                    }
                    // Formats with an English locale so the digits and decimal point are fixed
                    // before StringFormatPersian converts them.
                    holder.listenTimeText.text = StringFormatPersian.format(String.format(Locale.ENGLISH, "%.1f", part.listenTime), ZApplication.isFarsi)
                    holder.highlightCountText.text = StringFormatPersian.format(info[2], ZApplication.isFarsi)
                    holder.unseenRatioText.text = StringFormatPersian.format((100 - (info[1]+info[2])*100/Math.max(1, info[0])).toString() + "%", ZApplication.isFarsi)
                    holder.more.setOnClickListener { act.ShowMore(it, part) }
                }
            }
        }

        /**
         * Rebuilds sortOrder from the children's current data. It also runs on each rate-limited
         * refresh, so new lastVisit values reorder the list.
         */
        private fun Sort(){
            ELog.Log("********** sort *************")
            sortOrder.clear()
            // itemCount is children + 1 for the header, so n is the index of the last child, or -1
            // without children.
            val n = itemCount - 2
            // Examples: with no children n is −1 and the ranges are empty; with three children n
            // is 2 and the order covers indices 0..2.
            val l = when(sortType){
                // Sort type 1 orders children by lastVisit, most recent first, with ties kept in
                // child-index order. Any other value keeps the original order.
                1 -> (0..n).map { Pair(it, (act.part!!.children!![it] as PartData.PartCommon).lastVisit) }.sortedWith(compareBy(SortBySecondDescending, SortByFirst)).map { it.first }
                else -> (0..n).toMutableList()
            }
            sortOrder.addAll(l)
        }

        /**
         * A lesson opens the player and any other part opens a nested PartActivity. Both get the
         * same collection id and the path with this index appended: partInd [2] and ind 3 give [2,
         * 3], and a null partInd gives [3].
         */
        private fun onItemClick(ind: Int){
            val children = act.part!!.children!!
            if(children[ind] is PartData.PartLesson){
                val intent = Intent(act, PlayerActivity::class.java)
                intent.putExtra("collectionId", act.collectionId)
                val partInd = act.partInd?.plus(ind) ?: intArrayOf(ind)
                intent.putExtra("partInd", partInd)
                act.startActivity(intent)
            }else{
                val intent = Intent(act, PartActivity::class.java)
                intent.putExtra("collectionId", act.collectionId)
                val partInd = act.partInd?.plus(ind) ?: intArrayOf(ind)
                intent.putExtra("partInd", partInd)
                act.startActivity(intent)
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Only position 0 is the header; every other position is a child row.
            return if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
        }

        override fun getItemCount(): Int {
            // Returns 0 while part or its children are null, and 1 (the header alone) when the
            // list of children is empty.
            return act.part?.children?.let{
                it.size + 1
            } ?: 0
        }

        /**
         * Refreshes and re-sorts if a request is pending, then checks again 500 ms later. When no
         * new request arrives in that window, the chain ends. Three requests within 100 ms give
         * one refresh at once and one more 500 ms later.
         */
        private fun DelayedNotifyDataSetChanged(sort: Boolean = false){
            if(notify){
                notifyDataSetChanged()
                notify = false
                Sort()
                handle.postDelayed({DelayedNotifyDataSetChanged()}, 500)
            }else{
                notifyInProgress = false
            }
        }

        /**
         * Marks a refresh as wanted and starts the chain only if it is not already running, so a
         * burst of handler results gives at most one refresh every 500 ms.
         */
        fun RateLimitedNotifyDataSetChanged(sort: Boolean = false){
            notify = true
            if(!notifyInProgress) {
                notifyInProgress = true
                DelayedNotifyDataSetChanged(sort)
            }
        }
    }
}
