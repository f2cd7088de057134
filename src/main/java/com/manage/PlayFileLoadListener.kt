/*
 * Plays each sound once, as soon as the SoundPool reports that it has finished loading. The volume
 * follows the current music-stream volume.
 */
package com.manage

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool

import com.talvelio.common.util.ZActivity

class PlayFileLoadListener(private val act: ZActivity) : SoundPool.OnLoadCompleteListener
{
    override fun onLoadComplete(soundPool: SoundPool, id: Int, status: Int) {
        val audioManager = act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This is the ratio of the current to the maximum music volume, and it is used for both
        // channels. For example, 7 of 15 gives about 0.47.
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        soundPool.play(id, volume, volume, 1, 0, 1f)
    }
}
