/*
 * Checks what a song change puts in the service's media-session metadata: artist, title and found
 * album art, or a default image when the search finds nothing or the image can't be decoded. setUp
 * writes the image files, starts AlbumArtSearch over them and points the search url property at
 * it. It also swaps the service's session for one that records each metadata set. The tests then
 * poll that record until an image of the expected width shows up.
 */
package com.renravio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.AlbumArtSearch;

/**
 * Lock-screen album art found through the album-art search stand-in. Real image decoding needs
 * the native graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenArtTest {

    /**
     * The widths tell the images apart: found art is 20 pixels wide, and the default image is
     * expected to be 96.
     */
    private static final int ART_WIDTH = 20;
    private static final int DEFAULT_WIDTH = 96;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final AtomicReference<MediaMetadataCompat> metadata = new AtomicReference<>();
    private HttpServer search;
    private String searchUrl;
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        // A 20x10 PNG, which the first test expects to be found for Artist One's Track One.
        ImageIO.write(new BufferedImage(ART_WIDTH, 10, BufferedImage.TYPE_INT_RGB), "png", folder.newFile("Artist One - Track One.png"));
        // Named like an image but holding text, so a hit on it gives bytes that fail to decode.
        Files.write(folder.newFile("Broken Song.png").toPath(), "not an image".getBytes());
        search = AlbumArtSearch.start(0, folder.getRoot());
        // Kept so tearDown can restore it for other tests.
        searchUrl = System.getProperty(AlbumArtUtil.SEARCH_URL_PROPERTY);
        // The port is read from the running server, so whichever port it bound is used.
        System.setProperty(AlbumArtUtil.SEARCH_URL_PROPERTY, "http://localhost:" + search.getAddress().getPort() + "/search");

        controller = new Controller();
        Context app = RuntimeEnvironment.getApplication();
        // Replaces the service's private sessionCompat field by reflection, so every setMetadata
        // call is also stored for lockScreen to poll.
        ReflectionHelpers.setField(controller.service, "sessionCompat", new MediaSessionCompat(app, "test") {
            @Override
            public void setMetadata(MediaMetadataCompat newMetadata) {
                super.setMetadata(newMetadata);
                metadata.set(newMetadata);
            }
        });
    }

    @After
    public void tearDown() {
        System.setProperty(AlbumArtUtil.SEARCH_URL_PROPERTY, searchUrl);
        search.stop(0);
    }

    /**
     * Waits for the lock screen to show an image of that width.
     */
    private MediaMetadataCompat lockScreen(int width) {
        // The art arrives asynchronously, so this polls up to 200 times, each a 25 ms sleep
        // between looper idles: roughly 5 seconds.
        for (int i = 0; i < 200; i++) {
            Controller.idle(25);
            MediaMetadataCompat shown = metadata.get();
            Bitmap art = shown == null ? null : shown.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            // Matching the width, not just any bitmap, means earlier metadata with a different
            // image isn't taken.
            if (art != null && art.getWidth() == width) {
                return shown;
            }
        }
        fail("No lock-screen image of width " + width);
        return null;
    }

    @Test
    public void newSongPutsFoundArtArtistAndTitleOnTheLockScreen() throws Exception {
        controller.service.onSongChanged(new Song("Track One", "Artist One"));
        MediaMetadataCompat shown = lockScreen(ART_WIDTH);
        assertEquals("Artist One", shown.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Track One", shown.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // Fetches the first song's art url directly and passes it with another song. The art must
        // then be shown under the new title.
        String artUrl = AlbumArtUtil.getAlbumArt(new Song("Track One", "Artist One"));
        // Cleared so lockScreen waits for metadata set after this point.
        metadata.set(null);
        controller.service.changeSongMeta(new Song("Other Track", "Other Artist"), artUrl);
        assertEquals("Other Track", lockScreen(ART_WIDTH).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void noArtFoundOrABadImageLeavesTheDefaultImage() {
        controller.service.onSongChanged(new Song("Nothing", "Nobody"));
        // Metadata showing the default image is expected to carry no artist.
        assertNull(lockScreen(DEFAULT_WIDTH).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        metadata.set(null);
        // Matches the undecodable file, so the default image must still be shown.
        controller.service.onSongChanged(new Song("Song", "Broken"));
        assertNull(lockScreen(DEFAULT_WIDTH).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }
}
