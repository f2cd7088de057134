package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer's TrackGroupArray (only named in Player.EventListener). */
public final class TrackGroupArray {
}
