/*
 * Tests StreamPlayer on its own: its metadata parsing, its retrying of errors, and starting again
 * after release. The listener registered in the instance initializer records buffering, song and
 * exception callbacks as strings and ignores start and stop.
 */
package com.renravio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer.ExoPlaybackException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {

    private final List<String> events = new ArrayList<>();
    private final StreamPlayer player = new StreamPlayer(RuntimeEnvironment.getApplication());

    {
        player.registerStreamPlayerListener(new StreamPlayerListener() {
            @Override
            public void onBuffering() {
                events.add("buffering");
            }

            @Override
            public void onStreamStarted() {
            }

            @Override
            public void onStreamStopped() {
            }

            @Override
            public void onSongChanged(Song song) {
                events.add(song.track + " / " + song.artist);
            }

            @Override
            public void onPlayerException(Throwable exception) {
                events.add("exception");
            }
        });
    }

    @Test
    public void updateMetaSplitsArtistAndTrackAndSkipsTheRest() {
        // Only StreamTitle and icy-description values become a song, split into artist and track
        // around the dash, with the extra "- Live" dropped. "unknown", a title with no dash, an
        // empty track, null and other keys produce no song.
        player.updateMeta("StreamTitle", "Artist - Track - Live");
        player.updateMeta("icy-description", "Band - Song");
        player.updateMeta("StreamTitle", "unknown");
        player.updateMeta("StreamTitle", "Station jingle");
        player.updateMeta("StreamTitle", "Artist - ");
        player.updateMeta("StreamTitle", null);
        player.updateMeta("StreamUrl", "Other - Value");
        assertEquals(List.of("Track / Artist", "Song / Band"), events);
    }

    @Test
    public void illegalStateErrorsAreRetriedMaxRetryTimesThenReported() {
        // Port 1, where nothing is served, gives the player a url to retry against. Each of four
        // IllegalStateException errors shows buffering again with no exception, and the fifth is
        // reported.
        player.streamPlay("icy://localhost:1/low");
        for (int retry = 0; retry < 4; retry++) {
            events.clear();
            player.onError(new ExoPlaybackException(new IllegalStateException("codec")));
            assertEquals("buffering", events.get(0));
            assertFalse(events.contains("exception"));
        }
        events.clear();
        player.onError(new ExoPlaybackException(new IllegalStateException("codec")));
        assertEquals(List.of("exception"), events);

        events.clear();
        // An error whose cause is an IOException is reported at once, not retried.
        player.onError(new ExoPlaybackException(new IOException("reset")));
        assertEquals(List.of("exception"), events);
    }

    @Test
    public void aRetryThatCannotStartIsReported() {
        Controller.network(null);
        // With no network the retry cannot start, so even the first IllegalStateException is
        // reported.
        player.onError(new ExoPlaybackException(new IllegalStateException("codec")));
        assertEquals(List.of("exception"), events);
    }

    @Test
    public void playAfterReleaseWhilePlayingStartsAgain() {
        // Release does not stop a later streamPlay, which again returns true.
        assertTrue(player.streamPlay("icy://localhost:1/low"));
        player.release();
        assertTrue(player.streamPlay("icy://localhost:1/low"));
    }
}
