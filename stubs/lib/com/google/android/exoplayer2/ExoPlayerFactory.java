package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/** Stand-in for ExoPlayer's ExoPlayerFactory. */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {}

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector) {
        // The track selector is ignored here; ExoPlayer picks tracks through it.
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
