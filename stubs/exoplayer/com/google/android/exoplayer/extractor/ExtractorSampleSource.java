/*
 * Stand-in for ExoPlayer v1's ExtractorSampleSource (served by no registry): it opens its data
 * source at the uri and reads it; the extractors and the allocator are not used.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public void open() throws IOException {
        dataSource.open(new DataSpec(uri));
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return dataSource.read(buffer, 0, buffer.length);
    }

    @Override
    public void close() {
        try {
            dataSource.close();
        } catch (IOException ignored) {
        }
    }
}
