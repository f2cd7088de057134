/*
 * Runs a Leitner review session over the word ids passed in the intent. On create it binds to
 * AudioPlayerService and asks DatabaseManager for each id's word and leitner pack; packs that are
 * due join `data`, and the shortest wait among the rest is kept in `minTime`. When the last pack
 * arrives the list is sorted by the requested mode and `Initialize` shows the word at `index`;
 * `Tick`, `Cross`, `Skip` and `RemoveWord` write the answer back and move on. A card's sentence is
 * played either as a slice of recorded audio through the bound service or through a TextToSpeech
 * engine that is created on demand and released in `onPause`, and the two playing flags drive the
 * play/pause icon.
 */
package com.talvelio.common

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.database.LeitnerData
import com.database.StatisticsData
import com.database.WordData
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WordLeitnerPack
import com.manage.DatabaseManager.MessageType
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.manage.WordInformationManager
import com.talvelio.common.AudioPlayerService.AudioPlayerMessageType
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.CircleProgressBar

import io.codetail.animation.ViewAnimationUtils

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class LeitnerActivity : ZActivity(ZActivity.ToolbarStat.SHOW_TOOLBAR),
    TextToSpeech.OnInitListener {
    /**
     * Position in `data` of the word on screen; `Initialize` treats any value at or past
     * `data.size` as the end of the session.
     */
    private var index: Int = 0
    /**
     * Replaced in `onCreate` by the ordinal passed as the "sort_mode" extra; SHUFFLE applies when
     * the extra is absent.
     */
    private var sortMode = SortMode.SHUFFLE
    /**
     * Holds only packs whose remaining time was zero or less when loaded, each with non-null word
     * and leitner parts.
     */
    private var data = ArrayList<WordLeitnerPack>()
    /**
     * Smallest positive remaining time among words that are not due yet, including words just
     * answered; MAX_VALUE means none was seen, which picks the "no words" message.
     */
    private var minTime = Integer.MAX_VALUE

    private lateinit var toolbarTitle: TextView
    private lateinit var wordIndex: TextView
    private lateinit var word: TextView
    private lateinit var leitnerPos: ImageView
    private lateinit var sentence: TextView
    private lateinit var loading: CircleProgressBar
    /**
     * Both are assigned by `Initialize` from `data[index]` and are read by the answer, remove and
     * playback handlers.
     */
    private lateinit var leitnerData: LeitnerData
    private lateinit var wordData: WordData

    private var audioPlayerIntent: Intent? = null
    private var audioPlayerSrv: AudioPlayerService? = null
    /**
     * Updated only from `audioPlayerListener`, so it follows what the service reports rather than
     * what was requested.
     */
    private var isAudioPlaying = false

    /**
     * Declared internal, like `handler`, so code outside this class in the same module can reach
     * it.
     */
    internal var isTTSPlaying = false
    /**
     * Request code that ties the ACTION_CHECK_TTS_DATA result back to `onActivityResult`.
     */
    private val TTS_CHECK_CODE = 1
    private var tts: TextToSpeech? = null
    /**
     * Set only by a successful `onInit` and cleared in `onPause`; while false, `PlaySentenceTTS`
     * restarts the data check instead of speaking.
     */
    private var ttsInitialized = false

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     */
    internal val handler = Handler()

    private val audioPlayerConnection = object : ServiceConnection {

        // Keeps the service instance and registers `audioPlayerListener` with it, so play and stop
        // events update this screen's flags and icon.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            ELog.Log("leitner service connected")
            audioPlayerSrv = (service as AudioPlayerService.AudioPlayerBinder).getService()
            audioPlayerSrv!!.SetListener(audioPlayerListener)
        }

        // Detaches the listener before dropping the reference; until the next connection, callers
        // reach the service only through `?.`.
        override fun onServiceDisconnected(name: ComponentName) {
            ELog.Log("leitner service disconnected")
            audioPlayerSrv?.SetListener(null)
            audioPlayerSrv = null
        }
    }

    /**
     * The order matters: `loading` must be found before the word list is requested, because the
     * list handler updates it on every message.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.leitner_activity)
        InitializeToolbar()

        val toolbar = findViewById<View>(R.id.toolbar)
        toolbar.setBackgroundColor(GetThemeColor(R.attr.colorAccent))

        toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.visibility = View.VISIBLE
        toolbarTitle.setTextColor(GetThemeColor(R.attr.ColorTextSecondary))
        toolbarTitle.text = ""

        val toolbarLeftButton = findViewById<ImageButton>(R.id.toolbar_left_button)
        toolbarLeftButton.visibility = View.VISIBLE
        toolbarLeftButton.setImageResource(R.drawable.word_index_stroked)

        wordIndex = findViewById<TextView>(R.id.toolbar_left_text)
        wordIndex.visibility = View.VISIBLE
        wordIndex.setTextColor(GetThemeColor(R.attr.ColorTextSecondary))
        // In Farsi the index text gets a top padding of 9, which `ScaleParams` then scales with
        // the other dimensions.
        if (ZApplication.isFarsi) {
            wordIndex.setPadding(0, 9, 0, 0)
            ScaleParams(wordIndex, S_PADDING)
        }

        val toolbarRightButton = findViewById<ImageButton>(R.id.toolbar_right_button)
        toolbarRightButton.visibility = View.VISIBLE
        toolbarRightButton.setImageResource(R.drawable.search)
        toolbarRightButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only a word on screen can be looked up.
                if (index < data.size)
                    DictionaryActivity.Show(this@LeitnerActivity, wordData.word)
            }
        })

        val toolbarRightButton2 = findViewById<ImageButton>(R.id.toolbar_right_button2)
        toolbarRightButton2.visibility = View.VISIBLE
        toolbarRightButton2.setImageResource(R.drawable.remove)
        toolbarRightButton2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (index < data.size)
                    RemoveWord()
            }
        })

        val divider = findViewById<View>(R.id.toolbar_divider)
        // The divider is given a height of 4 before `ScaleParams` adjusts it with S_HEIGHT.
        var layoutParams = divider.layoutParams
        layoutParams.height = 4
        divider.layoutParams = layoutParams

        ScaleParams(divider, S_HEIGHT)
        divider.setBackgroundColor(GetThemeColor(R.attr.ColorTextSecondary))
        divider.visibility = View.VISIBLE

        word = findViewById<TextView>(R.id.word)
        sentence = findViewById<TextView>(R.id.sentence)
        leitnerPos = findViewById<ImageView>(R.id.leitnerPos)

        WordInformationManager.InitializeDescriptionToolbar(this, true, false)

        // The same help item is anchored on both the button and the index text, and either one
        // highlights both views together.
        HelpActivity.ShowItemHelp(
            this,
            HelpActivity.HELP_ITEM_WORD_INDEX,
            toolbarLeftButton,
            arrayOf<View>(wordIndex, toolbarLeftButton),
            1f,
            HelpActivity.SHAPE_OVAL
        )
        HelpActivity.ShowItemHelp(
            this,
            HelpActivity.HELP_ITEM_WORD_INDEX,
            wordIndex,
            arrayOf<View>(wordIndex, toolbarLeftButton),
            1f,
            HelpActivity.SHAPE_OVAL
        )
        HelpActivity.ShowItemHelp(
            this,
            HelpActivity.HELP_ITEM_LEITNER_POSITION,
            leitnerPos,
            leitnerPos
        )

        // The S_ flags are bit masks combined with `or`, so one call can scale several properties
        // of a view.
        ScaleParams(R.id.progress, S_SIZE or S_MARGIN or S_TEXT_SIZE or S_PRG_THCK)
        ScaleParams(R.id.leitnerEmpty, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.word, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.leitnerMore, S_SIZE)
        ScaleParams(R.id.leitnerPos, S_SIZE or S_MARGIN)

        ScaleParams(R.id.pronunciationUS, S_SIZE or S_PADDING)
        ScaleParams(R.id.pronunciationUK, S_SIZE or S_PADDING)

        ScaleParams(R.id.sentenceLay, S_MARGIN)
        ScaleParams(R.id.sentence, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.playSentence, S_SIZE or S_MARGIN)

        ScaleParams(R.id.bottomBar, S_PADDING)
        ScaleParams(R.id.skip, S_SIZE)
        ScaleParams(R.id.unknown, S_SIZE)
        ScaleParams(R.id.known, S_SIZE)
        ScaleParams(R.id.skipTitle, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.unknownTitle, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.knownTitle, S_TEXT_SIZE or S_PADDING)

        // Binding is asynchronous; `audioPlayerSrv` stays null until `onServiceConnected`, which
        // is why playback calls use `?.` or null checks.
        audioPlayerIntent = Intent(this, AudioPlayerService::class.java)
        bindService(audioPlayerIntent, audioPlayerConnection, Context.BIND_AUTO_CREATE)

        loading = findViewById<CircleProgressBar>(R.id.progress)
        loading.setText(null)
        loading.setBottomText(getResources().getString(R.string.loading))

        val iIds = intent.getIntArrayExtra("ids")
        // The extra is used as an index into `SortMode.values()`, so it has to lie in 0..4.
        sortMode = SortMode.values()[intent.getIntExtra("sort_mode", SortMode.SHUFFLE.ordinal)]
        DatabaseManager.GetWordLeitnerList(
            iIds,
            WeakReferenceHandler(HandleWordLeitnerList)
        )
    }

    /**
     * لیست کلمات پرای مرور تنظیم می شود.
     */
    val HandleWordLeitnerList: (Message?) -> Unit = {
        var info = ProcessGetWord(it)
        if (info != null && info.second?.word != null && info.second!!.leitner != null) {
            // Packs with a remaining time of zero or less are due and go into `data`; the rest
            // only lower `minTime`. For example, times 0, 30 and 12 leave one pack in `data` and
            // `minTime` = 12.
            val time = DatabaseManager.LeitnerRemainingTime(info.second!!)
            if (time <= 0)
                data.add(info.second!!)
            else if (time < minTime)
                minTime = time

            // `arg1` counts the packs delivered so far and `arg2` the total, and they fill the
            // loading ring.
            loading.SetProgress(it!!.arg1)
            loading.setMax(it.arg2)

            // Equal counts mean this was the last pack, so sorting waits until then to cover the
            // whole list before the first card is shown.
            if (it.arg1 == it.arg2) {
                when (sortMode) {
                    SortMode.SHUFFLE -> data.shuffle()
                    SortMode.ALPHABETIC_ASCE -> data.sortWith(LeitnerWordAscComparator())
                    SortMode.ALPHABETIC_DESC -> data.sortWith(LeitnerWordDescComparator())
                    SortMode.SLOT_ASCE -> data.sortWith(LeitnerStatAscComparator())
                    SortMode.SLOT_DESC -> data.sortWith(LeitnerStatDescComparator())
                    else -> {
                    }
                }
                loading.visibility = View.GONE
                Initialize()
            }
        }

        if (it != null && it.what == MessageType.EMPTY_WORD_LEITNER_PACK.ordinal) {
            // No packs exist for the given ids; `Initialize` then finds `data` empty with
            // `minTime` unchanged and shows the "no words" text.
            loading.visibility = View.GONE
            Initialize()
        }

    }

    /**
     * Playback flags are cleared in `onPause`, so the icon is reset on return.
     */
    override fun onResume() {
        super.onResume()
        HandlePlayPauseChange()
    }

    /**
     * Stops whichever source is playing and releases the TTS engine; the next spoken sentence goes
     * through the data check and `onInit` again.
     */
    override fun onPause() {
        super.onPause()
        WordInformationManager.StopPronounce()
        if (isAudioPlaying)
            audioPlayerSrv?.Pause()
        else if (isTTSPlaying)
            tts?.stop()
        isAudioPlaying = false
        isTTSPlaying = false
        tts?.shutdown()
        tts = null
        ttsInitialized = false
    }

    /**
     * The listener is removed before unbinding so the service stops calling back into this
     * finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (audioPlayerSrv != null)
            audioPlayerSrv!!.SetListener(null)
        unbindService(audioPlayerConnection)
    }

    enum class SentencePlayResult {
        OK,
        NO_DATA,
        NO_FILE,
        ERROR
    }

    /**
     * Constants are passed by ordinal in the "sort_mode" extra, so reordering them changes what
     * callers select.
     */
    enum class SortMode {
        ALPHABETIC_ASCE,
        ALPHABETIC_DESC,
        SLOT_ASCE,
        SLOT_DESC,
        SHUFFLE
    }

    /**
     * These callbacks may arrive off the main thread, so the flag and the button update are
     * posted to the main-thread handler.
     */
    val onUtteranceListener: UtteranceProgressListener = LeitnerUtteranceListener(this)

    /**
     * Also requests today's statistics each time, so the toolbar index figure refreshes after
     * every answer and removal.
     */
    fun Initialize() {
        DatabaseManager.GetTodayStatics(WeakReferenceHandler(HandleStatistics))
        if (data.size == 0 || index >= data.size) {
            findViewById<View>(R.id.leitnerActivity).visibility = View.GONE
            val empty = findViewById<TextView>(R.id.leitnerEmpty)
            empty.visibility = View.VISIBLE
            // With a wait recorded, the message begins with it; for example, `minTime` 12 gives
            // "12 " followed by the all-reviewed string.
            if (minTime == Integer.MAX_VALUE)
                empty.setText(R.string.no_leitner_words)
            else
                empty.text = StringFormatPersian.format(
                    minTime,
                    ZApplication.isFarsi
                ) + " " + getResources().getString(R.string.all_leitner_reviewd)

            return
        }
        findViewById<View>(R.id.leitnerEmpty).visibility = View.GONE
        findViewById<View>(R.id.leitnerActivity).visibility = View.VISIBLE

        // The `!!` holds because the list handler only adds packs whose word and leitner parts are
        // non-null.
        wordData = data[index].word!!
        leitnerData = data[index].leitner!!

        findViewById<View>(R.id.sentenceLay).visibility = View.VISIBLE

        // INVISIBLE rather than GONE keeps the pronunciation buttons' space, so the layout does
        // not shift between words.
        findViewById<View>(R.id.pronunciationUS).visibility =
            if (wordData.HasUsPronounce()) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.pronunciationUK).visibility =
            if (wordData.HasUkPronounce()) View.VISIBLE else View.INVISIBLE
        WordInformationManager.SetCurrentWord(this, wordData.word, false)

        // `index + 1` gives a 1-based position; the first of five words passes 1 and 5 to the
        // leitner_progress format.
        val progress = String.format(
            Locale.ENGLISH,
            getResources().getString(R.string.leitner_progress),
            index + 1,
            data.size
        )
        toolbarTitle.text = StringFormatPersian.format(progress, ZApplication.isFarsi)


        // The drawable is looked up by name from the word's stat; stat 2 looks for "word_stat2".
        // `getIdentifier` returns 0 when no such drawable exists.
        val resId = getResources().getIdentifier(
            "word_stat" + wordData.stat, "drawable",
            getPackageName()
        )
        leitnerPos.setImageResource(resId)

        val word = wordData.word
        // Needs a word of at least one character; "hELLO" becomes "Hello".
        this.word.text = word!!.substring(0, 1).uppercase() + word.substring(1).lowercase()

        // Trims characters at or below ' ' from both ends by walking inward from each side. For "
        // go  ", `st` stops at 2 and `ed` at 3, giving "go"; for an all-blank string `st` passes
        // `ed` and the result is empty.
        var sentence = leitnerData.sentence
        var trim = false
        var st = 0
        var ed = sentence!!.length - 1
        while (st <= ed) {
            val index = if (!trim) st else ed
            val ch = sentence[index]
            val wh = ch <= ' '
            if (!trim) {
                if (!wh)
                    trim = true
                else
                    st++
            } else {
                if (!wh) break
                ed--
            }
        }
        sentence = sentence.subSequence(st, ed + 1).toString()
        // An empty sentence after trimming is replaced by the no-sentence text, so the card never
        // shows a blank area.
        if (sentence.length == 0) sentence =
            getResources().getString(R.string.no_sentence_available)
        this.sentence.text = sentence

        var comment = wordData.comment
        trim = false
        st = 0
        ed = comment!!.length - 1
        while (st <= ed) {
            val index = if (!trim) st else ed
            val ch = comment[index]
            val wh = ch <= ' '
            if (!trim) {
                if (!wh)
                    trim = true
                else
                    st++
            } else {
                if (!wh) break
                ed--
            }
        }
        comment = comment.subSequence(st, ed + 1).toString()

        val tvc = findViewById<TextView>(R.id.comment)
        tvc.setText(comment)

        // "0" auto-plays the US pronunciation and "1" the UK one when the word has it; any other
        // value plays nothing as a new card appears.
        val defaultPronounciation =
            SettingsManager.userPreferences.getString("pref_leitnerDefaultPronounciation", "0")
        when (defaultPronounciation) {
            "0" -> if (wordData.HasUsPronounce())
                WordInformationManager.Pronounce(this, wordData, true, false)
            "1" -> if (wordData.HasUkPronounce())
                WordInformationManager.Pronounce(this, wordData, false, false)
            else -> {
            }
        }

    }

    fun ShowMore(v: View) {
        // Clears the view's click handling so later taps do not start the reveal again.
        v.setOnClickListener(null)

        val wordBaseSize = word.textSize
        val wordBasePaddingL = word.paddingLeft
        val wordBasePaddingT = word.paddingTop

        // Shrinks the word's text size and left/top padding from their captured base values to 80%
        // over 400 ms; a 40 px text ends at 32 px.
        val animator1 = ValueAnimator.ofFloat(1f, 0.8f)
        animator1.duration = 400

        animator1.addUpdateListener { animation ->
            val v = animation.animatedValue as Float
            word.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                v * wordBaseSize
            )
            word.setPadding(
                (v * wordBasePaddingL).toInt(),
                (v * wordBasePaddingT).toInt(),
                0, 0
            )
        }
        animator1.start()

        // Fades the word's color from the theme text color to the secondary color over the same
        // 400 ms.
        val animator2 = ValueAnimator.ofObject(
            ArgbEvaluator(), GetThemeColor(android.R.attr.textColor),
            GetThemeColor(R.attr.ColorTextSecondary)
        )
        animator2.duration = 400

        animator2.addUpdateListener { animation -> word.setTextColor(animation.animatedValue as Int) }
        animator2.start()

        val layout = findViewById<View>(R.id.detailedLayout)

        // The reveal grows from the layout's top-right corner. Its final radius is the distance to
        // the far bottom-left corner, so a 300×400 layout reaches 500.
        val cx = layout.width
        val cy = 0

        val finalRadius = Math.hypot(cx.toDouble(), layout.height.toDouble()).toFloat()

        val anim = ViewAnimationUtils.createCircularReveal(layout, cx, cy, 0f, finalRadius)

        anim.interpolator = DecelerateInterpolator(1.5f)
        anim.duration = 400
        // The layout must be visible when the animation starts, or the reveal draws nothing.
        layout.visibility = View.VISIBLE
        anim.start()
    }

    /**
     * Moves the current pack to the end of the list. Decrementing `index` before `Next` increments
     * it leaves `index` unchanged, so it points at the following word: [A,B,C] at 0 becomes
     * [B,C,A] showing B. A single remaining word is shown again.
     */
    fun Skip(v: View) {
        val skipped = data.removeAt(index)
        data.add(skipped)
        index--
        Next()
    }

    fun Tick(v: View) {
        // The comment box is trimmed with the same inward scan used in `Initialize` before it is
        // saved with the word.
        var comment = findViewById<EditText>(R.id.comment).text.toString()

        var trim = false
        var st = 0
        var ed = comment.length - 1
        while (st <= ed) {
            val index = if (!trim) st else ed
            val ch = comment[index]
            val wh = ch <= ' '
            if (!trim) {
                if (!wh)
                    trim = true
                else
                    st++
            } else {
                if (!wh) break
                ed--
            }
        }
        comment = comment.subSequence(st, ed + 1).toString()

        wordData.comment = comment
        // A correct answer raises the stat by one. Reaching STAT_KNOWN removes the word from
        // Leitner; otherwise the right-answer count and date are stored and its new wait is folded
        // into `minTime`.
        wordData.stat = wordData.stat + 1
        DatabaseManager.UpdateWord(wordData, null, true)
        if (wordData.stat == WordData.STAT_KNOWN)
            DatabaseManager.RemoveLeitner(wordData.id, true, null)
        else {
            leitnerData.rightAns = leitnerData.rightAns + 1
            leitnerData.setCurrentDate()
            DatabaseManager.UpdateLeitner(leitnerData, null)

            // Reads `data[index]` before `Next` moves `index`, so this is still the word just
            // answered.
            val time = DatabaseManager.LeitnerRemainingTime(data[index])
            if (time < minTime) minTime = time
        }
        Next()
    }

    /**
     * A wrong answer lowers the stat by one but never below STAT_UNKNOWN. The wrong-answer count
     * and date are always stored, and the new wait feeds `minTime`.
     */
    fun Cross(v: View) {
        var comment = findViewById<EditText>(R.id.comment).text.toString()

        var trim = false
        var st = 0
        var ed = comment.length - 1
        while (st <= ed) {
            val index = if (!trim) st else ed
            val ch = comment[index]
            val wh = ch <= ' '
            if (!trim) {
                if (!wh)
                    trim = true
                else
                    st++
            } else {
                if (!wh) break
                ed--
            }
        }
        comment = comment.subSequence(st, ed + 1).toString()

        wordData.comment = comment
        if (wordData.stat > WordData.STAT_UNKNOWN)
            wordData.stat = wordData.stat - 1
        DatabaseManager.UpdateWord(wordData, null, true)

        leitnerData.wrongAns = leitnerData.wrongAns + 1
        leitnerData.setCurrentDate()
        DatabaseManager.UpdateLeitner(leitnerData, null)

        val time = DatabaseManager.LeitnerRemainingTime(data[index])
        if (time < minTime) minTime = time
        Next()
    }

    /**
     * رفتن به کلمه بعدی
     */
    private fun Next() {
        // After the next card is shown, any sentence audio from the previous card is paused.
        index++
        Initialize()
        audioPlayerSrv?.Pause()
    }

    fun RemoveWord() {
        val dialogBuilder = MaterialDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.leitner_dialog_remove, null)

        if (!ZApplication.isFarsi) {
            //تصاویر رادیو دکمه ها به صورت دستی تنظیم می شود
            val moveToWhite = dialogView.findViewById<RadioButton>(R.id.move_to_white)
            val preserveStat = dialogView.findViewById<RadioButton>(R.id.preserve_stat)

            val unchecked = ContextCompat.getDrawable(this, android.R.drawable.btn_radio)
            val checked = ContextCompat.getDrawable(this, android.R.drawable.btn_radio)

            val height = unchecked!!.intrinsicHeight
            val width = unchecked.intrinsicWidth
            unchecked.setBounds(0, 0, width, height)
            checked!!.setBounds(0, 0, width, height)

            moveToWhite.setCompoundDrawables(unchecked, null, null, null)
            preserveStat.setCompoundDrawables(checked, null, null, null)

        }

        ScaleParams(dialogView, S_PADDING)

        var v: View = dialogView.findViewById(R.id.title)
        ScaleParams(v, S_PADDING or S_TEXT_SIZE)

        v = dialogView.findViewById(R.id.preserve_stat)
        ScaleParams(v, S_TEXT_SIZE)

        v = dialogView.findViewById(R.id.move_to_white)
        ScaleParams(v, S_TEXT_SIZE)

        dialogBuilder.customView(dialogView, true)
            .positiveText(R.string.yes)
            .onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    val moveToWhite = dialog.findViewById(R.id.move_to_white) as RadioButton
                    // With "move to white" chosen, the word is marked STAT_KNOWN before its
                    // Leitner record is deleted.
                    if (moveToWhite.isChecked) {
                        wordData.stat = WordData.STAT_KNOWN
                        DatabaseManager.UpdateWord(wordData, null, true)
                    }

                    DatabaseManager.RemoveLeitner(leitnerData.wordId, false, null)

                    // `index` is left as is, so the next word slides into the same slot; if the
                    // removed word was last, `Initialize` shows the empty screen.
                    data.removeAt(index)
                    Initialize()
                }
            })
            .negativeText(R.string.no)
            .show()
    }

    /**
     * Plays the US voice when the tapped view is pronunciationUS, and the UK voice for any other
     * view.
     */
    fun Pronounc(v: View) {
        WordInformationManager.Pronounce(this, wordData, v.id == R.id.pronunciationUS)
    }

    /**
     * Acts as a toggle: a tap while audio or TTS is playing only stops it. Otherwise the
     * "pref_leitnerSentenceReader" setting decides: "0" audio with error toasts, "1" audio and a
     * prompt when it is missing, "2" audio falling back to TTS silently, "3" TTS only.
     */
    fun PlaySentence(v: View) {
        if (isAudioPlaying)
            audioPlayerSrv?.Pause()
        else if (isTTSPlaying)
            tts?.stop()
        else {
            val sentenceReader =
                SettingsManager.userPreferences.getString("pref_leitnerSentenceReader", "1")
            when (sentenceReader) {
                "0" -> PlaySentenceAudio(true)
                "1" -> {
                    if (!PlaySentenceAudio(false))
                        MaterialDialog.Builder(this)
                            .content(R.string.lesson_audio_not_available_play_tts)
                            .neutralText(R.string.no)
                            .negativeText(R.string.once)
                            .positiveText(R.string.always)
                            .onNegative(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    PlaySentenceTTS()
                                }
                            })
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // "Always" stores "2", so later taps fall back to TTS without
                                    // the prompt.
                                    SettingsManager.userPreferences.edit()
                                        .putString("pref_leitnerSentenceReader", "2").apply()
                                    PlaySentenceTTS()
                                }
                            })
                            .show()
                }
                "2" -> if (!PlaySentenceAudio(false)) PlaySentenceTTS()
                "3" -> PlaySentenceTTS()
            }
        }
    }

    /**
     * `leitnerData.address` is JSON with "audioName", "startPos", "endPos" and an optional
     * "appNum" that defaults to -1. The file is resolved only when "appNum" equals this app's
     * number, and the service then plays the slice between the two positions.
     */
    private fun PlaySentenceAudio(showToast: Boolean): Boolean {
        if (!TextUtils.isEmpty(leitnerData.address))
            try {
                val json = JSONObject(leitnerData.address)
                val audio = json.getString("audioName")
                var app = -1
                if (json.has("appNum")) app = json.getInt("appNum")
                val start = json.getInt("startPos")
                val end = json.getInt("endPos")

                val path = if (app == ZApplication.appNum) ResourceManager.GetResourcePath(audio) else ""

                if (path.length > 0) {
                    if (audioPlayerSrv != null)
                        audioPlayerSrv!!.LoadAudio(path, sliceMode = true, startPos = start, endPos = end)
                    if (audioPlayerSrv != null) audioPlayerSrv!!.Play()
                } else {
                    if (showToast)
                        Toast.makeText(
                            this,
                            R.string.lesson_audio_not_available,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    return false
                }
                return true
            } catch (e: JSONException) {
                ELog.Log("*** leinter activity play json error ***")
                ELog.Log(EelException.GetErrorInfo(e))
                // A malformed address is cleared and saved, so later taps on this card go straight
                // to the not-available branch instead of failing to parse again.
                leitnerData.address = ""
                DatabaseManager.UpdateLeitner(leitnerData, null)
                if (showToast) Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                return false
            } catch (e: Exception) {
                ELog.Log("*** leinter activity play error ***")
                ELog.Log(EelException.GetErrorInfo(e))
                if (showToast) Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                return false
            }

        // Reached only when the address is empty.
        if (showToast) Toast.makeText(this, R.string.leitner_not_available, Toast.LENGTH_SHORT)
            .show()
        return false
    }

    /**
     * On first use this only launches the voice-data check. `onActivityResult` then creates the
     * engine, and `onInit` calls this method again to speak.
     */
    fun PlaySentenceTTS() {
        if (!ttsInitialized) {
            val checkIntent = Intent()
            checkIntent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
            startActivityForResult(checkIntent, TTS_CHECK_CODE)
            return
        }

        val usLang = if (tts != null) tts!!.isLanguageAvailable(Locale.US) else TextToSpeech.LANG_NOT_SUPPORTED
        val ukLang = if (tts != null) tts!!.isLanguageAvailable(Locale.UK) else TextToSpeech.LANG_NOT_SUPPORTED
        // Any status other than NOT_SUPPORTED or MISSING_DATA counts as usable.
        val isUsAvailable = usLang != TextToSpeech.LANG_NOT_SUPPORTED && usLang != TextToSpeech.LANG_MISSING_DATA
        val isUkAvailable = ukLang != TextToSpeech.LANG_NOT_SUPPORTED && ukLang != TextToSpeech.LANG_MISSING_DATA

        val accent =
            SettingsManager.userPreferences.getString("pref_leitnerSentenceReaderAccent", "0")

        // 0 means no voice, 1 US and 2 UK. The "pref_leitnerSentenceReaderAccent" setting picks
        // "0" US or "1" UK, and there is no fallback to the other accent.
        var accentType = 0
        if (accent != null){
            when (accent) {
                "0" -> if (isUsAvailable) accentType = 1
                "1" -> if (isUkAvailable) accentType = 2
            }
        }

        if (accentType == 0)
            Toast.makeText(this, R.string.tts_language_not_available, Toast.LENGTH_SHORT).show()
        else {
            if (accentType == 1)
                tts?.setLanguage(Locale.US)
            else
                tts?.setLanguage(Locale.UK)

            var sentence = leitnerData.sentence
            var trim = false
            var st = 0
            var ed = sentence!!.length - 1
            while (st <= ed) {
                val index = if (!trim) st else ed
                val ch = sentence[index]
                val wh = ch <= ' '
                if (!trim) {
                    if (!wh)
                        trim = true
                    else
                        st++
                } else {
                    if (!wh) break
                    ed--
                }
            }
            sentence = sentence.subSequence(st, ed + 1).toString()
            if (sentence.length == 0) sentence =
                getResources().getString(R.string.no_sentence_available)

            // Before Lollipop the map-based `speak` is used and carries the utterance id in the
            // map; later versions use the Bundle overload with the id as the fourth argument. In
            // both cases the id is the sentence itself, and audio goes to the music stream.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val params = HashMap<String, String>()
                params.put(
                    TextToSpeech.Engine.KEY_PARAM_STREAM,
                    AudioManager.STREAM_MUSIC.toString()
                )
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, sentence)
                tts?.speak(sentence, TextToSpeech.QUEUE_FLUSH, params)
            } else {
                val params = Bundle()
                params.putString(
                    TextToSpeech.Engine.KEY_PARAM_STREAM,
                    AudioManager.STREAM_MUSIC.toString()
                )
                tts?.speak(
                    sentence, TextToSpeech.QUEUE_FLUSH, params, sentence
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TTS_CHECK_CODE) {
            // Passing data creates the engine with this activity as its init listener. Otherwise
            // the install screen opens, and the user has to tap play again afterwards.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = TextToSpeech(this, this)
                if (tts != null)
                    tts!!.setOnUtteranceProgressListener(onUtteranceListener)
            } else {
                val installIntent = Intent()
                installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivity(installIntent)
            }
        }
    }

    override fun onInit(initStatus: Int) {
        // Success sets the flag and immediately speaks the sentence that triggered the setup.
        if (initStatus == TextToSpeech.SUCCESS) {
            ttsInitialized = true
            PlaySentenceTTS()
        } else {
            ELog.Log("*** tts init failed ***")
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    val audioPlayerListener =
        { msg: AudioPlayerService.AudioPlayerMessageType, param: Any? ->
            when (msg) {
                AudioPlayerMessageType.ON_PLAY_PAUSE -> {
                    // For ON_PLAY_PAUSE the param is a Boolean giving the new playing state.
                    isAudioPlaying = param as Boolean
                    HandlePlayPauseChange()
                }
                AudioPlayerMessageType.ON_STOP -> {
                    isAudioPlaying = false
                    HandlePlayPauseChange()
                }
                else -> {
                }
            }
        }


    public override fun onBackPressed() {

        finish()
    }

    /**
     * این متد آمار امروز را دریافت و نمایش می دهد
     */
    val HandleStatistics: (Message?) -> Unit = {
        if (it != null) {
            // Only STATISTICS messages are accepted; any other type is logged and ignored.
            if (it.what != MessageType.STATISTICS.ordinal)
                ELog.Log("Wrong message type for getting statistics type: " + it.what + "  " + javaClass.simpleName)
            else {
                val info = it.obj as android.util.Pair<Long, StatisticsData?>
                // The word count at INDEX_WCY2W is clamped at zero and shown with two decimals and
                // ▲; 3.456 gives "3.46▲", and missing statistics give "0.00▲".
                val counts = if (info.second != null)
                    Math.max(0.0, info.second!!.getWordCount(StatisticsData.INDEX_WCY2W)).toFloat()
                else
                    0f
                wordIndex.text = String.format(ZApplication.GetLocale(), "%.2f▲", counts)
            }
        }
    }

    internal fun HandlePlayPauseChange() {
        val playButton = findViewById<ImageButton>(R.id.playSentence)
        // The pause icon shows while either audio or TTS is playing.
        if (!isAudioPlaying && !isTTSPlaying)
            playButton.setImageResource(R.drawable.play)
        else
            playButton.setImageResource(R.drawable.pause)
    }
}
