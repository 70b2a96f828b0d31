/*
 * Stand-in for ExoPlayer v1's MediaCodecAudioTrackRenderer (served by no registry): no codec and
 * no audio track; the engine stand-in only loads its source.
 */
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }
}
