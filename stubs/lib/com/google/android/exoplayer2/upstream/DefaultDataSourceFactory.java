package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Stand-in for ExoPlayer's DefaultDataSourceFactory: MediaPlayer opens the source itself. */
public final class DefaultDataSourceFactory {
    /**
     * Ignores both arguments and makes no data sources, unlike ExoPlayer's.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {}
}
