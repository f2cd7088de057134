// The phone's media session service, which Robolectric leaves out: a MediaController reads the
// metadata and playback state that its MediaSession set, and the media buttons it dispatches reach
// that session as the service hands them on (MediaSession.dispatchMediaButton, from this app).
package host

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.media.session.MediaSessionManager
import android.os.Process
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.lang.ref.WeakReference

@Implements(MediaSession::class)
class ShadowMediaSessionHost : ShadowMediaSession() {
    @RealObject
    lateinit var session: MediaSession
    var sessionMetadata: MediaMetadata? = null
    var sessionState: PlaybackState? = null

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        sessionMetadata = metadata
        Register()
        reflector(SessionReflector::class.java, session).setMetadata(metadata)
    }

    @Implementation
    fun setPlaybackState(state: PlaybackState?) {
        sessionState = state
        Register()
        reflector(SessionReflector::class.java, session).setPlaybackState(state)
    }

    private fun Register() = synchronized(sessions) {
        sessions.removeAll { it.get() == null }
        if (sessions.none { it.get() === session }) sessions.add(WeakReference(session))
    }

    companion object {
        private val sessions = ArrayList<WeakReference<MediaSession>>()

        /** The live session that token names, the newest first. */
        fun Of(token: MediaSession.Token?): ShadowMediaSessionHost? = synchronized(sessions) {
            sessions.mapNotNull { it.get() }.lastOrNull { it.sessionToken === token || it.sessionToken == token }
        }?.let { Shadow.extract<ShadowMediaSessionHost>(it) }
    }

    @ForType(MediaSession::class)
    interface SessionReflector {
        @Direct
        fun setMetadata(metadata: MediaMetadata?)

        @Direct
        fun setPlaybackState(state: PlaybackState?)

        fun dispatchMediaButton(caller: MediaSessionManager.RemoteUserInfo, intent: Intent)
    }
}

@Implements(MediaController::class)
class ShadowMediaControllerHost : ShadowMediaController() {
    @RealObject
    lateinit var controller: MediaController

    private fun Session() = ShadowMediaSessionHost.Of(controller.sessionToken)

    @Implementation
    override fun getMetadata(): MediaMetadata? = Session()?.sessionMetadata ?: super.getMetadata()

    @Implementation
    override fun getPlaybackState(): PlaybackState? = Session()?.sessionState ?: super.getPlaybackState()

    @Implementation
    fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        // Once a live session is found, any key event is handed to it and true is returned;
        // Android's MediaController returns false for a key that is not a media session key, and
        // for those keys the event never reaches the session.
        val session = Session()?.session ?: return false
        reflector(ShadowMediaSessionHost.SessionReflector::class.java, session).dispatchMediaButton(
                MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid()),
                Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent))
        return true
    }
}
