package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's ExoPlaybackException: a playback error reported to Player.EventListener. */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) { super(message, cause); }
}
