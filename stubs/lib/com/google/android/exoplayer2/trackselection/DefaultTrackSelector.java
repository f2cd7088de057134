package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's DefaultTrackSelector: MediaPlayer picks the tracks itself. */
public class DefaultTrackSelector {
}
