/*
 * Creates the playback service, records every message it sends to its listener in events, and
 * drives it through Play, Pause, notification actions, audio focus changes and broadcasts. playing
 * loads a file whose 6000 ms duration is registered with ShadowMediaPlayer, then waits for
 * initialization and for playback to start. last reads the latest payload of one message type. The
 * waits use live, which advances the device clock as real time passes, so the player's timed
 * messages arrive.
 */
package com.talvelio.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.support.v4.content.LocalBroadcastManager
import com.talvelio.common.AudioPlayerService
import com.talvelio.common.AudioPlayerService.AudioPlayerMessageType
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Job 26: the audio playback service: notification, media buttons, audio focus, repeat, stop on sync. */
class AudioServiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new test instance per test method gives each test an empty list.
     */
    private val events = ArrayList<Pair<AudioPlayerMessageType, Any?>>()
    /**
     * Null both when the type never arrived and when its last payload was null.
     */
    private fun last(type: AudioPlayerMessageType) = events.lastOrNull { it.first == type }?.second

    /** The service as the player binds it, with a 6 s lesson loaded and playing; a plain audio has no [milestone] nor [ids]. */
    private fun playing(milestone: FloatArray? = floatArrayOf(0f, 2.5f, 2.5f, 5.5f), ids: IntArray? = intArrayOf(1, 1001, 1011)): AudioPlayerService {
        // The content is 64 zero bytes; the 6000 ms duration comes from the MediaInfo registered
        // for this file.
        val file = File(app.filesDir, "audio1011.mp3").apply { writeBytes(ByteArray(64)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(6000, 0))
        val service = Robolectric.setupService(AudioPlayerService::class.java)
        service.SetListener { type, obj -> events.add(type to obj) }
        service.LoadAudio(file.path, "Hello Anna", "", milestone, ids, 1)
        // ON_INITIALIZED carries the duration as a Long, so it is compared with 6000L, not with
        // 6000.
        assertTrue(live(5000) { last(AudioPlayerMessageType.ON_INITIALIZED) == 6000L })
        service.Play()
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == true })
        return service
    }

    /** Sends a notification action as the system does, then hands the service the start it asked for. */
    private fun tap(service: AudioPlayerService, action: Int) {
        // Sending the action's PendingIntent only records a service start; onStartCommand is then
        // called by hand with that intent.
        shadowOf(service).lastForegroundNotification.actions[action].actionIntent.send()
        live(500)
        val start = shadowOf(app).nextStartedService ?: throw AssertionError("the action started no service")
        assertEquals(AudioPlayerService::class.java.name, start.component!!.className)
        service.onStartCommand(start, 0, 1)
    }

    @Test
    fun theNotificationShowsAndItsButtonsControlPlayback() {
        val service = playing()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER, shadowOf(service).lastForegroundNotificationId)
        // Action indices are 0 repeat, 1 previous, 2 pause and 3 next; tap uses these numbers.
        assertEquals(listOf(R.string.repeat, R.string.previous, R.string.pause, R.string.next).map { app.getString(it) },
                notification.actions.map { it.title.toString() })

        tap(service, 2) // pause
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == false })
        // Reads the notification now shown, whose index 2 action must have turned into play.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER)
        assertEquals(app.getString(R.string.play), shown.actions[2].title.toString())

        tap(service, 0) // repeat: off -> sentence
        // The repeat payload is the mode's ordinal, not the enum value.
        assertEquals(AudioPlayerService.RepeatMode.SENTENCE.ordinal, last(AudioPlayerMessageType.ON_REPEAT_MODE_CHANGE))
    }

    @Test
    fun anotherAppTakingTheAudioFocusPausesUntilItIsBack() {
        val service = playing()
        // Takes the focus request the service made when it started playing and calls its listener
        // directly, as the system would.
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.audioFocusRequest
        focus.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == false })
        focus.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == true })
        service.Stop()
    }

    @Test
    fun aSyncWithASiblingAppStopsPlayback() {
        val service = playing()
        // The sync arrives through the local broadcast manager, not as a system broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ZApplication.ACTION_SYNC))
        assertTrue(live(3000) { events.any { it.first == AudioPlayerMessageType.ON_STOP } })
        // Stopping must also stop the service itself and remove its notification, leaving none
        // shown.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    }

    @Test
    fun aPlainAudioPlaysAndPauses() {
        // Null milestones and ids load a plain audio; a seek to 3000 ms followed by Pause must
        // still report the pause.
        val service = playing(null, null)
        live(1000)
        service.SeekTo(3000L)
        service.Pause()
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == false })
    }

    @Test
    fun unpluggingTheHeadphonesPausesAlsoAfterAPause() {
        val service = playing()
        // A full pause and play first, so the noisy broadcast is checked on a service that has
        // already paused once.
        service.Pause()
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == false })
        service.Play()
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == true })
        // Unlike the sync, this goes through the app's sendBroadcast.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(live(3000) { last(AudioPlayerMessageType.ON_PLAY_PAUSE) == false })
        service.Stop()
    }
}
