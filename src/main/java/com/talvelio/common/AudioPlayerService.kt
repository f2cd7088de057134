/*
 * Plays one local media file with ExoPlayer as a bound Android service, mirrors its state into a
 * MediaSessionCompat and a media-style notification, and reports events to a single listener
 * callback. LoadAudio builds a fresh, paused player for each file. Play asks for audio focus
 * before setting playWhenReady. ExoPlayer state callbacks are posted to the main handler, where
 * lastPlayingStatus turns them into single OnPlay and OnPause transitions that start or cancel
 * timers. In normal mode a 500 ms timer reports position, saves listening statistics and tracks
 * milestone pairs. In slice mode playback runs from startPos to endPos and then stops, and OnStop
 * releases focus, session, notification and the sync receiver.
 */
package com.talvelio.common

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.SurfaceView
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.exception.ELog
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.manage.DatabaseManager
import com.talvelio.common.util.MediaNotification
import com.talvelio.common.util.MediaStyleHelper
import com.talvelio.common.util.ZApplication

import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * Implementing the focus and player listener interfaces routes both the system's audio focus
 * changes and ExoPlayer's events to this one service instance.
 */
class AudioPlayerService : Service(), AudioManager.OnAudioFocusChangeListener, Player.EventListener {
    private lateinit var audioManager: AudioManager
    private lateinit var focusRequest: AudioFocusRequest
    private lateinit var mediaSessionCompat: MediaSessionCompat
    /**
     * Reused by SetMediaPlaybackState, where each call overwrites both the actions and the state
     * before building.
     */
    private val playbackStateBuilder = PlaybackStateCompat.Builder()
    private lateinit var handler: Handler
    private lateinit var filePath: String
    /**
     * The payload depends on the message type: the duration for ON_INITIALIZED, a Boolean for
     * ON_PLAY_PAUSE, a position in ms for ON_TIME_CHANGE and ON_SEEK, a segment index or -1 for
     * ON_MILESTONE_CHANGE, the RepeatMode ordinal for ON_REPEAT_MODE_CHANGE and null for ON_STOP.
     */
    private var listener: ((AudioPlayerMessageType, Any?) -> Unit)? = null
    /**
     * Keys accumulate across loads because the builder is never cleared; each setMetadata call
     * builds a snapshot of everything put so far.
     */
    val mediaMetadataBuilder = MediaMetadataCompat.Builder()
    /**
     * Built once in onCreate so the notification's repeat PendingIntent and onStartCommand compare
     * against the same string.
     */
    private lateinit var REPEAT_MODE_ACTION : String
    private var player : SimpleExoPlayer? = null
    private var frame : AspectRatioFrameLayout? = null
    private lateinit var lessonName : String
    /**
     * Listening time in ms not yet saved to statistics; startTime is the elapsedRealtime mark it
     * is measured from.
     */
    private var elapsedTime = 0L
    private var startTime = 0L
    private var idList : IntArray? = null
    private var courseLevel = 0
    private var refresher : Timer? = null
    /**
     * Flat list of pairs in seconds: index 2k holds the start and 2k+1 the end of segment k, as
     * HandleMilestones reads it.
     */
    private var milestone : FloatArray? = null
    /**
     * Always even, the index of the current segment's start; lastSentMilestone holds the last
     * segment index passed to the listener.
     */
    private var lastMilestone = 0
    private var lastSentMilestone = 0
    private var app_title : String? = null
    private var serviceIsForeground = false
    /**
     * Always advertised to the session; SetMediaPlaybackState adds ACTION_PAUSE while playing or
     * ACTION_PLAY while paused.
     */
    private val playbackstateDefaultActions =  PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
    /**
     * The last state reported through OnPlay or OnPause, so repeated player callbacks with the
     * same state produce a single transition.
     */
    internal var lastPlayingStatus = false
    internal var notificationIsVisible = false
    /**
     * In slice mode no metadata, notification, statistics or milestone tracking is done; startPos
     * and endPos bound playback in ms.
     */
    private var sliceMode = false
    //keeps the ready state from being reported as initialization more than once per loaded media
    private var playerInitialized = false
    private var startPos: Int = 0
    private var endPos: Int = 0
    private var numClients: Int = 0
    private var sliceEndChecker : Timer? = null
    //audio focus change relevant attributes
    private var resumeAfterGain = false
    /**
     * Set when the focus request was answered as delayed; resumeAfterGain is set when a transient
     * loss paused active playback. AUDIOFOCUS_GAIN resumes if either is set.
     */
    private var playbackDelayed = false
    /**
     * Serializes Play's handling of the focus request result with onAudioFocusChange, which both
     * read and write the focus flags and focusLossRelease.
     */
    private val focusLock = Any()
    /**
     * The pending timer task started by a focus loss; cancelled when focus returns or Play obtains
     * focus again.
     */
    private var focusLossRelease : TimerTask? = null
    /**
     * Written in the Glide callback and read inside posted handler blocks, so the write is marked
     * volatile.
     */
    @Volatile
    internal var thumbnailBitmap : Bitmap? = null

    /**
     * Event kinds sent to the listener; see the listener field for what each payload holds.
     */
    enum class AudioPlayerMessageType {
        ON_INITIALIZED,
        ON_PLAY_PAUSE,
        ON_STOP,
        ON_TIME_CHANGE,
        ON_SEEK,
        ON_MILESTONE_CHANGE,
        ON_REPEAT_MODE_CHANGE
    }

    /**
     * Returns the service object itself, so an in-process client calls its public methods
     * directly.
     */
    inner class AudioPlayerBinder() : Binder(){
        fun getService () : AudioPlayerService {
            return this@AudioPlayerService
        }
    }

    /**
     * Order matters: ToggleRepeatMode cycles by ordinal and ON_REPEAT_MODE_CHANGE sends the
     * ordinal.
     */
    enum class RepeatMode {
        OFF,
        SENTENCE,
        LESSON
    }

    private var repeatMode = RepeatMode.OFF

    /**
     * Any local ACTION_SYNC broadcast stops playback; registered in onCreate and LoadAudio,
     * removed in OnStop.
     */
    val outOfSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Stop()
        }
    }
    /**
     * Handler() binds to the looper of the thread running onCreate, so every posted block runs on
     * that thread.
     */
    override fun onCreate() {
        super.onCreate()
        ELog.Log("audio service creating")
        app_title = resources.getString(R.string.app_title)
        handler = Handler()
        LocalBroadcastManager.getInstance(this).registerReceiver(outOfSyncReceiver,
                IntentFilter(ZApplication.ACTION_SYNC))
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // focusRequest is built only on Android O and later, and each use of it in Play and OnStop
        // sits behind the same version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build()
        }
        // The flags let the session receive media buttons and transport controls, which
        // mediaSessionCallback routes to the public methods.
        mediaSessionCompat = MediaSessionCompat(applicationContext, "eel")
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSessionCompat.setCallback(mediaSessionCallback)
        mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())
        val noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // Registration failures are swallowed, and OnPlay registers the receiver again anyway.
        try {
            registerReceiver(noisyReceiver, noisyIntentFilter)
        } catch(e : Exception){}

        REPEAT_MODE_ACTION = "${packageName}player.REPEAT_MODE"
    }

    /**
     * Removing the app's task stops playback and asks the service to stop.
     */
    @Override
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Stop()
    }

    /**
     * After this the player is null and the session is released; the service object is not reused.
     */
    @Override
    override fun onDestroy() {
        super.onDestroy()
        mediaSessionCompat.release()
        player?.release()
        player = null
        ELog.Log("audio service destroy")
    }

    /**
     * A null intent, as delivered when the system restarts a START_STICKY service, is ignored. The
     * notification's repeat action toggles repeat mode. Any other intent goes to
     * MediaButtonReceiver.handleIntent, which dispatches a media button key event to the session
     * callback.
     */
    @Override
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ELog.Log("onStartCommand")
        if (intent == null) return Service.START_STICKY
        if (intent.action != null && intent.action == REPEAT_MODE_ACTION) {
            ToggleRepeatMode()
            return Service.START_STICKY
        }
        ELog.Log("onStartCommand ${intentToString(intent)}")
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent)
        return Service.START_STICKY
    }

    /**
     * Builds a one-line description for logging, for example "action: X data: null extras: k=v ".
     */
    fun intentToString(intent: Intent): String {
        var ans = ""
        ans += "action: " + intent.action
        ans += " data: " + intent.dataString
        ans += " extras: "
        for (key in intent.extras.keySet())
            ans += key + "=" + intent.extras.get(key) + " "
        return ans
    }

    /**
     * Every bind receives the same binder object.
     */
    override fun onBind(intent: Intent): IBinder {
        ELog.Log("audio service onbind")
        return playerBind
    }

    override fun onRebind(intent: Intent) {
        ELog.Log("audio service onRebind")
        super.onRebind(intent)
    }

    /**
     * Unbinding stops playback, and returning false means later binds call onBind, not onRebind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        ELog.Log("audio service onunbind")
        numClients--
        Stop()
        return false
    }

    /**
     * Exposes the session token so a client can attach a controller to this session.
     */
    fun GetSessionToken(): MediaSessionCompat.Token {
        return mediaSessionCompat.sessionToken
    }

    /// <summary>
    /// Initialize ExoPlayer.
    /// </summary>
    private fun InitMusicPlayer(){
        // Builds a new player for filePath, which LoadAudio must have set first because it is
        // lateinit.
        numClients++
        val renderersFactory = DefaultRenderersFactory(this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        val trackSelector = DefaultTrackSelector()
        val userAgent = Util.getUserAgent(this, "ExoPlayerIntro")
        // The media is always a local file, wrapped as a file URI.
        val videoUri = Uri.fromFile(File(filePath))

        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        val extractorsFactory = DefaultExtractorsFactory()
        val videoSource = ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null)

        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector)
        frame?.resizeMode =  AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Video goes to the frame's first child, which must be a SurfaceView when a frame is
        // given; with no frame the surface is null and only audio plays.
        player?.setVideoSurfaceView(frame?.getChildAt(0) as SurfaceView?)
        player?.addVideoListener(object : SimpleExoPlayer.VideoListener {
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                // The frame's second child is hidden once video size is known, and the aspect
                // ratio is width over height, for example 1280 by 720 gives about 1.78.
                frame?.getChildAt(1)?.visibility = View.GONE
                frame?.setAspectRatio(width.toFloat()/height)
            }
            override fun onRenderedFirstFrame() {
            }
        })
        // Prepared paused, so playback begins only after Play sets playWhenReady through
        // StartPlayback.
        player?.prepare(videoSource)
        player?.playWhenReady = false
        player?.addListener(this)
    }

    /**
     * Seeks and the loop back to the start under REPEAT_MODE_ONE both arrive here and are reported
     * on the handler thread.
     */
    override fun onPositionDiscontinuity(reason: Int) {
        handler.post { OnSeek() }
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        ELog.Log("audio player service error ${error?.message ?: "NA"}")
    }

    /**
     * All handling is posted so it runs on the handler thread, the same one as the timers' posted
     * work.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        handler.post {
            // ExoPlayer reports an unknown duration as a negative value, so initialization waits
            // for a known positive duration, once per loaded file.
            if (playbackState == Player.STATE_READY && player?.duration ?: 0 > 0 && !playerInitialized) {
                playerInitialized = true
                ELog.Log("audio player initialized and ready ${player?.duration}")
                OnInitialized()
            }
            // Buffering while playWhenReady is true changes nothing; the play transition comes
            // only when the player is ready.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                if (!lastPlayingStatus) {
                    lastPlayingStatus = true
                    OnPlay()
                }
            } else if (!playWhenReady) {
                if (lastPlayingStatus) {
                    lastPlayingStatus = false
                    OnPause()
                }
            }
            // Reaching the end stops the service; under REPEAT_MODE_ONE the player loops instead
            // of ending.
            if (playbackState == Player.STATE_ENDED){
                ELog.Log("audio service complete playing")
                Stop()
            }
        }
    }

    /**
     * Stores the parameters, resets milestone counters, sets the title and default icon unless in
     * slice mode, replaces any existing player with a new paused one, and starts an asynchronous
     * thumbnail load that updates the notification and metadata when it arrives.
     */
    fun LoadAudio (filePath : String, lessonName : String = "", thumbnailUrl: String = "", milestone: FloatArray? = null,
                   idList: IntArray? = null, courseLevel: Int = 0, sliceMode : Boolean = false, startPos : Int = 0,
                   endPos : Int = 0, frame: AspectRatioFrameLayout? = null) {
        ELog.Log("audio service loading mode: ${if (sliceMode) "slice" else "normal"} audio: $filePath start: $startPos end: $endPos")
        this.lessonName = lessonName
        this.milestone = milestone
        this.idList = idList
        // A stop removed the sync receiver; new audio listens for a sync again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(outOfSyncReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(outOfSyncReceiver, IntentFilter(ZApplication.ACTION_SYNC))
        this.courseLevel = courseLevel
        this.filePath = filePath
        this.sliceMode = sliceMode
        this.startPos = startPos
        this.endPos = endPos
        this.frame = frame
        lastMilestone = 0
        lastSentMilestone = 0
        if (!sliceMode) {
            mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, lessonName)
            mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                    BitmapFactory.decodeResource(resources, R.drawable.icon_notify))
            mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())
        }
        // The listener is removed before release so the old player's last callbacks do not reach
        // this service; the flags are reset so the new file reports initialization and play again.
        if (player != null) {
            ELog.Log("audio player reinitializing media")
            player?.playWhenReady = false
            player?.removeListener(this)
            player?.release()
            player = null
            playerInitialized = false
            lastPlayingStatus = false
        }
        InitMusicPlayer()
        player?.setRepeatMode(Player.REPEAT_MODE_OFF)
        // Glide loads a 100 by 100 bitmap; its notification and metadata update is posted to the
        // handler, and the notification is redrawn only if it is visible.
        Glide.with(this).asBitmap().load(thumbnailUrl).into (object: SimpleTarget<Bitmap>(100,100) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                thumbnailBitmap = resource
                handler.post {
                    if (notificationIsVisible)
                        ShowNotification(lastPlayingStatus)
                    mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, thumbnailBitmap)
                    mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, thumbnailBitmap)
                    mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())
                }
            }
        })
    }

    /**
     * Replaces any earlier listener; passing null detaches it.
     */
    fun SetListener(function: ((AudioPlayerMessageType, Any?) -> Unit)?) {
        listener = function
    }

    /**
     * Rebuilds the player if it is null. In slice mode each start seeks to startPos, so resuming a
     * paused slice restarts it; otherwise the session is activated.
     */
    private fun StartPlayback() {
        if (player == null) {
            ELog.Log("audio player service reinitializing player")
            InitMusicPlayer()
        }
        player?.let {
            it.playWhenReady = true
            if (sliceMode) {
                it.seekTo(startPos.toLong())
            } else {
                mediaSessionCompat.isActive = true
            }
        }
    }

    /**
     * Nothing plays until focus is granted. Both granted and delayed results cancel a pending
     * focus loss task, so an earlier loss cannot stop this new playback. Delayed results arrive
     * only on Android O and later, since only focusRequest accepts delayed gain.
     */
    fun Play() {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest)
        } else
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN)
        synchronized(focusLock) {
            when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    focusLossRelease?.cancel()
                    StartPlayback()
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    // playback starts once the focus is gained
                    playbackDelayed = true
                    focusLossRelease?.cancel()
                }
                else -> {
                    ELog.Log("audio service focus not granted $result")
                }
            }
        }
    }

    /**
     * Only clears playWhenReady; OnPause follows through onPlayerStateChanged.
     */
    fun Pause() {
        ELog.Log("Audio player service pause")
        player?.playWhenReady = false
    }

    /**
     * When playing, OnPause is posted before OnStop, so the handler saves elapsed time and cancels
     * the refresher before the stop cleanup. The player is paused, not released.
     */
    fun Stop() {
        if (player?.playWhenReady == true) {
            player?.playWhenReady = false
            handler.post { OnPause() }
        }
        stopSelf()
        handler.post {
            OnStop()
        }
    }

    /**
     * Ignored in slice mode. Cycling by ordinal: OFF(0) gives SENTENCE(1), and LESSON(2) gives
     * (2+1)%3 = 0, OFF. LESSON loops the whole file through ExoPlayer, while SENTENCE is enforced
     * by HandleMilestones.
     */
    fun ToggleRepeatMode() {
        if (!sliceMode) {
            repeatMode = RepeatMode.values()[(repeatMode.ordinal + 1) % RepeatMode.values().size]
            if (repeatMode == RepeatMode.LESSON)
                player?.setRepeatMode(Player.REPEAT_MODE_ONE)
            else
                player?.setRepeatMode(Player.REPEAT_MODE_OFF)
            OnRepeatModeChange()
        }
    }

    /**
     * Clamps into [0, duration]: -500 becomes 0, and 90000 with a 60000 ms duration becomes 60000.
     * Without a player the bound is 0 and the seek is skipped.
     */
    fun SeekTo(toPositionMs: Long) {
        var seekTo = toPositionMs
        if (seekTo < 0) seekTo = 0.toLong()
        if (seekTo > player?.duration ?: 0) seekTo = player?.duration ?: 0
        player?.seekTo(seekTo)
    }

    /**
     * Jumps to the start of the next pair. With [0,4,5,9,10,14] and lastMilestone 2, index 4 gives
     * 10 s, so 10000 ms; at lastMilestone 4, 6 < 6 fails and nothing happens.
     */
    fun SkipToNext() {
        if (milestone != null && lastMilestone + 2 < milestone!!.size)
            SeekTo((milestone!![lastMilestone + 2] * 1000).toLong())
    }

    /**
     * With [0,4,5,9,10,14] and lastMilestone 2, a position of 7200 ms is 2200 ms past 5 s and
     * seeks to 5000; a position of 5600 ms is only 600 ms past and seeks to index 0, which is 0
     * ms.
     */
    fun SkipToPrevious() {
        if (milestone != null) {
            //more than a second into the current milestone restarts it, otherwise the previous one is played
            if(player!!.currentPosition - milestone!![lastMilestone] * 1000 > 1000)
                SeekTo((milestone!![lastMilestone] * 1000).toLong())
            else if(lastMilestone - 2 >= 0)
                SeekTo((milestone!![lastMilestone - 2] * 1000).toLong())
        }
    }


    /**
     * The player was prepared paused, so the session starts in the paused state; the listener
     * receives the duration in ms.
     */
    private fun OnInitialized() {
        if (!sliceMode) {
            mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player?.duration ?: 0)
            mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())
        }
        listener?.invoke(AudioPlayerMessageType.ON_INITIALIZED, player?.duration ?: 0L)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
        ELog.Log("player OnInitialized")
    }

    /**
     * Slice mode polls for the end of the slice; normal mode starts the refresher, noisy receiver
     * and foreground notification.
     */
    private fun OnPlay() {
        if (sliceMode) {
            sliceEndChecker?.cancel()
            sliceEndChecker = Timer("slice end checker", false)
            // The poll period is a fiftieth of the slice, for example 2000 to 7000 ms polls every
            // 100 ms, so the slice must be at least 50 ms long because scheduleAtFixedRate rejects
            // a period of zero.
            sliceEndChecker?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    handler.post{
                        val currentPlayer = player
                        if (currentPlayer != null && currentPlayer.currentPosition >= endPos) {
                            Stop()
                        }
                    }
                }
            },0L, ((endPos - startPos)/50).toLong())
        } else {
            // Unregistering first keeps a single registration across repeated plays.
            try {
                unregisterReceiver(noisyReceiver)
            } catch(e : Exception){}
            registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            // Restarting the mark excludes paused time from elapsedTime.
            startTime = SystemClock.elapsedRealtime()
            refresher?.cancel()
            refresher = Timer("periodic position message and saving", false)
            // Runs on a timer thread but posts its work, so listener calls and session updates
            // stay on the handler thread.
            refresher?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    handler.post{
                        listener?.invoke(AudioPlayerMessageType.ON_TIME_CHANGE, player?.currentPosition ?: 0)
                        SetMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                        HandleTimeElapsed()
                        HandleMilestones()
                    }
                }
            },0L, 500L)
            // Playing state shows the pause button and puts the service in the foreground.
            ShowNotification(true)
        }
        listener?.invoke(AudioPlayerMessageType.ON_PLAY_PAUSE, true)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
        ELog.Log("player onPlay")
    }

    /**
     * Normal mode cancels the refresher, saves elapsed time with force, and redraws a visible
     * notification with the play button, which also leaves the foreground.
     */
    private fun OnPause() {
        if (!sliceMode){
            refresher?.cancel()
            HandleTimeElapsed(true)
            try {
                // The noisy receiver is removed at a non-slice pause and registered again at the
                // next play. The try block absorbs the error when it is already unregistered.
                unregisterReceiver(noisyReceiver)
            } catch(e : Exception){}
            if (notificationIsVisible)
                ShowNotification(false)
        }
        listener?.invoke(AudioPlayerMessageType.ON_PLAY_PAUSE, false)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
        ELog.Log("player onPause")
    }

    /**
     * Reports only changes: sending 3 after 3 does nothing, while -1 after 3 is sent. -1 means the
     * position is before the current segment's start.
     */
    private fun OnMilestone(thisMilestone : Int) {
        if (lastSentMilestone != thisMilestone)
            listener?.invoke(AudioPlayerMessageType.ON_MILESTONE_CHANGE, thisMilestone)
        lastSentMilestone = thisMilestone
    }

    /**
     * Milestones are recomputed immediately rather than waiting for the next 500 ms tick.
     */
    private fun OnSeek(){
        listener?.invoke(AudioPlayerMessageType.ON_SEEK, player?.currentPosition ?: 0)
        SetMediaPlaybackState((if (player?.playWhenReady == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED))
        if (!sliceMode) HandleMilestones()
    }

    /**
     * The notification is redrawn so the repeat icon matches the new mode.
     */
    private fun OnRepeatModeChange() {
        listener?.invoke(AudioPlayerMessageType.ON_REPEAT_MODE_CHANGE, repeatMode.ordinal)
        ShowNotification(lastPlayingStatus)
    }

    /**
     * Cancels both timers, releases audio focus, deactivates the session, removes the notification
     * and resets the foreground flags. The sync receiver stays off until the next LoadAudio.
     */
    private fun OnStop()  {
        listener?.invoke(AudioPlayerMessageType.ON_STOP, null)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED)
        sliceEndChecker?.cancel()
        refresher?.cancel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            audioManager.abandonAudioFocusRequest(focusRequest)
        else
            audioManager.abandonAudioFocus(this)
        mediaSessionCompat.isActive = false
        NotificationManagerCompat.from(this)?.cancel(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER)
        serviceIsForeground = false
        notificationIsVisible = false
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(outOfSyncReceiver)
        } catch(e : Exception){}
        ELog.Log("player onStop")
    }

    /**
     * Notification buttons, headset buttons and other controllers reach the same public methods
     * that bound clients call.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()
            Play()
        }

        override fun onPause() {
            super.onPause()
            Pause()
        }

        override fun onStop() {
            super.onStop()
            Stop()
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            SeekTo(pos)
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            SkipToNext()
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            SkipToPrevious()
        }
    }

    /**
     * One binder, returned by every onBind.
     */
    private val playerBind = AudioPlayerBinder()

    /**
     * Each Timer here runs its task on its own thread; Stop only posts work to the handler, and
     * the flag writes happen under focusLock.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        synchronized(focusLock) {  // Handle all the different focus changes
            when (focusChange) {
                // A lasting loss pauses and stops the service if focus has not returned within
                // 30000 ms.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    ELog.Log("audio player service AUDIOFOCUS_LOSS")
                    // We have lost focus for a long time. Pause now and stop if focus is not back within 30 seconds
                    resumeAfterGain = false
                    playbackDelayed = false
                    player?.playWhenReady = false
                    focusLossRelease?.cancel()
                    val timer = Timer("focus loss release")
                    val task = object: TimerTask() {
                        override fun run() {
                            ELog.Log("releasing player due to focus loss")
                            Stop()
                        }
                    }
                    timer.schedule(task, 30000L)
                    focusLossRelease = task
                }
                // A short loss pauses and resumes on regain only if the player was playing; after
                // 50000 ms resuming is abandoned.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    ELog.Log("audio player service AUDIOFOCUS_LOSS_TRANSIENT")
                    // We have lost focus for now. Pause, and resume on gain unless it takes longer than 50 seconds
                    resumeAfterGain = player?.playWhenReady ?: false
                    playbackDelayed = false
                    player?.playWhenReady = false
                    val timer = Timer("focus loss release")
                    val task = object: TimerTask() {
                        override fun run() {
                            resumeAfterGain = false
                        }
                    }
                    timer.schedule(task, 50000L)
                    focusLossRelease = task

                }
                // Ducking halves the volume without pausing; AUDIOFOCUS_GAIN restores 1.0.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    ELog.Log("audio player service AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    // We are allowed to "duck" under the new focus - so we can continue
                    // playing as long we reduce the volume.
                    player?.volume = 0.5f
                }
                // Regaining focus cancels the pending loss task, resumes after a transient loss or
                // a delayed request, and clears both flags.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    ELog.Log("audio player service AUDIOFOCUS_GAIN")
                    focusLossRelease?.cancel()
                    // We have gained focus, we resume playback if we need to
                    if (resumeAfterGain || playbackDelayed)
                        StartPlayback()
                    // restore our initial volume
                    player?.volume = 1.0f

                    resumeAfterGain = false
                    playbackDelayed = false
                }
            }
        }
    }

    //do not duplicate functionality, stick to the handler functions
    private val noisyReceiver = object : BroadcastReceiver() {
        // Unplugging headphones only clears playWhenReady; the pause then reaches OnPause through
        // onPlayerStateChanged.
        override fun onReceive(context: Context, intent: Intent) { player?.playWhenReady = false }
    }

    /**
     * Adds the time since startTime and, outside slice mode, saves once more than 15 s have
     * accumulated or when forced at pause.
     */
    fun HandleTimeElapsed(forced : Boolean = false){
        handler.post {
            elapsedTime += SystemClock.elapsedRealtime() - startTime
            startTime = SystemClock.elapsedRealtime()
            // Saves seconds listened, listened time over duration, and a resume position. For
            // example 16000 ms against 600000 gives 16 s and about 0.027; below the threshold time
            // keeps accumulating.
            if ((elapsedTime.toFloat() > 15000 || forced) && !sliceMode) {
                val duration : Long = player?.duration ?: 0
                if (duration != 0L && elapsedTime != 0L) {
                    val elapsedTimeRounded : Float = elapsedTime.toFloat()
                    elapsedTime = 0
                    // A position within the last 1 percent resets the resume point: with 600000 ms
                    // duration, 595000 is at least 594000 and saves 0, while 300000 saves 300000.
                    val newSeek = if ((player?.currentPosition ?: -1) >= duration * 0.99) 0.toLong() else player?.currentPosition ?: -1
                    ELog.Log("elapse time rounded ${elapsedTimeRounded/1000}")
                    DatabaseManager.UpdateStatistics(idList ?: IntArray(0), courseLevel, elapsedTimeRounded/1000,
                            elapsedTimeRounded/duration, newSeek,null)
                }
            }
        }
    }

    /**
     * Moves lastMilestone by whole pairs until it brackets the position. Any non-null array needs
     * at least one pair, because milestone[lastMilestone + 1] is always read.
     */
    internal fun HandleMilestones() {
        // Audio loaded without milestones has none to follow.
        val milestone = milestone ?: return
        val oldMilestone = lastMilestone
        val now : Float = (player?.currentPosition ?: 0)/1000.0f
        // With [0,4,5,9,10,14] at 7.2 s from index 0: end 4 < 7.2 moves to 2, end 9 stops; start 5
        // is not past 7.2, so segment 1 is reported. At 4.5 s index 0 is kept, and because 4.5 > 4
        // nothing is reported.
        while (lastMilestone < milestone.size - 2 && milestone[lastMilestone + 1] < now)
            lastMilestone += 2
        while (lastMilestone > 0 && milestone[lastMilestone] > now)
            lastMilestone -= 2
        // Past the end of the bracketing pair nothing is reported, so the listener keeps the last
        // value.
        if (now <= milestone[lastMilestone + 1]) {
            if (now >= milestone[lastMilestone])
                OnMilestone(lastMilestone / 2)
            else
                OnMilestone(-1)
        }
        // Sentence repeat undoes a forward move: repeating 5 to 9 s, reaching 9.3 s moves the
        // index to 4, which is reset to 2 and seeks to 5000 ms.
        if (repeatMode == RepeatMode.SENTENCE && lastMilestone > oldMilestone) {
            lastMilestone = oldMilestone
            SeekTo ((milestone[lastMilestone] * 1000).toLong())
        }
    }

    /**
     * Adds the opposite action to the defaults for playing or paused; any other state gets the
     * defaults only.
     */
    internal fun SetMediaPlaybackState(state: Int) {
        when (state) {
            PlaybackStateCompat.STATE_PLAYING ->
                playbackStateBuilder.setActions(playbackstateDefaultActions or PlaybackStateCompat.ACTION_PAUSE)
            PlaybackStateCompat.STATE_PAUSED ->
                playbackStateBuilder.setActions(playbackstateDefaultActions or PlaybackStateCompat.ACTION_PLAY)
            else ->
                playbackStateBuilder.setActions(playbackstateDefaultActions)
        }
        // Speed 1 only while playing lets controllers advance the position between updates; -1
        // stands in for the position without a player.
        playbackStateBuilder.setState (state, player?.contentPosition ?: -1,
                if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f)
        mediaSessionCompat.setPlaybackState(playbackStateBuilder.build())
    }

    /**
     * Does nothing if MediaStyleHelper returns no builder. Actions are added in the order repeat,
     * previous, play/pause, next.
     */
    internal fun ShowNotification (playState: Boolean) {
        val builder = MediaStyleHelper.from(this, mediaSessionCompat, ZApplication.NOTIFICATION_CHANNEL_MEDIA_PLAYER)
        if (builder != null) {
            val repeatIntent = Intent(this, AudioPlayerService::class.java)
            repeatIntent.setAction(REPEAT_MODE_ACTION)
            // The repeat action returns to this service's onStartCommand with REPEAT_MODE_ACTION.
            val pintent = PendingIntent.getService(this, 0, repeatIntent, 0)
            builder.addAction(android.support.v4.app.NotificationCompat.Action(
                    when(repeatMode) {
                        RepeatMode.OFF -> R.drawable.ic_media_repeat_off
                        RepeatMode.LESSON -> R.drawable.ic_media_repeat_lesson
                        RepeatMode.SENTENCE -> R.drawable.ic_media_repeat_sentence
                    }, resources.getString(R.string.repeat), pintent))
            builder.addAction(android.support.v4.app.NotificationCompat.Action(
                    R.drawable.ic_media_previous, resources.getString(R.string.previous),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
            builder.addAction(android.support.v4.app.NotificationCompat.Action(
                    if (playState) R.drawable.ic_media_pause else R.drawable.ic_media_play,
                    resources.getString(if (playState) R.string.pause else R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
            builder.addAction(android.support.v4.app.NotificationCompat.Action(
                    R.drawable.ic_media_next, resources.getString(R.string.next),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
            builder.setSmallActions(1, 2, 3)
            builder.setSmallIcon(R.drawable.icon_notify)
            // CLEAR_TOP with SINGLE_TOP brings an existing PlayerActivity forward rather than
            // stacking a new one.
            val resultIntent = Intent(this, PlayerActivity::class.java)
            resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            builder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT))

            // The first playing call enters the foreground and marks the notification visible;
            // later playing calls only update it.
            if (playState) {
                if (!serviceIsForeground) {
                    serviceIsForeground = true
                    notificationIsVisible = true
                    startForeground(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER, builder.build().notification)
                } else {
                    NotificationManagerCompat.from(this)
                            .notify(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER, builder.build().notification)
                }
            } else{
                // When paused the notification stays posted while stopForeground(false) leaves the
                // foreground.
                NotificationManagerCompat.from(this)
                        .notify(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER, builder.build().notification)
                stopForeground(false)
                serviceIsForeground = false
            }
        }
    }

    /**
     * Events left empty; only state, discontinuity and error events are used.
     */
    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}

    override fun onSeekProcessed() {}

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}
}
