/*
 * Drives StreamPlayerService end to end as a Controller would, playing from a local IcyStation. It
 * checks the listener events the Controller records, plus the audio focus, volume, notification
 * and session state that Robolectric shadows expose. Each test waits on ordered event strings
 * through await, often from a mark taken just before a command. Private service fields are read by
 * reflection to see what was released or unloaded. Setup puts the device on mobile data, and
 * tearDown destroys the service and closes the station so that no playback or station outlives the
 * test.
 */
package com.renravio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.IcyStation;

/**
 * Playback through the service as a controller drives it, against the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * These are event strings as the Controller records them: the callback name, then the player
     * state it reported.
     */
    private static final String BUFFERING = "onStreamPlayerStateChanged Buffering";
    private static final String PLAYING = "onStreamPlayerStateChanged Playing";
    private static final String PAUSED = "onStreamPlayerStateChanged Paused";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private IcyStation station;
    private String url;
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        // Each test starts on mobile data, which plays unless Wi-Fi only is set. Tests switch
        // network with Controller.network, where null means no connection.
        Controller.network(ConnectivityManager.TYPE_MOBILE);
        station = new IcyStation(0, new byte[]{1, 2, 3, 4, 5}, "Artist One - Track One");
        // The url carries the station's port. Tests put it in the low-quality slot, which is the
        // one played on mobile data.
        url = "icy://localhost:" + station.getPort() + "/low";
        controller = new Controller();
    }

    @After
    public void tearDown() throws Exception {
        controller.service.onDestroy();
        station.close();
    }

    /**
     * Starts playback of the station and blocks until buffering and then playing have been
     * reported, the state most tests begin from.
     */
    private void playing() {
        controller.play(url);
        controller.await(BUFFERING, PLAYING);
    }

    /**
     * The count of events so far. Handing it to await makes it look for the expected events after
     * this point, so an earlier Buffering or Playing is not matched again.
     */
    private int mark() {
        return controller.events.size();
    }

    /**
     * Reads the service's posted notification from the notification manager shadow, by the
     * service's NOTIFICATION_ID.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(StreamPlayerService.NOTIFICATION_ID);
    }

    @Test
    public void playReadsTheStationWithSessionActiveAndFocusHeld() {
        playing();
        // sessionCompat is private, so it is read by reflection. A held focus request is shown by
        // the shadow recording one.
        MediaSessionCompat session = ReflectionHelpers.getField(controller.service, "sessionCompat");
        assertTrue(session.isActive());
        assertTrue(shadowOf(audioManager).getLastAudioFocusRequest() != null);
    }

    @Test
    public void playOfflineFailsAndPlaysNothing() {
        // With no network, streamPlay returns Failure straight away, and the short idle afterwards
        // shows that no buffering event was ever posted.
        Controller.network(null);
        assertEquals(CommandResult.Failure, controller.service.streamPlay());
        Controller.idle(100);
        assertFalse(controller.events.contains(BUFFERING));
    }

    @Test
    public void pauseStopsReleasesAndShowsPaused() {
        playing();
        int mark = mark();
        controller.send(Utils.ACTION_PAUSE);
        controller.await(mark, PAUSED);
        // The notification text shows the paused state. The abandoned focus listener shows focus
        // was given up, and a null audioPlayer inside streamPlayer shows the player was dropped.
        assertEquals("Paused", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(audioManager).getLastAbandonedAudioFocusListener() != null);
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(controller.service, "streamPlayer"), "audioPlayer"));
    }

    @Test
    public void playPauseToggles() {
        // Configure stores the url without playing. The first PLAYPAUSE then starts playback from
        // stopped, and the second pauses it.
        controller.send(Utils.ACTION_CONFIGURE, Utils.EXTRA_WIFI_STREAM_LOW, url);
        controller.send(Utils.ACTION_PLAYPAUSE);
        controller.await(BUFFERING, PLAYING);
        int mark = mark();
        controller.send(Utils.ACTION_PLAYPAUSE);
        controller.await(mark, PAUSED);
    }

    @Test
    public void changeStreamSourceAndPlayMovesToTheNewStation() throws Exception {
        try (IcyStation second = new IcyStation(0, new byte[]{9}, "Second Artist - Second Track")) {
            playing();
            int mark = mark();
            String secondUrl = "icy://localhost:" + second.getPort() + "/low";
            // Both quality slots get the second station's url, so whichever slot the network picks
            // reaches it. The old stream pauses before the new one plays and its title arrives.
            controller.send(Utils.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY, Utils.EXTRA_WIFI_STREAM_HIGH, secondUrl, Utils.EXTRA_WIFI_STREAM_LOW, secondUrl);
            controller.await(mark, PAUSED, PLAYING, "onSongChanged Second Track / Second Artist true");
        }
    }

    @Test
    public void streamTitleReachesListenersAndNotification() {
        controller.play(url);
        // The station's title "Artist One - Track One" comes back split into track and artist, and
        // the foreground notification shows them track first.
        controller.await("onSongChanged Track One / Artist One true");
        assertEquals("Track One - Artist One", shadowOf(controller.service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void configureSetsUrlsWifiOnlyLockScreenAndServiceClass() {
        try {
            // Only the high url, played on Wi-Fi, reaches a station.
            controller.send(Utils.ACTION_CONFIGURE, Utils.EXTRA_WIFI_STREAM_HIGH, url, Utils.EXTRA_WIFI_STREAM_LOW, "icy://localhost:1/low",
                    Utils.EXTRA_WIFI_ONLY, true, Utils.EXTRA_SET_LOCK_SCREEN, false,
                    Utils.EXTRA_CUSTOM_STREAMPLAYER_SERVICE, CustomStreamPlayerService.class.getName());
            // On mobile data with Wi-Fi only set, streamPlay refuses with WifiOnly. The
            // lock-screen flag is read back from the private updateLockScreen field.
            assertEquals(CommandResult.WifiOnly, controller.service.streamPlay());
            assertFalse((Boolean) ReflectionHelpers.getField(controller.service, "updateLockScreen"));

            // After the switch to Wi-Fi, the same call succeeds and plays from the high url.
            Controller.network(ConnectivityManager.TYPE_WIFI);
            assertEquals(CommandResult.Success, controller.service.streamPlay());
            controller.await(PLAYING);
            controller.service.updateNotificationForChangeOfActivity(controller.activity);
            // Each notification action is a PendingIntent, and its saved intent must target the
            // custom service class set by configure.
            for (Notification.Action action : notification().actions) {
                Intent command = shadowOf(action.actionIntent).getSavedIntent();
                assertEquals(CustomStreamPlayerService.class.getName(), command.getComponent().getClassName());
            }
        } finally {
            // The custom class is set through a static call, so it is put back even when an
            // assertion fails, which keeps later tests on StreamPlayerService.
            StreamPlayerService.setCustomStreamPlayerServiceClass(StreamPlayerService.class);
        }
    }

    /**
     * An empty subclass, used only so the notification actions can be seen pointing at a class
     * other than StreamPlayerService.
     */
    public static class CustomStreamPlayerService extends StreamPlayerService {
    }

    @Test
    public void muteUnloadsAfterTenSecondsAndUnmuteReloads() {
        playing();
        controller.send(Utils.ACTION_MUTE);
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        // The first mute is undone at once. Unmuting leaves streamUnloader null, and both the
        // onMute and onUnMute events are heard.
        controller.service.unmute();
        assertNull(ReflectionHelpers.getField(controller.service, "streamUnloader"));
        assertTrue(controller.events.containsAll(java.util.Arrays.asList("onMute", "onUnMute")));

        // The second mute is left in place until the unloader pauses the stream. Unmute then
        // restores the music volume and playback starts again.
        controller.send(Utils.ACTION_MUTE);
        int mark = mark();
        controller.await(mark, PAUSED);
        controller.service.unmute();
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.await(mark, PAUSED, PLAYING);
    }

    @Test
    public void networkDropStopsThroughTheQueueAndReconnectResumes() {
        playing();
        // A reconnect with no network-loss stop pending is passed over.
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "DISCONNECTING");
        // Disconnecting, a plain connect and an unknown state string are sent while playing. The
        // pause awaited below comes only from the real drop.
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "CONNECTED");
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "NOT_A_STATE");
        // With no network, a connectivity broadcast makes the app start the service with a
        // CHANGE_STREAM command whose state is DISCONNECTED. The test takes that started intent
        // and delivers it to the service itself.
        Controller.network(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Controller.idle(0);
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("DISCONNECTED", command.getStringExtra(Utils.EXTRA_STATE));
        int mark = mark();
        controller.service.onStartCommand(command, 0, 2);
        controller.await(mark, PAUSED);

        // Back on mobile data, connecting and then connected resumes playback after the pause that
        // the drop caused.
        Controller.network(ConnectivityManager.TYPE_MOBILE);
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "CONNECTING");
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "CONNECTED");
        controller.await(mark, PAUSED, BUFFERING, PLAYING);

        // A drop while paused stops nothing and leaves the queue free.
        mark = mark();
        controller.send(Utils.ACTION_PAUSE);
        controller.await(mark, PAUSED);
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "DISCONNECTED");
        // The queue must drain, showing that the DISCONNECTED event was handled even though
        // nothing was playing to stop.
        awaitNetworkEventsHandled();
    }

    /**
     * Looks inside the service's NetworkChangedEventQueue at its private queue, idling 50 ms
     * between checks for up to 100 checks. It fails if events are still waiting after that.
     */
    private void awaitNetworkEventsHandled() {
        Queue<?> queue = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.service, "networkChangedEventQueue"), "networkChangedEventQueue");
        for (int wait = 0; wait < 100 && !queue.isEmpty(); wait++) {
            Controller.idle(50);
        }
        assertTrue(queue.isEmpty());
    }

    @Test
    public void wifiOnlyStopsPlaybackOnMobileData() {
        playing();
        int mark = mark();
        // WIFI_ONLY on mobile data pauses the playing stream, and streamPlay is refused from then
        // on.
        controller.send(Utils.ACTION_WIFI_ONLY);
        controller.await(mark, PAUSED);
        assertEquals(CommandResult.WifiOnly, controller.service.streamPlay());

        // A drop on Wi-Fi, then a reconnect over mobile data that may not play.
        Controller.network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi, play is allowed again and the drop then pauses it. For the reconnect over
        // mobile data, the test only checks that it drains from the queue.
        controller.service.streamPlay();
        controller.await(mark, PAUSED, PLAYING);
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "DISCONNECTED");
        controller.await(mark, PAUSED, PLAYING, PAUSED);
        Controller.network(ConnectivityManager.TYPE_MOBILE);
        controller.send(Utils.ACTION_CHANGE_STREAM, Utils.EXTRA_STATE, "CONNECTED");
        awaitNetworkEventsHandled();
    }

    @Test
    public void audioFocusLossDuckAndGain() {
        playing();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // Ducking from volume 12 leaves 3, a quarter of it, and focus gain puts the 12 back.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(12, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A transient loss mutes the stream but leaves no unloader pending, and gaining focus
        // unmutes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(controller.service.isMuted());
        assertNull(ReflectionHelpers.getField(controller.service, "streamUnloader"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));

        int mark = mark();
        // A full loss pauses playback and abandons focus with the same listener that was
        // registered.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        controller.await(mark, PAUSED);
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    /**
     * Calls the session's callback stub as the system does for a lock-screen control.
     */
    private void sessionControl(String command) {
        MediaSessionCompat session = ReflectionHelpers.getField(controller.service, "sessionCompat");
        // mCbStub is the platform session's private callback. Its methods take a caller package
        // name and two ints, passed here as the app's package and zeros.
        Object callbackStub = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        ReflectionHelpers.callInstanceMethod(callbackStub, command, ClassParameter.from(String.class, app.getPackageName()),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
    }

    @Test
    public void sessionControlsPlayPauseAndStop() {
        controller.send(Utils.ACTION_CONFIGURE, Utils.EXTRA_WIFI_STREAM_LOW, url);
        sessionControl("onPlay");
        controller.await(BUFFERING, PLAYING);
        int mark = mark();
        sessionControl("onPause");
        controller.await(mark, PAUSED);
        sessionControl("onPlay");
        controller.await(mark, PAUSED, PLAYING);
        mark = mark();
        // Stop ends in the same Paused event that pause gives.
        sessionControl("onStop");
        controller.await(mark, PAUSED);
    }

    @Test
    public void stoppedStationAndRefusedPortReachListenerAsPlayerException() throws Exception {
        playing();
        int mark = mark();
        // Closing the station mid-stream ends in a pause and onPlayerException. Port 1, where
        // nothing is served, fails after buffering in the same way.
        station.close();
        controller.await(mark, PAUSED, "onPlayerException");

        mark = mark();
        controller.play("icy://localhost:1/low");
        controller.await(mark, BUFFERING, PAUSED, "onPlayerException");
    }
}
