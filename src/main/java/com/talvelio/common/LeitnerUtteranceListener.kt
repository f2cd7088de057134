/*
 * Passes text-to-speech progress callbacks to the given LeitnerActivity, posting each update to
 * the activity's handler so it runs on that handler's thread rather than the speech engine's
 * callback thread. onStart sets isTTSPlaying to true, while onDone and both onError variants set
 * it to false, with the error variants also logging. Each callback then calls
 * HandlePlayPauseChange so the activity can react to the new flag.
 */
package com.talvelio.common

import android.annotation.TargetApi
import android.os.Build
import android.speech.tts.UtteranceProgressListener
import com.exception.ELog

class LeitnerUtteranceListener(activity: LeitnerActivity) :
    UtteranceProgressListener() {
    private val activity: LeitnerActivity
    override fun onDone(utteranceId: String) {
        activity.handler.post(Runnable {
            activity.isTTSPlaying = false
            activity.HandlePlayPauseChange()
        })
    }

    override fun onError(utteranceId: String) {
        ELog.Log("*** tts error ***")
        ELog.Log(utteranceId)
        activity.handler.post(Runnable {
            activity.isTTSPlaying = false
            activity.HandlePlayPauseChange()
        })
    }

    /**
     * This two-argument overload also logs the engine's error code; the annotation marks it for
     * Lollipop, the API level where this callback was introduced.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onError(utteranceId: String, errorCode: Int) {
        ELog.Log("*** tts error ***")
        ELog.Log("*** tts error 2 ***")
        ELog.Log("$utteranceId   code: $errorCode")
        activity.handler.post(Runnable {
            activity.isTTSPlaying = false
            activity.HandlePlayPauseChange()
        })
    }

    override fun onStart(utteranceId: String?) {
        activity.handler.post(Runnable {
            activity.isTTSPlaying = true
            activity.HandlePlayPauseChange()
        })
    }

    init {
        this.activity = activity
    }
}
