// The phone's media session service, which Robolectric leaves out: a MediaController reads the
// metadata and playback state that its MediaSession set, and the media buttons it dispatches reach
// that session's callback on the callback's handler.
package host

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.view.KeyEvent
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
    var sessionCallback: MediaSession.Callback? = null
    var sessionHandler: Handler? = null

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

    @Implementation
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        sessionCallback = callback
        sessionHandler = handler ?: Handler()
        Register()
        reflector(SessionReflector::class.java, session).setCallback(callback, handler)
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

        @Direct
        fun setCallback(callback: MediaSession.Callback?, handler: Handler?)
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
        val session = Session() ?: return false
        val callback = session.sessionCallback ?: return false
        session.sessionHandler!!.post { callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)) }
        return true
    }
}
