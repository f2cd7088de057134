package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.7's SimpleExoPlayer: hands the work to android.media.MediaPlayer (prepare a file or
 * Uri, play / pause through playWhenReady, seek, position, duration, repeat, volume, video surface) and reports
 * state, seeks, errors and video size to its listeners as ExoPlayer does.
 */
public class SimpleExoPlayer implements Player {
    /** Stand-in for SimpleExoPlayer.VideoListener. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        /**
         * This stub never calls onRenderedFirstFrame; ExoPlayer calls it when the first video
         * frame is drawn.
         */
        void onRenderedFirstFrame();
    }

    /** ExoPlayer's C.TIME_UNSET: the duration before the media is prepared. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared, playWhenReady;
    private int state = STATE_IDLE, repeatMode = REPEAT_MODE_OFF;
    private long pendingSeekMs = -1;
    private float volume = 1f;
    private SurfaceHolder surfaceHolder;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) { if (mediaPlayer != null) mediaPlayer.setDisplay(holder); }
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
        @Override public void surfaceDestroyed(SurfaceHolder holder) { if (mediaPlayer != null) mediaPlayer.setDisplay(null); }
    };

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Player.EventListener listener) { listeners.add(listener); }
    public void removeListener(Player.EventListener listener) { listeners.remove(listener); }
    public void addVideoListener(VideoListener listener) { videoListeners.add(listener); }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceHolder != null) surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(surfaceCallback);
            if (mediaPlayer != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
                mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    /** Opens the source and prepares it in the background; STATE_READY follows, or onPlayerError. */
    public void prepare(ExtractorMediaSource mediaSource) {
        // No onTimelineChanged, onTracksChanged or onLoadingChanged is ever sent here, unlike
        // ExoPlayer, which reports them as the media loads.
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            prepared = true;
            p.setLooping(repeatMode != REPEAT_MODE_OFF);
            p.setVolume(volume, volume);
            if (pendingSeekMs >= 0) p.seekTo((int) pendingSeekMs);
            pendingSeekMs = -1;
            if (playWhenReady) p.start();
            setState(STATE_READY);
        });
        mp.setOnCompletionListener(p -> setState(STATE_ENDED));
        // Both events wait until MediaPlayer finishes the seek; ExoPlayer reports the
        // discontinuity as soon as seekTo is called.
        mp.setOnSeekCompleteListener(p -> {
            for (Player.EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            for (Player.EventListener l : listeners) l.onSeekProcessed();
        });
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            if (width == 0 || height == 0) return;
            // Rotation is always 0 and pixel ratio always 1, as MediaPlayer reports only width and
            // height; ExoPlayer passes the stream's own values.
            for (VideoListener l : videoListeners) l.onVideoSizeChanged(width, height, 0, 1f);
        });
        mp.setOnErrorListener((p, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + " (" + extra + ")", null));
            return true;
        });
        try {
            mp.setDataSource(context, mediaSource.getUri());
            if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
                mp.setDisplay(surfaceHolder);
            setState(STATE_BUFFERING);
            mp.prepareAsync();
        } catch (Exception e) {
            fail(new ExoPlaybackException("cannot open " + mediaSource.getUri(), e));
        }
    }

    private void fail(ExoPlaybackException error) {
        releasePlayer();
        for (Player.EventListener l : listeners) l.onPlayerError(error);
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        state = newState;
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    public int getPlaybackState() { return state; }

    public boolean getPlayWhenReady() { return playWhenReady; }

    /** Plays when true (once prepared), pauses when false. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                // MediaPlayer.start() after completion restarts from the beginning; in ExoPlayer
                // the player stays ENDED until a seek.
                if (state == STATE_ENDED) state = STATE_READY;
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    public int getRepeatMode() { return repeatMode; }

    /** REPEAT_MODE_ONE loops the media; REPEAT_MODE_OFF plays it once. */
    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode == repeatMode) return;
        this.repeatMode = repeatMode;
        if (prepared) mediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
        for (Player.EventListener l : listeners) l.onRepeatModeChanged(repeatMode);
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            if (state == STATE_ENDED) setState(STATE_READY);
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    /** The media's length in ms, or C.TIME_UNSET (negative) until it is prepared. */
    public long getDuration() {
        if (!prepared) return TIME_UNSET;
        int d = mediaPlayer.getDuration();
        return d < 0 ? TIME_UNSET : d;
    }

    public long getCurrentPosition() {
        if (!prepared) return Math.max(0, pendingSeekMs);
        return mediaPlayer.getCurrentPosition();
    }

    public long getContentPosition() { return getCurrentPosition(); }

    public float getVolume() { return volume; }

    public void setVolume(float volume) {
        this.volume = volume;
        if (prepared) mediaPlayer.setVolume(volume, volume);
    }

    public void release() {
        releasePlayer();
        if (surfaceHolder != null) surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder = null;
        listeners.clear();
        videoListeners.clear();
        state = STATE_IDLE;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }
}
