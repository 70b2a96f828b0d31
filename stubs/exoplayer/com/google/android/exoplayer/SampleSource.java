/*
 * Stand-in for ExoPlayer v1's SampleSource (served by no registry). Its members are the stand-in's
 * own: the engine stand-in only loads the media, it reads no samples.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    void open() throws IOException;

    /**
     * @return the number of bytes read, or C.RESULT_END_OF_INPUT
     */
    int read(byte[] buffer) throws IOException;

    void close();
}
