/*
 * Runs the help overlay and decides when it appears. Callers use the companion: ShowHelp schedules
 * stages the saved progress has not reached, ShowItemHelp ties a tooltip to a long press, and both
 * end in Start. Start measures the target views on screen and launches this activity with four
 * rect ints and one string resource per step. The activity draws those areas one step at a time in
 * a view placed under the text, converting screen coordinates to its own. A shared showing flag
 * keeps a second overlay from starting until a finishing instance clears it in onDestroy.
 */
package com.talvelio.common

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.manage.SettingsManager
import com.talvelio.common.util.ZActivity

/**
 * A help overlay over the screen that opened it: the screen is dimmed except an oval around the
 * explained views (or an arrow points down over them), with the explanation beside; a tap shows
 * the next step or closes it.
 *
 * Staged onboarding (ShowHelp, IsBeforeStage): the stages are ordered and the last one shown is kept
 * (help_progress), so each stage shows once, while the setting pref_show_help is "1". Item tooltips
 * (ShowItemHelp) show on a long press of their view.
 */
class HelpActivity : ZActivity(ZActivity.ToolbarStat.HIDE_TOOLBAR, ZActivity.Companion.ActivityType.HELP)
{
    /**
     * Four ints per step (left, top, right, bottom) in screen pixels, as packed by Start; step i
     * uses indices i * 4 to i * 4 + 3.
     */
    private lateinit var rects: IntArray
    /**
     * One string resource per step; its size is the step count.
     */
    private lateinit var texts: IntArray
    private var shape = SHAPE_OVAL
    private var cutOut = true
    /**
     * Index of the step being shown; the root's click advances it, and reaching texts.size closes
     * the overlay.
     */
    private var step = 0
    private lateinit var root: FrameLayout
    private lateinit var helpText: TextView
    /**
     * Reused by StepArea on each call, so every caller gets the same object, overwritten by the
     * next call.
     */
    private val area = RectF()
    private val path = Path()
    /**
     * About three quarters opaque black (alpha 190 of 255).
     */
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(190, 0, 0, 0) }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_activity)

        rects = intent.getIntArrayExtra(EXTRA_RECTS) ?: IntArray(0)
        texts = intent.getIntArrayExtra(EXTRA_TEXTS) ?: IntArray(0)
        shape = intent.getIntExtra(EXTRA_SHAPE, SHAPE_OVAL)
        cutOut = intent.getBooleanExtra(EXTRA_CUT_OUT, true)
        // A 3 dp stroke for the oval outline and the arrow, converted to pixels for this display.
        linePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)

        root = findViewById(R.id.helpRoot)
        helpText = findViewById(R.id.helpText)
        ScaleParams(helpText, S_TEXT_SIZE or S_PADDING)

        val overlay = object : View(this)
        {
            override fun onDraw(canvas: Canvas)
            {
                DrawStep(this, canvas)
            }
        }
        // Inserted at index 0 so it lies under helpText and ShowStep can reach it as getChildAt(0)
        // to redraw it.
        root.addView(overlay, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A tap anywhere moves on; after the last step the activity finishes, which clears the
        // showing flag in onDestroy.
        root.setOnClickListener {
            step++
            if (step >= texts.size) finish() else ShowStep()
        }

        // Finishes at once when there is no step or fewer than four rect ints per text, so
        // indexing rects[step * 4 + 3] stays in range.
        if (texts.isEmpty() || rects.size < texts.size * 4) finish() else ShowStep()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Only a real finish releases the flag; a destroy for recreation, such as on rotation,
        // keeps it set.
        if (isFinishing) showing = false
    }

    /** The step's area in this window's coordinates (the rects are on screen). */
    private fun StepArea(): RectF
    {
        val loc = IntArray(2)
        // Example: a rect top of 500 on screen with the root at screen y 60 (below a status bar)
        // gives a local top of 440.
        root.getLocationOnScreen(loc)
        area.set((rects[step * 4] - loc[0]).toFloat(), (rects[step * 4 + 1] - loc[1]).toFloat(), (rects[step * 4 + 2] - loc[0]).toFloat(), (rects[step * 4 + 3] - loc[1]).toFloat())
        return area
    }

    private fun ShowStep()
    {
        helpText.setText(texts[step])
        // Positioning waits for a layout pass so root.height is known; the step check repeats
        // because a tap may have ended the steps before it runs.
        root.post {
            if (step >= texts.size) return@post
            val rect = StepArea()
            val params = helpText.layoutParams as FrameLayout.LayoutParams
            // Example: a 2000 px root gives a 50 px gap; an area with centre 400 and bottom 600
            // puts the text at top margin 650, capped at two thirds of the height (1333).
            val gap = (root.height / 40)
            // the text goes on the emptier side of the explained area
            if (rect.centerY() < root.height / 2)
            {
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                params.topMargin = Math.min(rect.bottom.toInt() + gap, root.height * 2 / 3)
                params.bottomMargin = 0
            }
            else
            {
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // The distance from the area's top to the root's bottom, plus the gap, places the
                // text just above the area.
                params.bottomMargin = Math.min(root.height - rect.top.toInt() + gap, root.height * 2 / 3)
                params.topMargin = 0
            }
            helpText.layoutParams = params
            // Redraws the overlay, which reads step at draw time.
            root.getChildAt(0).invalidate()
        }
    }

    private fun DrawStep(view: View, canvas: Canvas)
    {
        if (step >= texts.size) return
        val rect = StepArea()
        path.reset()
        if (cutOut && shape == SHAPE_OVAL)
        {
            path.addOval(rect, Path.Direction.CW)
            // Inverse winding fills everything outside the oval, so the dim covers the screen but
            // the explained area; a white ring then outlines it.
            path.fillType = Path.FillType.INVERSE_WINDING
            canvas.drawPath(path, dimPaint)
            canvas.drawOval(rect, linePaint)
        }
        else
            canvas.drawRect(0f, 0f, view.width.toFloat(), view.height.toFloat(), dimPaint)

        // The arrow is drawn over a fully dimmed screen, because the cut-out is made only for the
        // oval shape; it runs down the area's vertical centre line.
        if (shape == SHAPE_ARROW_DOWN)
        {
            // Head arms are a quarter of the area's smaller side: a 200 by 80 area gets 20 px arms
            // rising left and right from the tip at its bottom.
            val head = Math.min(rect.width(), rect.height()) / 4
            path.reset()
            path.moveTo(rect.centerX(), rect.top)
            path.lineTo(rect.centerX(), rect.bottom)
            path.moveTo(rect.centerX() - head, rect.bottom - head)
            path.lineTo(rect.centerX(), rect.bottom)
            path.lineTo(rect.centerX() + head, rect.bottom - head)
            canvas.drawPath(path, linePaint)
        }
    }

    companion object
    {
        const val SHAPE_OVAL = 0
        const val SHAPE_ARROW_DOWN = 1

        // onboarding stages, in the order a learner meets them
        const val HELP_STAGE_OPEN_PART_LIST = 1
        const val HELP_STAGE_OPEN_PART = 2
        const val HELP_STAGE_SHOW_PART_DETAIL = 3
        const val HELP_STAGE_LISTEN_PROGRESS = 4
        const val HELP_STAGE_HIGHLIGHT_PROGRESS = 5
        const val HELP_STAGE_KNOWN_PROGRESS = 6
        const val HELP_STAGE_HIGHLIGHT = 7
        const val HELP_STAGE_MOVE_REMAINING_TO_KNOWN = 8

        // tooltips only (a stage's number used as an item shows that stage's text)
        const val HELP_ITEM_STREAK = 101
        const val HELP_ITEM_WORD_INDEX = 102
        const val HELP_ITEM_LEITNER_POSITION = 103
        const val HELP_ITEM_PART_WORD_COUNT = 104
        const val HELP_ITEM_PART_DURATION = 105
        const val HELP_ITEM_PART_TRANSLATE = 106

        /** pref_show_help as last read ("1" shows help, "0" none); -1 makes the next use read it again. */
        var lastReadHelpShow = -1

        // Cached help_progress, meaningful only after Progress has read the preferences once.
        private var progress = 0
        // True from scheduling or starting an overlay until it ends; while set, new requests are
        // refused.
        private var showing = false
        private const val PREF_SHOW_HELP = "pref_show_help"
        private const val PREF_PROGRESS = "help_progress"
        private const val EXTRA_RECTS = "rects"
        private const val EXTRA_TEXTS = "texts"
        private const val EXTRA_SHAPE = "shape"
        private const val EXTRA_CUT_OUT = "cutOut"

        /** The last stage shown; past every stage while help is off. Help turned off and on again starts over. */
        private fun Progress(): Int
        {
            if (lastReadHelpShow < 0)
            {
                // A missing or non-numeric setting counts as 1, help on. Turning help off stores
                // -1, which a later read with help on resets to 0.
                lastReadHelpShow = SettingsManager.userPreferences.getString(PREF_SHOW_HELP, "1")?.toIntOrNull() ?: 1
                progress = SettingsManager.appPreferences.getInt(PREF_PROGRESS, 0)
                if (lastReadHelpShow == 0) SaveProgress(-1)
                else if (progress < 0) SaveProgress(0)
            }
            // Int.MAX_VALUE puts every stage behind the progress, so IsBeforeStage is false and
            // ShowStages refuses while help is off.
            return if (lastReadHelpShow == 0) Int.MAX_VALUE else progress
        }

        private fun SaveProgress(stage: Int)
        {
            progress = stage
            // The in-memory value is set first, so reads in this process see it even before
            // apply() finishes writing.
            SettingsManager.appPreferences.edit().putInt(PREF_PROGRESS, stage).apply()
        }

        // True while stage is still ahead of the saved progress; false for every stage when help
        // is off.
        fun IsBeforeStage(stage: Int): Boolean = Progress() < stage

        /**
         * Shows the stage's help over target (its area scaled by scale about its centre) after delay
         * ms, once. True when it will show.
         */
        fun ShowHelp(act: Activity, stage: Int, target: View, delay: Int, scale: Float, cutOut: Boolean = true, shape: Int = SHAPE_OVAL): Boolean =
                ShowStages(act, intArrayOf(stage), arrayOf(target), delay, scale, cutOut, shape)

        /** The stages not shown yet, one after another, each over its target. */
        fun ShowHelp(act: Activity, stages: IntArray, targets: Array<View>, delay: Int): Boolean =
                ShowStages(act, stages, targets, delay, 1f, true, SHAPE_OVAL)

        private fun ShowStages(act: Activity, stages: IntArray, targets: Array<View>, delay: Int, scale: Float, cutOut: Boolean, shape: Int): Boolean
        {
            // Example: progress 3 and stages [2, 4, 5] gives last 5, so it proceeds; after the
            // delay only stages 4 and 5 are shown, and only those whose targets are laid out.
            val done = Progress()
            val last = stages.maxOrNull() ?: return false
            // An empty stages array has already returned false through the elvis; showing rejects
            // calls while another overlay is pending or open.
            if (showing || last <= done) return false
            showing = true
            // Progress is saved as the highest stage now; the failure branch below restores it to
            // done.
            SaveProgress(last)
            Handler(Looper.getMainLooper()).postDelayed({
                // Targets are checked when the delay ends, after they may have been laid out;
                // listed stages already passed are dropped.
                val shown = stages.indices.filter { stages[it] > done && IsLaidOut(targets[it]) }
                if (act.isFinishing || shown.isEmpty() ||
                        !Start(act, IntArray(shown.size) { stages[shown[it]] }, shown.map { arrayOf(targets[it]) }, scale, cutOut, shape))
                {
                    // nothing could be shown, so the stages stay to show another time
                    showing = false
                    SaveProgress(done)
                }
            }, delay.toLong())
            // True means scheduled; the overlay may still not appear if the delayed check fails.
            return true
        }

        /** Registers item's tooltip on anchor: a long press shows it over the highlight views. */
        fun ShowItemHelp(act: Activity, item: Int, anchor: View, highlight: Array<View>, scale: Float, shape: Int)
        {
            // Returning Start's result consumes the long press only when the tooltip opens; an
            // open overlay or a finishing activity lets it pass on.
            anchor.setOnLongClickListener {
                !showing && !act.isFinishing && Start(act, intArrayOf(item), listOf(highlight), scale, true, shape)
            }
        }

        fun ShowItemHelp(act: Activity, item: Int, anchor: View, highlight: View) = ShowItemHelp(act, item, anchor, arrayOf(highlight), 1f, SHAPE_OVAL)

        // A view counts only while shown with a non-zero size, so its screen location is
        // meaningful.
        private fun IsLaidOut(v: View) = v.isShown && v.width > 0 && v.height > 0

        private fun Start(act: Activity, ids: IntArray, targets: List<Array<View>>, scale: Float, cutOut: Boolean, shape: Int): Boolean
        {
            // Each target group becomes one rect: the bounding box of its laid-out views, scaled
            // about its centre.
            val rects = IntArray(ids.size * 4)
            val loc = IntArray(2)
            for ((i, views) in targets.withIndex())
            {
                var l = Int.MAX_VALUE
                var t = Int.MAX_VALUE
                var r = Int.MIN_VALUE
                var b = Int.MIN_VALUE
                for (v in views.filter { IsLaidOut(it) })
                {
                    v.getLocationOnScreen(loc)
                    l = Math.min(l, loc[0])
                    t = Math.min(t, loc[1])
                    r = Math.max(r, loc[0] + v.width)
                    b = Math.max(b, loc[1] + v.height)
                }
                // With no laid-out view the seeds stay at MAX_VALUE and MIN_VALUE, so l > r and
                // nothing starts.
                if (l > r) return false
                // Example: l 100, r 300 and scale 1.2 give halfW 120 around centre 200, so the
                // rect spans 80 to 320.
                val halfW = (r - l) * scale / 2
                val halfH = (b - t) * scale / 2
                rects[i * 4] = ((l + r) / 2f - halfW).toInt()
                rects[i * 4 + 1] = ((t + b) / 2f - halfH).toInt()
                rects[i * 4 + 2] = ((l + r) / 2f + halfW).toInt()
                rects[i * 4 + 3] = ((t + b) / 2f + halfH).toInt()
            }
            act.startActivity(Intent(act, HelpActivity::class.java)
                    .putExtra(EXTRA_RECTS, rects)
                    .putExtra(EXTRA_TEXTS, IntArray(ids.size) { TextOf(ids[it]) })
                    .putExtra(EXTRA_SHAPE, shape)
                    .putExtra(EXTRA_CUT_OUT, cutOut))
            // Set here as well because item tooltips reach Start without going through ShowStages.
            showing = true
            return true
        }

        // Maps stage or item numbers to their text; any unlisted number, HELP_ITEM_PART_TRANSLATE
        // included, falls to the else branch.
        private fun TextOf(id: Int): Int = when (id)
        {
            HELP_STAGE_OPEN_PART_LIST -> R.string.help_open_part_list
            HELP_STAGE_SHOW_PART_DETAIL -> R.string.help_show_part_detail
            HELP_STAGE_OPEN_PART -> R.string.help_open_part
            HELP_STAGE_LISTEN_PROGRESS -> R.string.help_listen_progress
            HELP_STAGE_HIGHLIGHT_PROGRESS -> R.string.help_highlight_progress
            HELP_STAGE_KNOWN_PROGRESS -> R.string.help_known_progress
            HELP_STAGE_HIGHLIGHT -> R.string.help_highlight
            HELP_STAGE_MOVE_REMAINING_TO_KNOWN -> R.string.help_move_remaining_to_known
            HELP_ITEM_STREAK -> R.string.help_streak
            HELP_ITEM_WORD_INDEX -> R.string.help_word_index
            HELP_ITEM_LEITNER_POSITION -> R.string.help_leitner_position
            HELP_ITEM_PART_WORD_COUNT -> R.string.help_part_word_count
            HELP_ITEM_PART_DURATION -> R.string.help_part_duration
            else -> R.string.help_part_translate
        }
    }
}
