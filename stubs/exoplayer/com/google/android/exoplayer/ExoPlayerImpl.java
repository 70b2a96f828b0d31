/*
 * Stand-in for ExoPlayer v1's playback engine and the sound device: nothing is decoded and no
 * sound is played. prepare() goes PREPARING, then a thread opens the renderer's sample source
 * (BUFFERING) and keeps reading it, the bytes going nowhere: READY once bytes flow while
 * playWhenReady, ENDED at the end of the stream. An exception is handed to onPlayerError as an
 * ExoPlaybackException with that cause, then IDLE. stop() closes the source and goes IDLE.
 * Listeners are told on the main looper, since the player may be made on any thread.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private static final int BUFFER_SIZE = 4096;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    /**
     * The source being loaded, null when none. generation counts prepares and stops: a loading
     * thread of an older one is stale and reports nothing.
     */
    private SampleSource source;
    private int generation;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        stopLoading();
        setState(STATE_PREPARING);
        final SampleSource sampleSource = renderers[0].source;
        final int loading = generation;
        source = sampleSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(sampleSource, loading);
            }
        }, "ExoPlayerStandIn").start();
    }

    private void load(SampleSource sampleSource, int loading) {
        try {
            sampleSource.open();
            setState(STATE_BUFFERING, loading);
            byte[] buffer = new byte[BUFFER_SIZE];
            while (isCurrent(loading)) {
                if (sampleSource.read(buffer) == C.RESULT_END_OF_INPUT) {
                    setState(STATE_ENDED, loading);
                    break;
                }
                if (playWhenReady) {
                    setState(STATE_READY, loading);
                }
            }
        } catch (final Exception e) {
            synchronized (this) {
                if (loading == generation) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (Listener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        }
                    });
                    setState(STATE_IDLE);
                }
            }
        } finally {
            synchronized (this) {
                if (loading == generation) {
                    source = null;
                }
                // A newer prepare of the same source owns it now.
                if (source != sampleSource) {
                    sampleSource.close();
                }
            }
        }
    }

    private synchronized boolean isCurrent(int loading) {
        return loading == generation;
    }

    private synchronized void setState(int state, int loading) {
        if (loading == generation) {
            setState(state);
        }
    }

    private synchronized void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean notifiedPlayWhenReady = playWhenReady;
        final int notifiedState = playbackState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(notifiedPlayWhenReady, notifiedState);
                }
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    /**
     * Closing the source also wakes the loading thread from a blocked read.
     */
    private synchronized void stopLoading() {
        generation++;
        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public synchronized void stop() {
        stopLoading();
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        stopLoading();
        listeners.clear();
    }
}
