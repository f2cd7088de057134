package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's PlaybackParameters (only named in Player.EventListener). */
public final class PlaybackParameters {
}
