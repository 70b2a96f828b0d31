package com.renravio.stream.player;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TrackRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer that plays one audio renderer, built by a RendererBuilder on prepare().
 * ExoPlayer state changes and errors are passed on to the listeners.
 */
public class AudioPlayer implements ExoPlayer.Listener {

    /**
     * Builds the audio renderer for an AudioPlayer and hands it to onRenderers.
     */
    public interface RendererBuilder {

        void buildRenderers(AudioPlayer player);

        void cancel();
    }

    public interface Listener {

        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);
    }

    private static final int RENDERER_COUNT = 1;

    private final ExoPlayer player;
    private final RendererBuilder rendererBuilder;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public AudioPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are told STATE_PREPARING while the renderer is being built.
     */
    public void prepare() {
        onPlayerStateChanged(player.getPlayWhenReady(), ExoPlayer.STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    void onRenderers(TrackRenderer audioRenderer) {
        player.prepare(audioRenderer);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Play-when-ready is cleared first, so the listeners see the stop as IDLE without
     * play-when-ready.
     */
    public void stop() {
        player.setPlayWhenReady(false);
        player.stop();
    }

    public void release() {
        rendererBuilder.cancel();
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }
}
