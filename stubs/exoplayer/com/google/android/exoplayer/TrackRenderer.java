/*
 * Stand-in for ExoPlayer v1's TrackRenderer (served by no registry): it only hands its sample
 * source to the engine stand-in, ExoPlayerImpl.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer {

    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }
}
