package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's TrackSelectionArray (only named in Player.EventListener). */
public final class TrackSelectionArray {
}
