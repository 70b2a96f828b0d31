/*
 * Serves ExoPlayer a radio stream opened through java.net.URL. open connects with Icy-MetaData set
 * to 1 and passes icy-name and icy-description to the callback. It wraps the body in
 * IcyInputStream when icy-metaint is given, so StreamTitle changes reach the callback too. read
 * hands the audio bytes on and counts them to the transfer listener. close releases the stream and
 * connection, and open must come before read.
 */
package com.renravio.stream.player.dataSource;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;
import com.renravio.stream.player.spoledge.aacdecoder.IcyInputStream;
import com.renravio.stream.player.spoledge.aacdecoder.callback.IcyStreamMetaDataCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a radio stream through java.net.URL, so icy:// goes through the registered
 * IcyUrlStreamHandler. The icy-name and icy-description headers and each StreamTitle of the
 * stream's metadata go to the callback; the metadata is taken out of the bytes read.
 */
public class IcyDataSource implements DataSource {

    /**
     * Each header is reported in this order, and only when the response has it.
     */
    private static final String[] REPORTED_HEADERS = {"icy-name", "icy-description"};

    private final String userAgent;
    private final TransferListener transferListener;
    private final IcyStreamMetaDataCallback callback;

    private URLConnection connection;
    private InputStream inputStream;

    public IcyDataSource(String userAgent, TransferListener transferListener, IcyStreamMetaDataCallback callback) {
        this.userAgent = userAgent;
        this.transferListener = transferListener;
        this.callback = callback;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        connection = new URL(dataSpec.uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Icy-MetaData", "1");
        // Getting the stream connects, so the header reads below see the response.
        InputStream stream = connection.getInputStream();

        for (String header : REPORTED_HEADERS) {
            String value = connection.getHeaderField(header);
            if (value != null) {
                callback.onPlayerMetadata(header, value);
            }
        }

        String metaInt = connection.getHeaderField("icy-metaint");
        // With no icy-metaint the body has no metadata blocks and is read as is. A value that
        // isn't a number makes parseInt throw NumberFormatException out of open.
        inputStream = metaInt == null ? stream : new IcyInputStream(stream, Integer.parseInt(metaInt.trim()), callback);

        if (transferListener != null) {
            transferListener.onTransferStart();
        }
        // A live stream has no known length.
        return C.LENGTH_UNBOUNDED;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = inputStream.read(buffer, offset, readLength);
        // The wrapped stream's -1 becomes ExoPlayer's end-of-input result.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (transferListener != null) {
            transferListener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // The fields are cleared first, so the source counts as closed even when closing throws,
        // and a second close does nothing.
        InputStream stream = inputStream;
        URLConnection openConnection = connection;
        inputStream = null;
        connection = null;
        if (stream != null) {
            try {
                stream.close();
            } finally {
                // In finally, so the disconnect and onTransferEnd run even when stream.close
                // throws. Only an HttpURLConnection is disconnected here.
                if (openConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) openConnection).disconnect();
                }
                if (transferListener != null) {
                    transferListener.onTransferEnd();
                }
            }
        }
    }
}
