/*
 * Stand-in for ExoPlayer v1's DataSource (served by no registry).
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /**
     * @return the length of the data, or C.LENGTH_UNBOUNDED
     */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /**
     * @return the number of bytes read, or C.RESULT_END_OF_INPUT
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
