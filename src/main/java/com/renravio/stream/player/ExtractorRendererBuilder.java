package com.renravio.stream.player;

import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

/**
 * Builds the audio renderer over an extractor sample source that reads the uri through the given
 * data source and extractor.
 */
public class ExtractorRendererBuilder implements AudioPlayer.RendererBuilder {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Uri uri;
    private final Extractor extractor;
    private final DataSource dataSource;

    /**
     * @param userAgent not used here: the data source given already sends it
     */
    public ExtractorRendererBuilder(String userAgent, Uri uri, Extractor extractor, DataSource dataSource) {
        this.uri = uri;
        this.extractor = extractor;
        this.dataSource = dataSource;
    }

    @Override
    public void buildRenderers(AudioPlayer player) {
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource,
                new DefaultAllocator(BUFFER_SEGMENT_SIZE), BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, extractor);
        player.onRenderers(new MediaCodecAudioTrackRenderer(sampleSource));
    }

    @Override
    public void cancel() {
        // The renderer is built at once, so nothing is ever pending.
    }
}
