package com.google.android.exoplayer2;

import android.content.Context;

/** Stand-in for ExoPlayer's DefaultRenderersFactory: carries the context to the MediaPlayer-backed player. */
public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    final Context context;

    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
        // The last two arguments are ignored.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
