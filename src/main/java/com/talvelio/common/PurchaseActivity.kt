/*
 * Shows the plans returned by PurchaseManager as cards in a horizontal pager and lets the user
 * pick a price variant and start a purchase. On every resume, Initialize shows a spinner and
 * requests the data. HandleServerResponse parses the JSON array into Plan and Variant objects, and
 * UpdateUIs sizes the pager from the screen width and hands the list to ScreenSlidePagerAdapter.
 * Each card's button calls Purch, which opens a dialog of variant rows; the chosen row is tracked
 * through the shared Variant.default flags. screenWidth is written by UpdateUIs and read by Purch,
 * and onDestroy asks PurchaseManager to check inventory.
 */
package com.talvelio.common

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.exception.ELog
import com.exception.EelException
import com.manage.PurchaseManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import org.json.JSONArray
import org.json.JSONException

/**
 * The lateinit view fields below are bound once in onCreate, so Initialize, UpdateUIs and Purch
 * must not run before it.
 */
class PurchaseActivity : ZActivity(ToolbarStat.SHOW_TOOLBAR_TAB_ONLY) {

    private lateinit var loading             : ProgressBar
    private lateinit var error               : TextView
    private lateinit var retry               : ImageButton
    private lateinit var contactUs           : Button
    private lateinit var baseLayout          : RelativeLayout
    private lateinit var pager               : ViewPager
    /**
     * Refreshed through notifyDataSetChanged from onActivityResult and from the purchase callback
     * in Purch.
     */
    lateinit var pagerAdapter : ScreenSlidePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_activity)

        loading          = findViewById(R.id.loading)
        error            = findViewById(R.id.error)
        retry            = findViewById(R.id.retry)
        contactUs        = findViewById(R.id.contactUs)
        baseLayout       = findViewById(R.id.baseLayout)
        pager            = findViewById(R.id.pager)

        // The adapter starts with an empty plan list, so the pager shows no pages until UpdateUIs
        // supplies data.
        pagerAdapter = ScreenSlidePagerAdapter(this)
        pager.adapter = pagerAdapter

        // The S_ flags are combined with bitwise or, so each call covers only the aspects listed
        // for that view.
        ScaleParams(error, S_PADDING or S_TEXT_SIZE)
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, the plans are fetched again whenever the activity
        // returns to the foreground, for example after ContactUs or an external purchase screen.
        Initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        PurchaseManager.CheckInventory()
    }

    fun Initialize() {

        // Reset to the loading state, so a retry from the error state starts with only the spinner
        // visible.
        loading.visibility            = View.VISIBLE
        error.visibility              = View.GONE
        retry.visibility              = View.GONE
        contactUs.visibility          = View.GONE
        baseLayout.visibility         = View.GONE

        PurchaseManager.GetPurchases{
            success, response ->

            loading.visibility = View.GONE

            if (success) {
                try {
                    // Any exception from parsing or from building the UI lands in the catch below.
                    // This includes a JSONException, a NumberFormatException from remaining_time,
                    // or an index error from an empty variation array.
                    val plans = HandleServerResponse(String(response))
                    UpdateUIs(plans)
                }
                catch (e:Exception) {
                    ELog.Log("*** parsing purchase dara error ***")
                    ELog.Log(String(response))
                    ELog.Log(EelException.GetErrorInfo(e))

                    // A parse failure offers contactUs, while a failed request (else branch)
                    // offers retry; both show the same message.
                    contactUs.visibility = View.VISIBLE
                    error.visibility     = View.VISIBLE
                    error.text           = resources.getString(R.string.serverBadResponse)
                }
            }
            else {
                retry.visibility = View.VISIBLE
                error.visibility = View.VISIBLE
                error.text       = resources.getString(R.string.serverBadResponse)
            }

        }
    }

    /**
     * The signature fits an XML onClick handler; the view argument is ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun Retry(v:View) {
        Initialize()
    }

    @Suppress("UNUSED_PARAMETER")
    fun ContactUs(v:View) {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    /**
     * Filled only by HandleServerResponse. remaining holds years, months and days in that order,
     * as read by instantiateItem, and defaults to three zeros.
     */
    class Plan {
        lateinit var title     : String
        lateinit var sku       : String
        var active             : Boolean = false
        lateinit var variation : Array<Variant>
        lateinit var excerpt   : Array<String>
        var remaining          : Array<Int> = arrayOf(0, 0, 0)
        var image              : String?    = null
    }

    /**
     * default comes from the server and afterwards also serves as the dialog's current selection.
     * finalPrice is -1 when the server sends none.
     */
    class Variant {
        var id        : Int = 0
        lateinit var purch_sku  : String
        var price     : Int = 0
        var finalPrice: Int = 0
        lateinit var period     : String
        var interval  : Int = 0
        var default   : Boolean = false
    }

    /**
     * The JSON library throws JSONException for any missing required key or wrong type, which
     * aborts the whole list.
     */
    @Throws(JSONException::class)
    private fun HandleServerResponse(theResponse:String): ArrayList<Plan> {
        val plans = ArrayList<Plan>()
        val jArray = JSONArray(theResponse)
        for (i in 0 until jArray.length()) {
            val plan = jArray.getJSONObject(i)
            val thePlan = Plan()
            thePlan.title   = plan.getString("title")

            // Created filled with empty strings, then overwritten element by element from the
            // excerpt array.
            thePlan.excerpt = Array(plan.getJSONArray("excerpt").length(), {""})
            for (b in 0 until thePlan.excerpt.size) {
                thePlan.excerpt[b] = plan.getJSONArray("excerpt").getString(b)
            }

            thePlan.image   = plan.getString("image")
            thePlan.sku     = plan.getString("sku")

            thePlan.variation = Array(plan.getJSONArray("variation").length(), {Variant()})
            var selected = false
            for (b in 0 until thePlan.variation.size) {
                val variant = plan.getJSONArray("variation").getJSONObject(b)
                val the = Variant()
                the.id      = variant.getInt("id")
                the.purch_sku  = variant.getString("purch_sku")
                the.price   = variant.getInt("price")
                // Purch shows a discount only when finalPrice > 0, so both -1 (absent) and 0 mean
                // no discount.
                the.finalPrice = if (variant.has("final_price")) variant.getInt("final_price") else -1
                the.period  = variant.getString("period")
                the.interval= variant.getInt("interval")
                the.default = if (variant.has("default")) variant.getBoolean("default") else false
                // selected only records that at least one variant is default; several defaults are
                // all kept as sent.
                if (!selected && the.default) selected = true
                thePlan.variation[b] = the
            }

            // fall back to the first variant when the server marks none as default
            if (!selected) {
                // With an empty variation array this index throws, which sends Initialize to its
                // error branch.
                thePlan.variation[0].default = true
            }

            thePlan.active = if (plan.has("active")) plan.getBoolean("active") else false
            if (plan.has("remaining_time")) {
                val remaining = plan.getString("remaining_time")
                // The text is split on dashes, e.g. "1-2-15" gives [1, 2, 15] for 1 year, 2 months
                // and 15 days. A non-numeric part throws, and fewer parts give a shorter array.
                thePlan.remaining = remaining.split("-").map {str -> str.toInt()}.toTypedArray()
            }

            plans.add(thePlan)
        }

        return plans
    }

    companion object {
        /**
         * Both ratios apply to screen width, e.g. on a 1080 px wide screen the pager padding and
         * page margin are each 54 px.
         */
        private const val pageMarginRatio = .05f
        private const val pagerPaddingRatio = .05f
        /**
         * Set in UpdateUIs and read by Purch for the dialog width, e.g. 1080 gives 1080 * 9 / 10 =
         * 972.
         */
        internal var screenWidth = 0
    }

    private fun UpdateUIs(theData:ArrayList<Plan>) {
        loading.visibility        = View.GONE
        error.visibility          = View.GONE
        retry.visibility          = View.GONE
        contactUs.visibility      = View.GONE
        baseLayout.visibility     = View.VISIBLE


        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x

        // Keeps every page alive. With one plan or none the value is 0 or -1, which ViewPager
        // raises to its default of 1.
        pager.offscreenPageLimit = theData.size - 1
        val padding = (screenWidth * pagerPaddingRatio).toInt()
        pager.setPadding(padding, padding, padding, padding)
        // Turning off clipping lets the neighbouring pages draw inside the padding, so their edges
        // show beside the current card.
        pager.clipToPadding = false
        // The margin is only needed when several pages share the screen, matching getPageWidth's
        // 0.8 width.
        if (theData.size > 1) pager.pageMargin = (screenWidth * pageMarginRatio).toInt()

        pagerAdapter.SetData(theData)
        // Since getItemPosition returns POSITION_NONE, this rebuilds all pages from the new list.
        pagerAdapter.notifyDataSetChanged()

        // Every plan whose sku equals the "plan" extra sets currentItem, so the last match wins.
        // Because this reruns on each resume, the pager jumps back to that plan every time.
        if (intent.hasExtra("plan")) {
            val selectedPlan = theData
                    .indices
                    .filter { intent.getStringExtra("plan") == theData[it].sku }
            selectedPlan.forEach { pager.currentItem = it }
        }
    }

    private fun Purch(plan:Plan, lastMembership:Boolean) {
        // The init block runs after the dialog is built and sets its window width to nine tenths
        // of screenWidth, which UpdateUIs has already set.
        val dialog = object : MaterialDialog(Builder(this)
                .customView(R.layout.purchase_dialog, false)) {
            init {
                val attrs = WindowManager.LayoutParams()
                attrs.copyFrom(this.window!!.attributes)
                attrs.width = screenWidth * 9 / 10
                this.window!!.attributes = attrs
            }
        }

        val root = dialog.findViewById(R.id.root) as LinearLayout
        val title = root.findViewById<TextView>(R.id.title)
        val changeInformation = root.findViewById<TextView>(R.id.change_information)
        val variants = root.findViewById<LinearLayout>(R.id.variation)
        val purch = root.findViewById<Button>(R.id.plan_purch)
        val support = root.findViewById<View>(R.id.support)

        title.text = plan.title
        // Shown when another plan is active, as computed by instantiateItem.
        if (lastMembership) changeInformation.visibility = View.VISIBLE

        // Filled in the same order as plan.variation, so radios[v] is the button for variant v.
        val radios = ArrayList<ImageButton>()
        for (vr in plan.variation) {
            val variant = layoutInflater.inflate(R.layout.purchase_dialog_item, variants, false)!!
            val radioSelect = variant.findViewById<ImageButton>(R.id.radioSelect)
            val duration = variant.findViewById<TextView>(R.id.duration)
            val price = variant.findViewById<TextView>(R.id.price)

            val priceSpan = SpannableStringBuilder()
            priceSpan.append("${StringFormatPersian.format(vr.price, ZApplication.isFarsi)} ${resources.getString(R.string.thousand_toman)}")
            // With a final price, the original price line is struck through and a second line adds
            // the final price. The label after it, from startDis to the end, is drawn red at 0.8
            // size; the final price itself gets no colour.
            if (vr.finalPrice > 0) {
                priceSpan.setSpan(StrikethroughSpan(), 0, priceSpan.length, 0)
                priceSpan.append("\n${StringFormatPersian.format(vr.finalPrice, ZApplication.isFarsi)} ${resources.getString(R.string.thousand_toman)}")
                val startDis = priceSpan.length
                priceSpan.append(" ${resources.getString(R.string.discount_sale)}")
                priceSpan.setSpan(ForegroundColorSpan(Color.RED), startDis, priceSpan.length, 0)
                priceSpan.setSpan(RelativeSizeSpan(0.8f), startDis, priceSpan.length, 0)
            }
            price.text = priceSpan

            val membership = resources.getString(R.string.membership)
            // The period value is used as a string resource name, so every period the server sends
            // must match one.
            val thePeriod = resources.getString(resources.getIdentifier(vr.period, "string", packageName))
            val theInterval = StringFormatPersian.format(vr.interval, ZApplication.isFarsi)
            duration.text = "$membership $theInterval $thePeriod"
            radios.add(radioSelect)

            if (vr.default) radioSelect.setImageResource(R.drawable.radio_selected)
            // Clears every variant flagged default along with its radio, then marks this one.
            // Because it changes the shared Plan objects, the choice is still there if the dialog
            // is reopened before the next reload.
            radioSelect.setOnClickListener {
                for (v in plan.variation.indices) {
                    if (plan.variation[v].default) {
                        radios[v].setImageResource(R.drawable.radio_unselected)
                        plan.variation[v].default = false
                    }
                }
                (it as ImageButton).setImageResource(R.drawable.radio_selected)
                vr.default = true
            }

            ScaleParams(variant, S_MARGIN)
            ScaleParams(radioSelect, S_SIZE or S_MARGIN)
            ScaleParams(duration, S_TEXT_SIZE)
            ScaleParams(price, S_TEXT_SIZE)
            variants.addView(variant)
        }

        purch.background = CustomDrawable.RoundRectangle(GetThemeColor(R.attr.ColorTertiary), 40 * ZApplication.psm)
        purch.setOnClickListener {
            // return@loop ends only the lambda for that element, so iteration goes on and the last
            // default variant is chosen. For example, defaults at 1 and 2 give choice 2, and none
            // gives 0.
            var choice = 0
            plan.variation.forEachIndexed loop@ {
                index, variant ->
                    if (variant.default) {
                        choice = index
                        return@loop
                    }
            }
            val variant = plan.variation[choice]

            // The first branch passes plan.sku and dismisses afterwards. The second passes the
            // variant's purch_sku, dismisses first and gives a callback that rebuilds the pages.
            if ("main" == ZApplication.MARKET_MAIN) {
                PurchaseManager.Purch(this, variant.id, plan.sku)
                dialog.dismiss()
            }
            else {
                val callBack :() -> Unit = {
                    pagerAdapter.notifyDataSetChanged()
                }

                dialog.dismiss()
                PurchaseManager.Purch(this, variant.id, variant.purch_sku, callBack)
            }
        }

        support.isClickable = true
        support.setOnClickListener {
            val supportScheme = "en"
            val supportIntent = Intent(this,  SupportActivity::class.java)
            // supportScheme is filled in as the format argument of the sale_support_link string.
            supportIntent.putExtra("webSupport", resources.getString(R.string.sale_support_link, supportScheme))
            startActivity(supportIntent)
        }


        // Scaling is applied after all rows are added, so each inflated view already exists when
        // show is called.
        ScaleParams(root, S_PADDING)
        ScaleParams(variants, S_MARGIN)
        ScaleParams(title, S_TEXT_SIZE)
        ScaleParams(changeInformation, S_TEXT_SIZE)
        ScaleParams(purch, S_TEXT_SIZE or S_HEIGHT)
        ScaleParams(support, S_MARGIN)
        val info = root.findViewById<View>(R.id.info)
        ScaleParams(info, S_SIZE or S_MARGIN)
        val saleSup = root.findViewById<View>(R.id.sale_support)
        ScaleParams(saleSup, S_TEXT_SIZE or S_PADDING)
        val enamad = root.findViewById<View>(R.id.enamad)
        ScaleParams(enamad, S_SIZE)
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A true result means PurchaseManager consumed the result, so the pages are rebuilt to
        // reflect it; anything else goes to the superclass.
        if (!PurchaseManager.HandleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
        else {
            pagerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Holds the activity to reach Purch, ScaleParams and GetThemeColor from the pages.
     */
    class ScreenSlidePagerAdapter (private val act : PurchaseActivity): PagerAdapter() {

        private var plans :ArrayList<Plan> = ArrayList()
        /**
         * Replaces the list reference without copying; the caller must call notifyDataSetChanged
         * afterwards.
         */
        fun SetData(theData:ArrayList<Plan>) {
            plans = theData
        }

        override fun getCount(): Int {
            return plans.size
        }

        /**
         * Each page is inflated and filled from scratch, with no view reuse, which POSITION_NONE
         * relies on.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(act)
            val layout = inflater.inflate(R.layout.purchase_page, collection, false) as CardView

            val pSize = 10 * ZApplication.psm
            layout.background = CustomDrawable.RoundRectangle(act.GetThemeColor(R.attr.ColorBars), pSize)

            val title = layout.findViewById<TextView>(R.id.plan_title)
            val image = layout.findViewById<ImageView>(R.id.plan_image)
            val excerpt= layout.findViewById<LinearLayout>(R.id.plan_desc)
            val remaining = layout.findViewById<TextView>(R.id.plan_remaining)
            val purch = layout.findViewById<Button>(R.id.plan_purch)

            title.text = plans[position].title
            // The touch listener returns true only for ACTION_MOVE, consuming move events on the
            // image and passing all others on.
            image.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
            image.isVerticalScrollBarEnabled = false
            // isEmpty is true for both null and "", and either hides the image.
            if (TextUtils.isEmpty(plans[position].image)) {
                image.visibility = View.GONE
            }
            else {
                image.visibility = View.VISIBLE
                val options = RequestOptions()
                        .centerInside()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder_error)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                // Results are cached on disk for both source and transformed images.
                Glide.with(act).load(plans[position].image).apply(options).into(image)
            }

            // Each excerpt line becomes its own TextView with fixed pixel padding and margins,
            // which ScaleParams then adjusts.
            for (excerpt_item in plans[position].excerpt) {
                val theExcerpt = TextView(act)
                theExcerpt.gravity = Gravity.CENTER
                theExcerpt.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m))
                theExcerpt.setPadding(10, 10, 10, 10)
                theExcerpt.setTextColor(ContextCompat.getColor(act, R.color.EELWhite))

                theExcerpt.background = CustomDrawable.RoundRectangle(Color.parseColor("#27a2df"), pSize)
                theExcerpt.text = excerpt_item
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(20, 10, 20, 10)
                theExcerpt.layoutParams = params
                excerpt.addView(theExcerpt)

                act.ScaleParams(theExcerpt, act.S_TEXT_SIZE or act.S_PADDING or act.S_MARGIN)
            }

            if (plans[position].active) {
                remaining.visibility = View.VISIBLE
                val remainingBuilder = StringBuilder(act.resources.getString(R.string.plan_remaining_time))
                remainingBuilder.append(" ")
                var replace = 0
                plans[position].remaining.indices.forEach {
                    // Since && binds tighter than ||, a part is shown when it is positive, or when
                    // it is the day entry and nothing was shown yet. For example, [1,0,5] gives "1
                    // year, 5 day" and [0,0,0] gives "0 day"; replace counts shown parts so only
                    // later ones get a comma.
                    if (it == 2 && replace == 0 || plans[position].remaining[it] > 0) {
                        if (replace != 0) {
                            remainingBuilder.append(", ")
                        }
                        replace++

                        remainingBuilder.append(plans[position].remaining[it])
                        remainingBuilder.append(" ")
                        when (it) {
                            0 -> remainingBuilder.append(act.resources.getString(R.string.year))
                            1 -> remainingBuilder.append(act.resources.getString(R.string.month))
                            2 -> remainingBuilder.append(act.resources.getString(R.string.day))
                        }

                    }
                }

                // The whole assembled text, label and numbers, goes through
                // StringFormatPersian.format.
                remaining.text = StringFormatPersian
                        .format(remainingBuilder.toString(), ZApplication.isFarsi)
            }

            // True when any plan with a different sku is active; plans sharing this page's sku are
            // skipped.
            var lastMembership = false
            for (p in plans.filter { it.sku != plans[position].sku }) {
                lastMembership = lastMembership || p.active
            }

            // An active plan gets the extend label in the accent colour. Otherwise the label is
            // change when another plan is active, or select when none is.
            var buttonColor = Color.parseColor("#719f00")
            if (plans[position].active) {
                purch.setText(R.string.plan_extend)
                buttonColor = act.GetThemeColor(R.attr.colorAccent)
            }
            else {
                purch.setText(
                        if (lastMembership) R.string.plan_change
                        else R.string.plan_select
                )
            }

            CustomDrawable.SetButtonDrawable(act, purch, buttonColor, buttonColor)


            purch.setOnClickListener {
                // Reads plans at click time, so the click acts on the list current when the page
                // was built.
                act.Purch(plans[position], lastMembership)
            }

            val main = layout.findViewById<View>(R.id.main)
            act.ScaleParams(main, act.S_MARGIN)
            act.ScaleParams(title, act.S_PADDING or act.S_TEXT_SIZE)
            act.ScaleParams(image, act.S_PADDING or act.S_MARGIN)
            act.ScaleParams(remaining, act.S_PADDING or act.S_TEXT_SIZE)
            act.ScaleParams(purch, act.S_TEXT_SIZE)


            layout.invalidate()
            collection.addView(layout)
            return layout
        }

        /**
         * Removes the page view that instantiateItem added and returned.
         */
        override fun destroyItem(container: View, i: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages,
         * which is how purchase results and reloads refresh the cards.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        /**
         * With several plans each page takes 80% of the width, leaving room for the neighbours'
         * edges.
         */
        override fun getPageWidth(i: Int): Float {
            return if (plans.size > 1) .8f
            else 1f
        }
    }

}
