package com.renravio.stream.player.spoledge.aacdecoder;

import com.renravio.stream.player.spoledge.aacdecoder.callback.IcyStreamMetaDataCallback;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the ICY metadata out of a stream. After every metaInt bytes of audio comes a length byte n
 * and 16 * n bytes of text such as "StreamTitle='Artist - Track';", padded with zeros. Each
 * StreamTitle goes to the callback. A block may arrive over several reads of the stream below.
 */
public class IcyInputStream extends FilterInputStream {

    private static final String STREAM_TITLE = "StreamTitle";
    private static final String STREAM_TITLE_START = STREAM_TITLE + "='";

    private final int metaInt;
    private final IcyStreamMetaDataCallback callback;
    private int audioBytesLeft;

    public IcyInputStream(InputStream in, int metaInt, IcyStreamMetaDataCallback callback) {
        super(in);
        this.metaInt = metaInt;
        this.callback = callback;
        audioBytesLeft = metaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        return read(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (audioBytesLeft == 0) {
            if (!readMetadata()) {
                return -1;
            }
            audioBytesLeft = metaInt;
        }
        int read = in.read(buffer, offset, Math.min(length, audioBytesLeft));
        if (read > 0) {
            audioBytesLeft -= read;
        }
        return read;
    }

    /**
     * @return false at the end of the stream, before a block starts
     */
    private boolean readMetadata() throws IOException {
        int blocks = in.read();
        if (blocks == -1) {
            return false;
        }
        byte[] metadata = new byte[blocks * 16];
        for (int filled = 0; filled < metadata.length; ) {
            int read = in.read(metadata, filled, metadata.length - filled);
            if (read == -1) {
                throw new EOFException("Stream ended inside an ICY metadata block");
            }
            filled += read;
        }

        String text = new String(metadata, "UTF-8").trim();
        int start = text.indexOf(STREAM_TITLE_START);
        if (start != -1) {
            start += STREAM_TITLE_START.length();
            int end = text.indexOf("';", start);
            callback.onPlayerMetadata(STREAM_TITLE, text.substring(start, end == -1 ? text.length() : end));
        }
        return true;
    }
}
