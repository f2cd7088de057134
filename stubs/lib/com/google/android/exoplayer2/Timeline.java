package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's Timeline (only named in Player.EventListener). */
public abstract class Timeline {
}
