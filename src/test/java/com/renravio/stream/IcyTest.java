package com.renravio.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renravio.stream.player.spoledge.aacdecoder.IcyInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IcyStation;

@RunWith(RobolectricTestRunner.class)
public class IcyTest {

    @Test
    public void metadataBlocksAreTakenOutAcrossReadBoundaries() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("abcd".getBytes());
        stream.write(IcyStation.metadataBlock("Artist - Track"));
        stream.write("efgh".getBytes());
        stream.write(IcyStation.metadataBlock(null));
        stream.write("ij".getBytes());
        // At most three bytes a read, so blocks straddle reads.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(stream.toByteArray())) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 3));
            }
        };
        List<String> metadata = new ArrayList<>();
        // metaInt 4 matches the four audio bytes before each block, so "abcd", "efgh" and "ij" are
        // the audio runs.
        InputStream icy = new IcyInputStream(trickle, 4, (key, value) -> metadata.add(key + "=" + value));

        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] buffer = new byte[5];
        // A 5-byte request is cut to 4 by the bytes left before a block and to 3 by trickle. The
        // first reads give "abc" and then "d", and the next read takes in the first block before
        // returning "efg".
        for (int read = icy.read(buffer); read != -1; read = icy.read(buffer)) {
            audio.write(buffer, 0, read);
        }
        assertEquals("abcdefghij", audio.toString());
        // The block written from null is expected to report no StreamTitle, so only one entry
        // appears.
        assertEquals(List.of("StreamTitle=Artist - Track"), metadata);
    }

    @Test
    public void icyUrlsOpenThroughTheServicesHandler() throws Exception {
        new Controller();
        byte[] audio = {7, 8, 9};
        try (IcyStation station = new IcyStation(0, audio, "Artist - Track")) {
            URLConnection connection = new URL("icy://localhost:" + station.getPort() + "/stream").openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // getHeaderField connects by itself, and header lookup ignores case.
            assertEquals("Stand-in station", connection.getHeaderField("icy-name"));
            assertEquals(String.valueOf(IcyStation.METAINT), connection.getHeaderField("Icy-MetaInt"));
            byte[] body = new byte[3];
            try (InputStream in = connection.getInputStream()) {
                // This raw connection stream doesn't remove metadata. The test reads only the
                // three audio bytes expected before any block.
                assertEquals(3, in.readNBytes(body, 0, 3));
            }
            assertArrayEquals(audio, body);
        }
    }
}
