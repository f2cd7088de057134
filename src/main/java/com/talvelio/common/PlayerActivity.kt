/*
 * Runs a lesson player screen: it loads a collection entry, then that entry's text and its audio
 * or video, plays the media through a bound AudioPlayerService, and lets the user grade words and
 * manage Leitner review entries from a side drawer. Control starts in onCreate with an
 * asynchronous collection lookup whose handler checks the word database, after which Initialize
 * requests the part's saved variables, loads the text into the LessonView and loads the media,
 * downloading missing resources first. The flags partInit, textInit and mediaInit record which of
 * those three stages has finished, and whichever stage finishes last calls StartPlaying. Player
 * events reach audioPlayerListener and drive the seek bar, the time label and sentence
 * highlighting, while a word tap requests a WordLeitnerPack whose handler opens the drawer.
 * Database results come back through handler lambdas wrapped in WeakReferenceHandler.
 */
package com.talvelio.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import com.afollestad.materialdialogs.MaterialDialog
import com.database.PartData
import com.database.PartVariableData
import com.database.WordData
import com.exception.ELog
import com.exception.EelException
import com.exception.ErrorDialog
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.manage.WordInformationManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.LessonView
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale
import kotlin.concurrent.thread

class PlayerActivity : ZActivity() {

    /**
     * Delay in milliseconds between Refresher runs, so 500 refreshes the download progress on the
     * seek bar twice a second.
     */
    private val refreshTime = 500

    /**
     * UNKNOWN until LoadMedia first runs; DOWNLOADING makes Refresher show download progress on
     * the seek bar; AVAILABLE is set once the media file exists and is handed to the service.
     */
    enum class ResourceStat {
        UNKNOWN,
        DOWNLOADING,
        AVAILABLE
    }

    /**
     * A grading choice made in the word drawer but not yet applied; CloseWordDrawer applies it
     * when the drawer closes, and UpdateStatButtons draws a border on the pending choice.
     */
    private enum class PanelButton {
        NONE,
        KNOWN,
        UNKNOWN,
        LEITNER
    }

    /**
     * Read from the intent in onCreate with a default of 0, and reused by Retry and saved into
     * lastPlayerStatus by LoadMedia.
     */
    private var collectionId = -1
    lateinit var part: PartData.PartLesson
    /**
     * Passed to ProcessGetCollection to pick the entry inside the collection, and stored as a JSON
     * array in lastPlayerStatus.
     */
    private var partInd: IntArray? = null
    private var updateDialog: MaterialDialog? = null
    private var resourceState: ResourceStat = ResourceStat.UNKNOWN
    private lateinit var defaultStorage: ResourceManager.Storage
    lateinit var lessonText: LessonView
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView
    private lateinit var contactUs: Button
    private lateinit var retry: ImageButton
    private lateinit var audioStat: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var autoScrollButton: ToggleButton
    private lateinit var contentChanger: ImageButton
    private lateinit var wordDrawer: DrawerLayout
    /**
     * Media duration in milliseconds, replaced on ON_INITIALIZED and used as the seek bar maximum
     * so seek bar progress equals a position in milliseconds.
     */
    private var playerDuration = 1L
    private var isPlaying = false
    private var audioPlayerSrv: AudioPlayerService? = null
    private var seekBarSliding = false
    private var mediaInit = false
    /**
     * Set while AudioPlayerService.LoadAudio is in progress and cleared on ON_INITIALIZED;
     * LoadMedia can be reached from Initialize, the download callback and onServiceConnected, and
     * this flag keeps those from loading the same file twice.
     */
    private var mediaLoading = false
    private var textInit = false
    private var partInit = false
    @Volatile
    var lessonTextStr: String? = null
    /**
     * -1 means no word is waiting for its drawer; getWordLeitnerHandler opens the drawer only for
     * a result whose id equals this value, and every drawer action sets it back to -1 before its
     * database call.
     */
    private var selectedWordId = -1
    /**
     * Sentence text and a JSON description of its audio span, both captured in onWordSelect and
     * later written into a Leitner entry by UpdateLeitner or CloseWordDrawer.
     */
    private var selectedSentence = ""
    private var selectedSentenceAddr = ""
    var isAudioLesson = false
    /**
     * Pairs of id and slug for the collection, in collection order; used for the discourse screen,
     * the idList given to LoadAudio and the slash-joined slug string used when loading text.
     */
    private lateinit var idSlugList: Array<Pair<Int, String>>
    /**
     * Index into part.children of the content being played; the content changer button cycles it.
     */
    private var currentContentInd = 0
    /**
     * Whether media was playing when the word drawer opened, so CloseWordDrawer resumes playback
     * only if the user had been listening.
     */
    private var lastUserPlayingState = false
    /**
     * Read by Retry to decide whether the word database check still has to be repeated before
     * Initialize.
     */
    var wordDatabaseIsNotEmpty = false
    private lateinit var wordLeitnerPack: DatabaseManager.Companion.WordLeitnerPack
    var autoScroll = false
    val handler = Handler()
    /**
     * Last position in milliseconds reported by the service; copied into part.playerPos when
     * switching content so StartPlaying can seek back to it.
     */
    private var playerPosition = 0L
    private var panelButtonPressed = PanelButton.NONE
    /**
     * Reset whenever text loads or auto scroll is toggled, so the auto scroll update prompt may
     * show again after either.
     */
    var autoScrollUpdateMessageShown = false
    /**
     * Counts IllegalStateException failures in text or media loading; when it reaches 2 the error
     * dialog ends with EXIT_APP instead of FINISH_ACT.
     */
    private var errorCount = 0
    /**
     * Set by ShowError and cleared by Retry; while set, finishing a loading stage does not hide
     * the error by revealing the lesson views.
     */
    private var hasError = false
    private var lastMilestone = 0

    /**
     * ProcessGetCollection receives the loading, error, retry and contact views and returns the
     * selected part plus the id and slug list; a null part makes this handler do nothing further.
     */
    val getCollectionHandler: (Message?) -> Unit = { message ->
        val (part, idSlugList) = ProcessGetCollection(message, partInd, loading, error, retry, contactUs)

        if (part != null)
            try {
                // Both the !! and the cast can throw; the catch below shows a generic error with
                // the contact button and no retry button.
                this.idSlugList = idSlugList!!
                this.part = part as PartData.PartLesson

                ELog.Log("PlayerActivity idSlugList:"+ this.idSlugList.joinToString (" , ", transform = CollectionEntryFormatter))

                // Skipped when the activity is already closing, so no further database work is
                // started for a screen that is going away.
                if (!isFinishing)
                    CheckEmptyWordDatabase()
            } catch (e: Exception) {
                ELog.Log("***** ${javaClass.simpleName} ProcessGetCollection error ******")
                ELog.Log(EelException.GetErrorInfo(e))
                ShowError(resources.getString(R.string.unknownError), false)
                contactUs.visibility = View.VISIBLE
            }
    }

    /**
     * Initialize runs only when the word database reports it is not empty. Otherwise the word
     * database is updated and the check runs again.
     */
    val emptyWordDatabaseHandler: (Message?) -> Unit = EmptyWordDatabaseMessageHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_activity)
        // Keeps the display on while the player is open; HandlePlayPauseChange removes the flag
        // whenever playback is paused.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        //get views
        loading = findViewById(R.id.loading)
        error = findViewById(R.id.error)
        retry = findViewById(R.id.retry)
        contactUs = findViewById(R.id.contactUs)

        //get collection
        collectionId = intent.getIntExtra("collectionId", 0)
        partInd = intent.getIntArrayExtra("partInd")

        // Starts the asynchronous lookup before the remaining views are found; its result arrives
        // later in getCollectionHandler.
        DatabaseManager.GetCollection(collectionId, WeakReferenceHandler(getCollectionHandler))

        //get views
        mediaInit = false
        textInit = false
        partInit = false
        lessonText = findViewById(R.id.lessonText)
        audioStat = findViewById(R.id.audioStat)
        seekBar = findViewById(R.id.seekBar)
        wordDrawer = findViewById(R.id.word_drawer)

        //set text direction
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            // Forces the seek bar to run left to right even under a right-to-left locale;
            // layoutDirection exists only from API 17, hence the version check.
            seekBar.layoutDirection = View.LAYOUT_DIRECTION_LTR

        autoScrollButton = findViewById(R.id.autoScroll)

        // Auto scroll defaults to on when the preference has never been saved.
        autoScroll = SettingsManager.userPreferences.getBoolean("pref_auto_scroll", true)
        autoScrollButton.isChecked = autoScroll
        lessonText.hlWebView.autoScroll = autoScroll
        // A storage preference of "0", which is also the default, selects external storage; any
        // other value selects the SD card.
        defaultStorage = if (SettingsManager.userPreferences.getString("pref_storageLocation", "0") == "0")
            ResourceManager.Storage.EXTERNAL
        else
            ResourceManager.Storage.SD

        //initialize views
        InitializeToolbar()
        findViewById<View>(R.id.toolbar_title).visibility = View.GONE
        findViewById<ImageButton>(R.id.toolbar_right_button).setImageResource(R.drawable.discourse)
        findViewById<ImageButton>(R.id.toolbar_right_button).setOnClickListener { OpenDiscourse() }
        findViewById<View>(R.id.toolbar).setBackgroundColor(GetThemeColor(R.attr.ColorBars))
        contentChanger = findViewById(R.id.toolbar_left_button)
        // Hidden until Initialize finds that the part has more than one content child.
        contentChanger.visibility = View.GONE

        InitializeViews()
        // Starts the self-reposting refresh loop; it reads part only while resourceState is
        // DOWNLOADING, which is set only after part has been loaded.
        Refresher()
    }

    override fun onResume() {
        super.onResume()
        // Brings the play button, auto scroll and keep-screen-on flag back in line with isPlaying,
        // which may have changed while the screen was in the background.
        HandlePlayPauseChange()
    }

    fun CheckEmptyWordDatabase() {
        DatabaseManager.CheckEmptyWordDatabase(WeakReferenceHandler(emptyWordDatabaseHandler))
    }

    /**
     * Hides the lesson drawer layout and the spinner and shows the message; showRetryButton false
     * leaves only the message, for cases where retrying is not offered.
     */
    fun ShowError(msg: String, showRetryButton: Boolean = true) {
        findViewById<View>(R.id.word_drawer).visibility = View.GONE
        loading.visibility = View.GONE
        error.text = msg
        error.visibility = View.VISIBLE

        if (showRetryButton)
            retry.visibility = View.VISIBLE

        hasError = true
    }

    /**
     * Resumes at the first unfinished step: refetch the collection if part was never set, repeat
     * the word database check if it has not passed, otherwise call Initialize, which skips stages
     * that already finished.
     */
    fun Retry(v: View) {
        loading.visibility = View.VISIBLE
        error.visibility = View.GONE
        retry.visibility = View.GONE
        contactUs.visibility = View.GONE
        hasError = false

        if (!this::part.isInitialized )
            DatabaseManager.GetCollection(collectionId, WeakReferenceHandler(getCollectionHandler))
        else if (!wordDatabaseIsNotEmpty)
            CheckEmptyWordDatabase()
        else
            Initialize()
    }

    fun ContactUs(v: View)
    {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    private fun InitializeViews() {
        // Called when the lesson page finishes loading, either first time or after UpdateLesson;
        // it closes the update dialog, starts playback if media and part data are already ready,
        // then marks text as loaded.
        lessonText.hlWebView.onPageLoadComplete = {
            if (updateDialog != null) {
                updateDialog!!.dismiss()
                updateDialog = null
            }

            if (mediaInit && partInit)
                StartPlaying()

            textInit = true

            if (!hasError && partInit) {
                loading.visibility = View.GONE
                findViewById<View>(R.id.word_drawer).visibility = View.VISIBLE
            }
        }

        lessonText.hlWebView.onExtraEvent = {
            when (it) {
                // Event 0 marks every word id on the page as known; results come back through
                // getWordLeitnerHandler, which opens the drawer only if a result's id matches
                // selectedWordId and otherwise passes the pack to the web view.
                0 -> DatabaseManager.SetAllWordKnown(lessonText.hlWebView.wordIds, WeakReferenceHandler(getWordLeitnerHandler))
                1 -> OpenDiscourse()
            }
        }

        // lid is the tapped word's id and sid its sentence index; the sentence's start and end
        // times sit at milestone[2*sid] and milestone[2*sid+1] and are multiplied by 1000, so sid
        // 3 reads milestone[6] and milestone[7], and a start of 12.5 becomes 12500.
        lessonText.hlWebView.onWordSelect = { lid, sid, jsSen ->
            if (PurchaseManager.GetCountLimitedFeaturesAvailablity()) {
                val content = part.children!![currentContentInd] as PartData.PartContent

                selectedWordId = lid
                selectedSentence = jsSen

                try {
                    val selectedSentenceAddrObj = JSONObject()
                    selectedSentenceAddrObj.put("audioName", content.GetResourceName(part.id))
                    selectedSentenceAddrObj.put("appNum", ZApplication.appNum)
                    selectedSentenceAddrObj.put("startPos", ( content.milestone[2 * sid] * 1000f ).toInt())
                    selectedSentenceAddrObj.put("endPos", ( content.milestone[2 * sid + 1] * 1000f ).toInt())
                    selectedSentenceAddr = selectedSentenceAddrObj.toString()
                } catch (e: Exception) {
                    ELog.Log("*** player sen addr error ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                    // A failed address leaves selectedSentenceAddr empty, but the word lookup
                    // below still runs and the drawer still opens.
                    selectedSentenceAddr = ""
                }

                // selectedWordId was set to lid above, so this result opens the word drawer in
                // getWordLeitnerHandler.
                DatabaseManager.GetWordLeitnerList(intArrayOf(lid), WeakReferenceHandler(getWordLeitnerHandler))
            } else {
                audioPlayerSrv?.Pause()
                PurchaseManager.ShowPurchaseRequiredDialog(this, PurchaseManager.PRODUCT_FEATURES, R.string.purchase_required_highlight)
            }
        }

        lessonText.SetOnPurchaseRequiredListener {
            PurchaseManager.ShowPurchaseRequiredDialog(this, PurchaseManager.PRODUCT_FEATURES, R.string.purchase_required_translate)
        }

        // Fires when the page is scrolled to its very end: scaled content height minus scroll
        // offset equals the view height, for example content 1000 at scale 2.0 gives 2000, minus
        // scrollY 1400 equals a height of 600.
        lessonText.hlWebView.onScrollChangedCallback = { _, _ ->
            if (mediaInit && textInit && partInit && Math.floor((lessonText.hlWebView.contentHeight * lessonText.hlWebView.scale).toDouble()).toInt() - lessonText.hlWebView.scrollY == lessonText.hlWebView.height)
                if (HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_MOVE_REMAINING_TO_KNOWN, lessonText, 200, 0.3f, false, HelpActivity.SHAPE_ARROW_DOWN))
                    Pause(null)
        }

        lessonText.hlWebView.onAutoScrollNeedUpdateListener = AutoScrollUpdatePrompt(this)

        seekBar.progressDrawable = CustomDrawable.ProgressDrawable(GetThemeColor(R.attr.ColorSecondaryTrans), GetThemeColor(R.attr.colorAccent), 0)
        val thumbDrawable = ContextCompat.getDrawable(this, R.drawable.thumb)
        thumbDrawable!!.setColorFilter(GetThemeColor(R.attr.colorAccent), PorterDuff.Mode.SRC_IN)
        seekBar.thumb = thumbDrawable

        // StateListDrawable uses the first state that matches, so the checked state goes first and
        // the empty state array catches every other state.
        val buttonDrawable = StateListDrawable()
        buttonDrawable.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(this, R.drawable.scroll_selected))
        buttonDrawable.addState(intArrayOf(), ContextCompat.getDrawable(this, R.drawable.scroll))
        autoScrollButton.setBackgroundDrawable(buttonDrawable)

        findViewById<ImageButton>(R.id.repeat).setOnClickListener { _ -> audioPlayerSrv?.ToggleRepeatMode() }

        // The drawer is unlocked while open so the user can swipe it shut; when it closes
        // CloseWordDrawer applies the pending choice and the drawer is locked closed again, so
        // only code opens it.
        wordDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerOpened(drawerView: View) {
                drawerView.requestLayout()
                wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            override fun onDrawerClosed(drawerView: View) {
                CloseWordDrawer()
                wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })

        wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        WordInformationManager.InitializeDescriptionToolbar(this, false, false)

        findViewById<View>(R.id.statBut6).setPadding(0,0,0,0)
        findViewById<View>(R.id.statBut1).setPadding(0,0,0,0)
        findViewById<View>(R.id.leitner).setPadding(0,0,0,0)

        //setting widget sizes
        findViewById<View>(R.id.aspectRatioFrameLayout).layoutParams.height  = ZApplication.displayX / 2

        ScaleParams(error, S_PADDING or S_TEXT_SIZE)
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)
        ScaleParams(R.id.lessonText, S_PADDING)

        ScaleParams(R.id.toolbar1, S_HEIGHT)
        ScaleParams(R.id.play_pause, S_WIDTH)
        ScaleParams(R.id.nextSentence, S_WIDTH or S_PADDING)
        ScaleParams(R.id.previousSentence, S_WIDTH or S_PADDING)
        ScaleParams(R.id.autoScroll, S_WIDTH or S_PADDING)
        ScaleParams(R.id.repeat, S_WIDTH or S_PADDING)
        ScaleParams(R.id.toolbar2, S_HEIGHT)
        ScaleParams(R.id.audioStat, S_PADDING or S_TEXT_SIZE)

        ScaleParams(R.id.wordDrawerLayout, S_WIDTH)
        ScaleParams(R.id.leitnerPos, S_SIZE or S_PADDING or S_MARGIN)
        ScaleParams(R.id.word, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.pronunciationUS, S_SIZE or S_PADDING)
        ScaleParams(R.id.pronunciationUK, S_SIZE or S_PADDING)
        ScaleParams(R.id.search, S_SIZE or S_PADDING)
        ScaleParams(R.id.statBar, S_MARGIN or S_HEIGHT)
        ScaleParams(R.id.statBut6, S_TEXT_SIZE )
        ScaleParams(R.id.statBut1, S_TEXT_SIZE )
        ScaleParams(R.id.leitner, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.updateLeitner, S_TEXT_SIZE)
        ScaleParams(R.id.removeLeitner, S_TEXT_SIZE)
        ScaleParams(R.id.leitnerTime, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.leitnerBar, S_MARGIN or S_HEIGHT)
        ScaleParams(R.id.leitnerTick, S_WIDTH)
        ScaleParams(R.id.leitnerCross, S_WIDTH)
        ScaleParams(R.id.leitnerDoYouKnow, S_TEXT_SIZE)

        findViewById<TextView>(R.id.word).setTypeface(Typeface.createFromAsset(assets, "fonts/IRANSansMobile_Black.ttf"), Typeface.BOLD)
        // Bound last, after every callback is wired; BIND_AUTO_CREATE creates the service if
        // needed, and onServiceConnected loads media once part is known.
        bindService(Intent(this, AudioPlayerService::class.java), audioPlayerConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Runs for the current content index; a repeat call, such as after switching content or from
     * Retry, reuses finished stages because LoadText returns early on textInit, LoadMedia on
     * mediaInit, and GetParts is skipped once partInit is set.
     */
    internal fun Initialize() {
        if (isFinishing)
            return

        ELog.Log("PlayerActivity loading content $currentContentInd")

        val content = part.children!![currentContentInd] as PartData.PartContent
        isAudioLesson = content.type == PartData.TYPE_AUD

        if (part.children!!.size > 1) {
            contentChanger.visibility = View.VISIBLE
            // The icon shows the other kind of content: a movie icon while audio is playing, a
            // music icon while video is playing.
            contentChanger.setImageResource(if (isAudioLesson) R.drawable.ic_movie else R.drawable.ic_music)
            contentChanger.setOnClickListener {
                // Cycles through the children and wraps, so with two children index 0 goes to 1
                // and index 1 back to 0.
                val newContentInd = if (currentContentInd + 1 >= part.children!!.size) 0 else currentContentInd + 1

                if (newContentInd != currentContentInd) {
                    // Saving the position lets StartPlaying seek the new content to the same time.
                    part.playerPos = playerPosition
                    audioPlayerSrv?.Pause()

                    currentContentInd = newContentInd
                    // Only mediaInit is cleared, so the text and part data stay loaded and only
                    // the new media file is loaded.
                    mediaInit = false
                    Initialize()
                }
            }
        }

        if (isAudioLesson)
        {
            audioStat.setText(R.string.loadingAudio)
            findViewById<View>(R.id.videoLayout).visibility = View.GONE
        }
        else
        {
            audioStat.setText(R.string.loadingVideo)
            findViewById<View>(R.id.videoLayout).visibility = View.VISIBLE
        }

        if (!partInit)
            DatabaseManager.GetParts(intArrayOf(part.id), WeakReferenceHandler(getPartHandler))

        LoadText()
        // If the service is not bound yet and the media file exists, LoadMedia does nothing and
        // onServiceConnected calls it again later.
        LoadMedia()
    }

    /**
     * This reposts itself every refreshTime ms until the activity is destroyed. It only updates
     * the seek bar while a media download is running.
     */
    fun Refresher() {
        // Runs only during a media download: a negative progress value is shown as a full bar, and
        // seek bar max is set to 100 here, then replaced with the duration on ON_INITIALIZED.
        if (resourceState == ResourceStat.DOWNLOADING) {
            val content = part.children!![currentContentInd] as PartData.PartContent
            val progress = ResourceManager.GetDownloadProgress(content.urlMedia)
            seekBar.progress = if (progress < 0) 100 else progress
            seekBar.max = 100
        }

        handler.postDelayed({ Refresher() }, refreshTime.toLong())
    }

    /**
     * Passes ids and slugs as two parallel arrays in idSlugList order, so index i of both refers
     * to the same collection entry.
     */
    private fun OpenDiscourse() {
        if (audioPlayerSrv != null)
            Pause(null)

        val intent = Intent(this, DiscourseActivity::class.java)
        val idList = IntArray(idSlugList.size) { idSlugList[it].first }
        intent.putExtra("idList", idList)

        val slugList = ArrayList<String>(idSlugList.size).apply { idSlugList.forEach { add(it.second) } }.toTypedArray()
        intent.putExtra("slugList", slugList)

        startActivity(intent)
    }

    private fun ShowStorageError() {
        // The storage error dialog is posted through runOnUiThread as a runnable that holds this
        // activity.
        runOnUiThread(StorageErrorDialogRunnable(this))
    }

    /**
     * The load status is a set, so a database update, a lesson update and a successful load can
     * all be reported by one call.
     */
    fun OnTextLoadingFinish(loadStat: EnumSet<LessonView.LoadStat>) {
        if (loadStat.contains(LessonView.LoadStat.DB_UPDATE_AVAILABLE))
        {
            ELog.Log("player request for database update")
            // The word database update result goes to BackgroundHandler rather than to a handler
            // of this screen.
            DatabaseManager.UpdateWordDatabase(WeakReferenceHandler(BackgroundHandler))
        }

        if (loadStat.contains(LessonView.LoadStat.UPDATE_AVAILABLE)) {
            val but = findViewById<ImageButton>(R.id.toolbar_left_button2)
            but.setImageResource(R.drawable.update)
            but.visibility = View.VISIBLE
            // The update button pauses playback, shows a non-cancelable progress dialog and
            // reloads the text; onPageLoadComplete closes that dialog when the new page finishes
            // loading.
            but.setOnClickListener {
                Pause(null)
                it.visibility = View.GONE
                loading.visibility = View.VISIBLE

                updateDialog = MaterialDialog.Builder(this)
                        .content(R.string.loading)
                        .cancelable(false)
                        .progress(true, 0)
                        .build()

                updateDialog!!.show()
                UpdateLesson()
            }
        }

        if (loadStat.contains(LessonView.LoadStat.OK)) {
            findViewById<View>(R.id.toolbar_right_button2).visibility = View.VISIBLE
            (findViewById<ImageView>(R.id.toolbar_right_button2)).setImageResource(if (lessonText.currentItem == 1) R.drawable.en else R.drawable.fa)

            findViewById<ImageButton>(R.id.toolbar_right_button2).setOnClickListener {
                // The button is unchecked before AutoScroll runs because AutoScroll reads its
                // state from the button, so auto scroll ends up off and the preference is saved as
                // off.
                autoScrollButton.isChecked = false
                AutoScroll(null)
                lessonText.ToggleTranslate()
                (findViewById<ImageView>(R.id.toolbar_right_button2))
                        .setImageResource(if (lessonText.currentItem == 1) R.drawable.en else R.drawable.fa)
            }
        }
    }

    internal fun OnTextLoadingError(e: Exception) {
        ELog.Log("*** player load text error ***")
        ELog.Log(EelException.GetErrorInfo(e))

        // Any exception other than IllegalStateException deletes the cached text so the next
        // attempt downloads it again; IllegalStateException keeps the file and counts toward
        // errorCount.
        if (e !is IllegalStateException)
            ResourceManager.DeleteTextResource(part)
        else
            errorCount++

        ErrorDialog.ShowError(this, "Error openning lesson\nretry may fix the problem ", "***player activity error:***\n" + EelException.GetErrorInfo(e), if (errorCount == 2) ErrorDialog.OnEnd.EXIT_APP else ErrorDialog.OnEnd.FINISH_ACT)
    }

    private fun LoadText() {
        // Text already loaded only needs the lesson revealed, and only once part data is in and no
        // error is showing.
        if (textInit) {
            if (!hasError && partInit) {
                loading.visibility = View.GONE
                findViewById<View>(R.id.word_drawer).visibility = View.VISIBLE
            }
            return
        }

        // A value of 0 at INDEX_TEXT starts a download; any other value loads the text from
        // storage.
        val availableBitmap = ResourceManager.ResourceAvailable(part, currentContentInd)[PartData.INDEX_TEXT]

        if (availableBitmap == 0) {
            if (!GetNetworkStat()) {
                ShowError(resources.getString(R.string.noConnection))
            } else
                try {
                    // The callback gets a null local path on failure; on success LoadText runs
                    // again and now takes the loading branch.
                    ResourceManager.StartDownload(part.urlText, part.GetResourceName(), this.defaultStorage) { url, local ->
                        if (local == null) {
                            ShowError(resources.getString(R.string.connection_fail))
                            ELog.Log("text download failed $url")
                        } else {
                            ELog.Log("text download succeed $url $local")
                            LoadText()
                        }
                    }
                } catch (ex: ResourceManager.SDCardException) {
                    ShowStorageError()
                } catch (e: Exception) {
                    ShowError(resources.getString(R.string.unknownError), false)
                    contactUs.visibility = View.VISIBLE
                }
        } else {
            ELog.Log("text loading")

            // Version and slug string are read here on the calling thread and handed to
            // LoadTextAction, which runs on a new background thread.
            val partVersion = part.version
            val slugStr = idSlugList.joinToString("/", transform = SlugSelector)
            autoScrollUpdateMessageShown = false


            thread(block = LoadTextAction(this, partVersion, slugStr))
       }
    }

    internal fun UpdateLesson() {
        if (!GetNetworkStat()) {
            ShowError(resources.getString(R.string.noConnection))
        } else {
            // textInit is cleared first so LoadText does not return early, and deleting the text
            // file makes it take the download branch.
            textInit = false
            Pause(null)
            ResourceManager.DeleteTextResource(part)
            LoadText()
        }
    }

    fun LoadMedia() {
        if (mediaInit || isFinishing)
            return

        val content = part.children!![currentContentInd] as PartData.PartContent
        val availableBitmap = ResourceManager.ResourceAvailable(part, currentContentInd)[PartData.INDEX_MEDIA]

        if (availableBitmap == 0) {
            // Marked DOWNLOADING even when there is no network, so Refresher keeps reading
            // download progress for this content.
            resourceState = ResourceStat.DOWNLOADING

            if (!GetNetworkStat()) {
                ShowError(resources.getString(R.string.noConnection))

                // Without a network the update dialog is closed here, because the page load that
                // would close it will not happen.
                if (updateDialog != null) {
                    updateDialog!!.dismiss()
                    updateDialog = null
                }
            } else {
                try {
                    ResourceManager.StartDownload(content.urlMedia, content.GetResourceName(part.id), this.defaultStorage) { url, local ->
                        if (local == null) {
                            ShowError(resources.getString(R.string.connection_fail))
                            ELog.Log("media download failed $url")
                        } else {
                            ELog.Log("media download succeed $url $local")
                            LoadMedia()
                        }
                    }
                } catch (ex: ResourceManager.SDCardException) {
                    ShowStorageError()
                }
                // Seeking and auto scroll stay off during the download; StartPlaying turns them
                // back on.
                seekBar.isEnabled = false
                autoScrollButton.visibility = View.GONE
                findViewById<View>(R.id.toolbar1).visibility = View.GONE
            }
        } else if (audioPlayerSrv != null) {
            ELog.Log("Audio loading")
            // Reached only when the media file exists and the service is bound.
            resourceState = ResourceStat.AVAILABLE

            //load audio
            try {
                if ( !mediaLoading )
                {
                    mediaLoading = true
                    audioPlayerSrv!!.LoadAudio(ResourceManager.GetResourcePath(content.GetResourceName(part.id)),
                            part.title.value,                                       //lesson title
                            part.thumbUrl.square,                                   //cover url
                            content.milestone,                                      //milestones
                            IntArray(idSlugList.size){ idSlugList[it].first },      //idList
                            part.dificulty.total.toInt(),                           //difficulty
                            false,                                                       //loop
                            0,                                                           //neededApp
                            0,                                                           //appPath
                            findViewById<AspectRatioFrameLayout>(R.id.aspectRatioFrameLayout))

                    // Writes {collectionId, partInd, lessonName} to lastPlayerStatus; any failure,
                    // such as a null partInd, stores an empty string, the same value
                    // SoftExitPlayer writes.
                    try {
                        //save last player state
                        val array = JSONArray()
                        for (i in partInd!!.indices)
                            array.put(partInd!![i])

                        val jsonObj = JSONObject()
                        jsonObj.put("collectionId", collectionId)
                        jsonObj.put("partInd", array)
                        jsonObj.put("lessonName", part.title.value)

                        SettingsManager.appPreferences.edit().putString("lastPlayerStatus", jsonObj.toString()).commit()
                    } catch (e: Exception) {
                        SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()
                    }
                }
            } catch (e: Exception) {
                ELog.Log("*** player load audio error ***")
                ELog.Log(EelException.GetErrorInfo(e))

                // Like text errors, a non-IllegalStateException deletes the media file so a retry
                // downloads it again; the return skips wiring the controls.
                if( e !is IllegalStateException)
                    ResourceManager.DeleteMediaResource(part, currentContentInd)
                else
                    errorCount++

                ErrorDialog.ShowError(this, "Error playing media\nretry may fix the problem", "***player activity media error:***\n" + EelException.GetErrorInfo(e), if (errorCount == 2) ErrorDialog.OnEnd.EXIT_APP else ErrorDialog.OnEnd.FINISH_ACT)
                return
            }

            // The pause icon is set ahead of playback; HandlePlayPauseChange sets the real state
            // when ON_PLAY_PAUSE arrives.
            findViewById<ImageButton>(R.id.play_pause).setImageResource(R.drawable.pause)
            findViewById<ImageButton>(R.id.play_pause).setOnClickListener { Pause(null) }

            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seekBarSliding = false
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seekBarSliding = true
                }

                // Only user drags seek, and since the seek bar max is the duration, progressValue
                // is a position in milliseconds.
                override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
                    if (audioPlayerSrv != null && fromUser) {
                        SeekTo(progressValue.toLong())
                        SetAudioStatText(progressValue.toLong())
                    }
                }
            })
        }
    }

    /**
     * Called by whichever of the page load, the part handler or ON_INITIALIZED finishes last; it
     * turns the controls back on that LoadMedia hid.
     */
    fun StartPlaying() {
        if (isFinishing)
            return

        ELog.Log("player fully loaded and start playing")

        seekBar.isEnabled = true
        seekBar.invalidate()
        autoScrollButton.visibility = View.VISIBLE
        findViewById<View>(R.id.toolbar1).visibility = View.VISIBLE
        // Playback starts automatically only when ShowHelp returns false; when it returns true the
        // help overlay is shown and playback waits.
        if (!HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_HIGHLIGHT, lessonText, 200, 0.4f))
            audioPlayerSrv?.Play()

        if (part.playerPos != 0L)
            // A saved position of 0 means start from the beginning, so no seek is done.
            SeekTo(part.playerPos)
    }

    val getPartHandler: (Message?) -> Unit = { message ->
        if (message != null) {
            // Messages of any other type are only logged, and partInit stays false.
            if (message.what != DatabaseManager.MessageType.PART.ordinal)
                ELog.Log("PlayerActivity GetPartHandler database manager return another message type: "+message.what)
            else {
                val pair = message.obj as android.util.Pair<Int, PartVariableData?>

                // Missing variable data leaves the position at 0, so playback starts from the
                // beginning.
                part.playerPos = pair.second?.playerPos ?: 0L
                // Like the text and media callbacks, the last of the three starts playback.
                if (textInit && mediaInit)
                    StartPlaying()
                partInit = true

                if (!hasError && textInit) {
                    loading.visibility = View.GONE
                    findViewById<View>(R.id.word_drawer).visibility = View.VISIBLE
                }
            }
        }
    }

    private val audioPlayerConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A connection that arrives after the screen began closing is released at once.
            if (isFinishing) {
                unbindService(this)
                return
            }

            ELog.Log("service connected")

            val binder = service as AudioPlayerService.AudioPlayerBinder
            audioPlayerSrv = binder.getService()
            audioPlayerSrv!!.SetListener(audioPlayerListener)

            // LoadMedia reads part, so it runs only after the collection handler has set it;
            // otherwise Initialize calls LoadMedia later.
            if (this@PlayerActivity::part.isInitialized)
                LoadMedia()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            ELog.Log("service disconnected")
            // The listener is removed so a stale service cannot call into this activity.
            audioPlayerSrv?.SetListener(null)
            audioPlayerSrv = null
        }
    }

    var t = SystemClock.elapsedRealtime()
    /**
     * Receives service events; positions and durations arrive as Long milliseconds, milestone
     * changes as an Int sentence index, and repeat mode as an Int ordinal of RepeatMode.
     */
    val audioPlayerListener: (AudioPlayerService.AudioPlayerMessageType, Any?) -> Unit = { message, obj ->
        when (message) {
            AudioPlayerService.AudioPlayerMessageType.ON_TIME_CHANGE -> {
                playerPosition = obj as Long
                seekBar.progress = playerPosition.toInt()
                SetAudioStatText(playerPosition)
            }
            AudioPlayerService.AudioPlayerMessageType.ON_SEEK -> {
                playerPosition = obj as Long
                seekBar.progress = playerPosition.toInt()
                SetAudioStatText(playerPosition)
                // After a seek the web view recomputes its auto scroll target for the new
                // position.
                lessonText.hlWebView.SetCurrentAutoScroll(playerPosition)
            }
            AudioPlayerService.AudioPlayerMessageType.ON_MILESTONE_CHANGE -> {
                lessonText.hlWebView.HighlightSentence(obj as Int)
            }
            AudioPlayerService.AudioPlayerMessageType.ON_INITIALIZED -> {
                playerDuration = obj as Long
                seekBar.max = playerDuration.toInt()

                (part.children!![currentContentInd] as PartData.PartContent).apply {
                    // Duration and milestones let the web view map playback time to scroll
                    // position.
                    lessonText.hlWebView.SetScrollData(playerDuration,milestone)
                }

                if (textInit && partInit)
                    StartPlaying()
                mediaInit = true
                mediaLoading = false
            }
            AudioPlayerService.AudioPlayerMessageType.ON_STOP -> {
                isPlaying = false
                HandlePlayPauseChange()
                // A stop from the service closes the player screen.
                finish()
            }
            AudioPlayerService.AudioPlayerMessageType.ON_PLAY_PAUSE -> {
                isPlaying = obj as Boolean
                HandlePlayPauseChange()
            }
            AudioPlayerService.AudioPlayerMessageType.ON_REPEAT_MODE_CHANGE -> {
                // The Int value indexes RepeatMode.values(), so 0 is OFF, 1 LESSON and 2 SENTENCE
                // by declaration order.
                findViewById<ImageButton>(R.id.repeat).setImageResource(when (AudioPlayerService.RepeatMode.values()[obj as Int]) {
                    AudioPlayerService.RepeatMode.OFF -> R.drawable.repeat_off
                    AudioPlayerService.RepeatMode.LESSON -> R.drawable.repeat_lesson
                    AudioPlayerService.RepeatMode.SENTENCE -> R.drawable.repeat_sentence
                })

            }
            else -> {}
        }
    }

    /**
     * Whole seconds are split into hours, minutes and seconds: 3725000 ms gives 1:02:05, while
     * 125000 ms has no hours and gives 02:05. Locale.ENGLISH keeps Latin digits so that
     * StringFormatPersian can convert them when the app is in Farsi.
     */
    private fun SetAudioStatText(pos: Long) {

        val secondTotal = pos / 1000

        val hour = secondTotal / 3600
        val minute = secondTotal % 3600 / 60
        val second = secondTotal % 60

        var dur = if (hour != 0L) "%d:%02d:%02d".format (Locale.ENGLISH, hour, minute, second) else "%02d:%02d".format (Locale.ENGLISH, minute, second)

        if (ZApplication.isFarsi)
            dur = StringFormatPersian.format(dur)

        audioStat.text = dur
    }

    //seek to position in milliseconds
    fun SeekTo(milli: Long) {
        audioPlayerSrv?.SeekTo(milli)
    }

    private fun OpenWordPanel() {
        // A pack without a word leaves the drawer closed.
        val word = wordLeitnerPack.word ?: return

            // The playing state is recorded before pausing, so CloseWordDrawer knows whether to
            // resume.
            this.lastUserPlayingState = this.isPlaying
            audioPlayerSrv?.Pause()

            // Lowercasing before capitalize normalises case, so "HELLO" is shown as "Hello".
            findViewById<TextView>(R.id.word).text = word.word!!.lowercase().capitalize()
            // Trims every character at or below space, control characters included, from both
            // ends.
            var cmnt = word.comment!!.trim { it <= ' ' }
            findViewById<TextView>(R.id.comment).text = cmnt

            wordDrawer.openDrawer(Gravity.START)
            UpdateDrawerViews()
    }

    /**
     * A border marks the effective choice: Known when chosen or, with nothing pending, when the
     * word is already known; Unknown when chosen or, with nothing pending, when the word is
     * unknown and has no Leitner entry; Leitner only when chosen.
     */
    private fun UpdateStatButtons() {
        val bdrw1 = GetButtonDrawable(GetThemeColor(R.attr.colorAccent),
                panelButtonPressed == PanelButton.KNOWN ||
                        (panelButtonPressed == PanelButton.NONE && wordLeitnerPack.word!!.stat == WordData.STAT_KNOWN))
        findViewById<Button>(R.id.statBut6).setBackgroundDrawable(bdrw1)

        val bdrw2 = GetButtonDrawable(Color.parseColor(lessonText.hlWebView.GetHighlightColor(WordData.STAT_UNKNOWN)),
                panelButtonPressed == PanelButton.UNKNOWN ||
                        (panelButtonPressed == PanelButton.NONE && wordLeitnerPack.leitner == null && wordLeitnerPack.word!!.stat == WordData.STAT_UNKNOWN))
        findViewById<Button>(R.id.statBut1).setBackgroundDrawable(bdrw2)

        val bdrw3 = GetButtonDrawable( Color.parseColor(lessonText.hlWebView.GetHighlightColor(WordData.STAT_UNKNOWN)),
                panelButtonPressed == PanelButton.LEITNER)
        findViewById<Button>(R.id.leitner).setBackgroundDrawable(bdrw3)

        val bdrw4 = GetButtonDrawable(GetThemeColor(R.attr.ColorTick), false)
        findViewById<Button>(R.id.updateLeitner).setBackgroundDrawable(bdrw4)

        val bdrw5 = GetButtonDrawable(GetThemeColor(R.attr.ColorCross), false)
        findViewById<Button>(R.id.removeLeitner).setBackgroundDrawable(bdrw5)
    }

    private fun GetButtonDrawable(color: Int, hasBorder: Boolean): GradientDrawable {
        // Border width scales with ZApplication.psm and is truncated, for example 7 times 1.5
        // gives 10; the 5 corner radius is not scaled.
        val border = (7 * ZApplication.psm).toInt()
        val bdrw = GradientDrawable()
        bdrw.setColor(color)
        bdrw.cornerRadius = 5f

        if (hasBorder)
            bdrw.setStroke(border, GetThemeColor(R.attr.colorAccent))

        return bdrw
    }

    private fun UpdateDrawerViews() {
        UpdateStatButtons()

        val word = wordLeitnerPack.word!!
        // The stat icon is looked up by name, so stat 3 loads drawable word_stat3.
        val statId = resources.getIdentifier("word_stat" + word.stat, "drawable", packageName)
        findViewById<ImageView>(R.id.leitnerPos).setImageResource(statId)
        findViewById<View>(R.id.pronunciationUS).visibility = if (word.HasUsPronounce()) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.pronunciationUK).visibility = if (word.HasUkPronounce()) View.VISIBLE else View.INVISIBLE

        WordInformationManager.SetCurrentWord(this, word.word, true)

        findViewById<View>(R.id.statBar).visibility = View.VISIBLE
        findViewById<View>(R.id.leitnerBar).visibility = View.GONE

        val but1 = findViewById<Button>(R.id.statBut1)
        val but6 = findViewById<Button>(R.id.statBut6)
        val but2 = findViewById<Button>(R.id.updateLeitner)
        val but3 = findViewById<Button>(R.id.removeLeitner)
        val but4 = findViewById<Button>(R.id.leitner)

        val leitnerTime = findViewById<TextView>(R.id.leitnerTime)

        // Without a Leitner entry the grading buttons and "add to Leitner" are shown; with one,
        // only update, remove and the remaining time are shown.
        if (wordLeitnerPack.leitner == null) {
            but2.visibility = View.GONE
            but3.visibility = View.GONE
            but1.visibility = View.VISIBLE
            but6.visibility = View.VISIBLE
            but4.setText(R.string.addToLeitner)
            but4.visibility = View.VISIBLE
            leitnerTime.visibility = View.GONE
        } else {
            but2.visibility = View.VISIBLE
            but3.visibility = View.VISIBLE
            but1.visibility = View.GONE
            but6.visibility = View.GONE
            but4.visibility = View.GONE
            leitnerTime.visibility = View.VISIBLE

            val time = DatabaseManager.LeitnerRemainingTime(wordLeitnerPack)
            // A remaining time of zero or less means the entry is due, so the review bar replaces
            // the stat bar.
            if (time <= 0) {
                findViewById<View>(R.id.statBar).visibility = View.GONE
                findViewById<View>(R.id.leitnerBar).visibility = View.VISIBLE
                WordInformationManager.ShowLeitnerReview(this)
            } else {
                leitnerTime.text = resources.getString(R.string.leitnerTime, StringFormatPersian.format(time, ZApplication.isFarsi))
            }
        }
    }

    val getWordLeitnerHandler: (Message?) -> Unit = { message ->
        val wordLeitnerPackId = ProcessGetWord(message)
        if (wordLeitnerPackId != null && wordLeitnerPackId.second != null) {
            if (wordLeitnerPackId.first == selectedWordId) {
                wordLeitnerPack = wordLeitnerPackId.second!!
                OpenWordPanel()
            } else {
                // Results for any other word, for example after a grading action reset
                // selectedWordId to -1, refresh that word's highlight instead of opening the
                // drawer.
                lessonText.hlWebView.ProcessWordLeitnerPack(wordLeitnerPackId.second!!)
            }
        }
    }

    /**
     * After a Leitner entry is added, removed or updated, the word's pack is fetched again by the
     * id in message.obj so its highlight updates.
     */
    val leitnerHandler: (Message?) -> Unit = { message ->

        if (message != null)
            when (message.what) {
                DatabaseManager.MessageType.ADD_LEITNER.ordinal,
                DatabaseManager.MessageType.REMOVE_LEITNER.ordinal,
                DatabaseManager.MessageType.UPDATE_LEITNER.ordinal -> DatabaseManager.GetWordLeitnerList(intArrayOf(message.obj as Int), WeakReferenceHandler(getWordLeitnerHandler))
            }
    }

    fun Search(v: View) {
        DictionaryActivity.Show(this, wordLeitnerPack.word!!.word)
    }

    fun Pronounce(v: View) {
        WordInformationManager.Pronounce(this, wordLeitnerPack.word!!, v.id == R.id.pronunciationUS)
    }

    /**
     * Choosing Leitner, or grading a word that has no Leitner entry, closes the drawer at once and
     * CloseWordDrawer applies the choice.
     */
    fun OnStatBut(v: View) {
        when (v.id) {
            R.id.statBut1 -> panelButtonPressed = PanelButton.UNKNOWN
            R.id.statBut6 -> panelButtonPressed = PanelButton.KNOWN
            R.id.leitner -> panelButtonPressed = PanelButton.LEITNER
        }

        if (panelButtonPressed == PanelButton.LEITNER || wordLeitnerPack.leitner == null) {
            wordDrawer.closeDrawer(Gravity.START)
            UpdateStatButtons()
        } else {
            // For a word that already has a Leitner entry the choice is cleared while the dialog
            // is open, so declining applies nothing; accepting restores it, and Known also removes
            // the Leitner entry.
            val pbp = panelButtonPressed
            panelButtonPressed = PanelButton.NONE

            MaterialDialog.Builder(this)
                    .content(if (pbp == PanelButton.KNOWN)
                        R.string.leitnerDataChangeKnown
                    else
                        R.string.leitnerDataChangeUnknown)
                    .positiveText(R.string.yes)
                    .onPositive { _, _ ->
                        panelButtonPressed = pbp

                        if (panelButtonPressed == PanelButton.KNOWN)
                            DatabaseManager.RemoveLeitner(wordLeitnerPack.word!!.id, false, WeakReferenceHandler(leitnerHandler))

                        UpdateStatButtons()
                        wordDrawer.closeDrawer(Gravity.START)
                    }
                    .negativeText(R.string.no)
                    .show()
        }
    }

    fun UpdateLeitner(v: View) {
        selectedWordId = -1
        // The entry's stored sentence and audio address are replaced with the sentence of the
        // current tap.
        wordLeitnerPack.leitner!!.sentence = selectedSentence
        wordLeitnerPack.leitner!!.address = selectedSentenceAddr
        DatabaseManager.UpdateLeitner(wordLeitnerPack.leitner!!, WeakReferenceHandler(leitnerHandler))
        wordDrawer.closeDrawer(Gravity.START)
    }

    fun RemoveLeitner(v: View) {
        val builder = MaterialDialog.Builder(this)
        val customView = layoutInflater.inflate(R.layout.leitner_dialog_remove, null)

        // For non-Farsi layouts the radio icons are set on the left side, with explicit bounds
        // taken from the drawable's own size.
        if (!ZApplication.isFarsi) {
            val moveToWhite = customView.findViewById<RadioButton>(R.id.move_to_white)
            val preserveState = customView.findViewById<RadioButton>(R.id.preserve_stat)

            val enDrw = ContextCompat.getDrawable(this,android.R.drawable.btn_radio)
            val faDrw = ContextCompat.getDrawable(this,android.R.drawable.btn_radio)
            val bh = enDrw!!.intrinsicHeight
            val bw = enDrw.intrinsicWidth
            enDrw.setBounds(0, 0, bw, bh)
            faDrw!!.setBounds(0, 0, bw, bh)

            moveToWhite.setCompoundDrawables(enDrw, null, null, null)
            preserveState.setCompoundDrawables(faDrw, null, null, null)
        }

        ScaleParams(customView, S_PADDING)
        ScaleParams(customView.findViewById<View>(R.id.title), S_PADDING or S_TEXT_SIZE)
        ScaleParams(customView.findViewById<View>(R.id.preserve_stat), S_TEXT_SIZE )
        ScaleParams(customView.findViewById<View>(R.id.move_to_white), S_TEXT_SIZE )

        builder.customView(customView, true)
                .positiveText(R.string.yes)
                .onPositive { materialDialog, dialogAction ->
                    selectedWordId = -1
                    // "Move to white" also saves the word as known before its Leitner entry is
                    // removed; otherwise only the entry is removed.
                    if ((materialDialog.findViewById(R.id.move_to_white) as RadioButton).isChecked) {
                        wordLeitnerPack.word!!.stat = WordData.STAT_KNOWN
                        DatabaseManager.UpdateWord(wordLeitnerPack.word!!, WeakReferenceHandler(getWordLeitnerHandler), true)
                    }

                    DatabaseManager.RemoveLeitner(wordLeitnerPack.word!!.id, false, WeakReferenceHandler(leitnerHandler))
                    wordDrawer.closeDrawer(Gravity.START)
                }
                .negativeText(R.string.no)
                .show()
    }

    fun Tick(v: View) {
        selectedWordId = -1
        // A correct answer raises the stat by one; reaching STAT_KNOWN removes the Leitner entry
        // instead of recording the answer.
        wordLeitnerPack.word!!.stat = wordLeitnerPack.word!!.stat+1

        if (wordLeitnerPack.word!!.stat == WordData.STAT_KNOWN)
            DatabaseManager.RemoveLeitner(wordLeitnerPack.word!!.id, true, WeakReferenceHandler(leitnerHandler))
        else {
            wordLeitnerPack.leitner!!.rightAns = wordLeitnerPack.leitner!!.rightAns + 1
            wordLeitnerPack.leitner!!.setCurrentDate()
            DatabaseManager.UpdateLeitner(wordLeitnerPack.leitner!!, WeakReferenceHandler(leitnerHandler))
        }

        // The word is saved on both paths.
        DatabaseManager.UpdateWord(wordLeitnerPack.word!!, WeakReferenceHandler(getWordLeitnerHandler), true)
        wordDrawer.closeDrawer(Gravity.START)
    }

    fun Cross(v: View) {
        selectedWordId = -1
        wordLeitnerPack.leitner!!.wrongAns = wordLeitnerPack.leitner!!.wrongAns + 1
        wordLeitnerPack.leitner!!.setCurrentDate()
        DatabaseManager.UpdateLeitner(wordLeitnerPack.leitner!!, WeakReferenceHandler(leitnerHandler))

        // A wrong answer lowers the stat by one only while it is above STAT_UNKNOWN, so this path
        // never takes it below STAT_UNKNOWN.
        if (wordLeitnerPack.word!!.stat > WordData.STAT_UNKNOWN) {
            wordLeitnerPack.word!!.stat = wordLeitnerPack.word!!.stat -1
            DatabaseManager.UpdateWord(wordLeitnerPack.word!!, WeakReferenceHandler(getWordLeitnerHandler),true)
        }

        wordDrawer.closeDrawer(Gravity.START)
    }

    fun CloseWordDrawer() {
        selectedWordId = -1
        var resume = false

        val text = findViewById<EditText>(R.id.comment).text.toString()
        var comment = text.trim()

        // A non-empty note moves an unseen word to unknown; a pending grading choice below
        // overrides this.
        if (!comment.isEmpty()) {
            if( wordLeitnerPack.word!!.stat == WordData.STAT_UNSEEN )
                wordLeitnerPack.word!!.stat = WordData.STAT_UNKNOWN
        }

        wordLeitnerPack.word!!.comment = comment

        when (panelButtonPressed) {
            PanelButton.KNOWN -> {
                wordLeitnerPack.word!!.stat = WordData.STAT_KNOWN
                resume = true
            }
            PanelButton.UNKNOWN -> {
                wordLeitnerPack.word!!.stat = WordData.STAT_UNKNOWN
                resume = true
            }
            PanelButton.LEITNER -> {
                // For Leitner the resume flag is whatever AddLeitner returns, and the word is
                // marked unknown.
                resume = DatabaseManager.AddLeitner(wordLeitnerPack.word!!.id, selectedSentenceAddr, selectedSentence, WeakReferenceHandler(leitnerHandler))
                wordLeitnerPack.word!!.stat = WordData.STAT_UNKNOWN
            }
            PanelButton.NONE -> {
                resume = true
            }
        }

        // The pending choice is cleared before UpdateWord, so the next drawer opening starts from
        // NONE; UpdateWord reads the choice as it was.
        val pressed = panelButtonPressed
        panelButtonPressed = PanelButton.NONE

        // Because && short-circuits, UpdateWord is not called when resume is false; its third
        // argument is false only when the word has no Leitner entry and none was added now.
        // Playback resumes only if the save reports true and the user had been playing.
        if (resume && DatabaseManager.UpdateWord(wordLeitnerPack.word!!, WeakReferenceHandler(getWordLeitnerHandler),
                        !(wordLeitnerPack.leitner == null && pressed != PanelButton.LEITNER)) && lastUserPlayingState)
            Resume(null)

        // Clears focus from the note and hides the keyboard, which may still be open from editing
        // the note.
        findViewById<EditText>(R.id.comment).clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(findViewById<EditText>(R.id.comment).windowToken,
                        0)
    }

    //pause play
    fun Pause(v: View?) {
        audioPlayerSrv?.Pause()
    }

    //resume play
    fun Resume(v: View?) {
        audioPlayerSrv?.Play()
    }

    /**
     * While playing, the pause icon is shown, auto scroll follows the preference and catches up to
     * playerPosition, and the screen stays on; while paused, auto scroll is off and the screen may
     * sleep.
     */
    fun HandlePlayPauseChange() {
        val but = findViewById<ImageButton>(R.id.play_pause)
        if (isPlaying) {
            but.setImageResource(R.drawable.pause)
            but.setOnClickListener { Pause(null) }
            lessonText.hlWebView.autoScroll = autoScroll
            lessonText.hlWebView.SetCurrentAutoScroll(playerPosition)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            but.setImageResource(R.drawable.play)
            but.setOnClickListener { Resume(null) }
            lessonText.hlWebView.autoScroll = false
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    //skipping sentence
    fun Skip(v: View) {
        when (v.id) {
            R.id.previousSentence -> audioPlayerSrv?.SkipToPrevious()
            R.id.nextSentence -> audioPlayerSrv?.SkipToNext()
        }
    }

    override fun onPause() {
        super.onPause()

        // Leaving the screen before all three stages have finished closes the player instead of
        // keeping a half-loaded screen.
        if ((!mediaInit || !textInit || !partInit) && !isFinishing)
            SoftExitPlayer()

    }

    override fun onDestroy() {
        super.onDestroy()
        ELog.Log("destroying player activity")
        // Removes every pending post, which stops the Refresher loop.
        handler.removeCallbacksAndMessages(null)
        // Unbinds only when a service connection was made.
        if (audioPlayerSrv != null) {
            ELog.Log("player activity unbinding service")
            unbindService(audioPlayerConnection)
            audioPlayerSrv?.SetListener(null)
            audioPlayerSrv = null
        }
    }

    override fun onBackPressed() {
        // Back first closes an open word drawer, which applies the pending choice through
        // CloseWordDrawer.
        if (wordDrawer.isDrawerOpen(Gravity.START)) {
            selectedWordId = -1
            wordDrawer.closeDrawer(Gravity.START)
        } else onBackPressed(true)
    }

    fun onBackPressed(shouldExit: Boolean) {
        ELog.Log("player activity on back")
        // A fully loaded player asks for confirmation before exiting; during loading, back exits
        // at once.
        if ( mediaInit && textInit && partInit)
            MaterialDialog.Builder(this)
                    .title(R.string.sure)
                    .content(R.string.sureClosePlayer)
                    .positiveText(R.string.yes)
                    .onPositive { dialog, which ->
                        audioPlayerSrv?.Pause()
                        SoftExitPlayer()
                    }
                    .negativeText(R.string.no)
                    .show()
        else
            SoftExitPlayer()
    }

    fun SoftExitPlayer() {
        // The empty string clears the saved player state, so the last lesson is no longer
        // recorded.
        SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()
        finish()
    }

    /**
     * Reads the toggle's checked state and saves it; the web view scrolls automatically only while
     * media is playing.
     */
    fun AutoScroll(v: View?) {
        autoScroll = autoScrollButton.isChecked
        autoScrollUpdateMessageShown = false
        SettingsManager.userPreferences.edit().putBoolean("pref_auto_scroll", autoScroll).commit()
        lessonText.hlWebView.autoScroll = autoScroll && isPlaying
        lessonText.hlWebView.SetCurrentAutoScroll(playerPosition)
    }
}
