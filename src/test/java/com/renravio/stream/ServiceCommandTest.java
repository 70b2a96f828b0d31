/*
 * Sends the commands that need no station through the service. It checks their effect on the audio
 * manager, the notification manager and the events the bound Controller records: volume commands,
 * anomaly reports, closing, and the listener and notification a bound controller gets. JUnit
 * builds a new instance, and so a new Controller, for each test, so events.get(0) is always that
 * test's first event.
 */
package com.renravio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The commands that need no station, through the service as a bound controller drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Controller controller = new Controller();

    @Test
    public void volumeCommands() {
        // Attenuate sets the music stream to a quarter of its maximum volume, rounded down by
        // integer division.
        controller.send(Utils.ACTION_ATTENUATE);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.send(Utils.ACTION_CHANGE_VOLUME, Utils.EXTRA_VOLUME, 7);
        // CHANGE_VOLUME with no EXTRA_VOLUME leaves the volume at 7, as the assertion after it
        // shows.
        controller.send(Utils.ACTION_CHANGE_VOLUME);
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A hardware volume command reports the current volume, 7, to listeners.
        controller.send(Utils.ACTION_VOLUME_HARDWARE);
        assertEquals("onVolumeChanged 7", controller.events.get(0));
    }

    @Test
    public void anomalyReachesListenersWithItsInformation() {
        controller.send(Utils.ACTION_ANOMOLY, Utils.EXTRA_INFORMATION, "stream gap");
        // An anomaly with no EXTRA_INFORMATION reports its extras as "Key: [..] Value: [..]" lines
        // instead.
        controller.send(Utils.ACTION_ANOMOLY, "where", "decoder");
        assertEquals("onStreamPlayerServiceAnomaly stream gap", controller.events.get(0));
        assertEquals("onStreamPlayerServiceAnomaly Key: [where] Value: [decoder] \n", controller.events.get(1));
    }

    @Test
    public void closeTellsListenersCancelsNotificationAndStops() {
        controller.service.updateNotificationForChangeOfActivity(controller.activity);
        // The notification is posted first so that close can be seen cancelling it: one before,
        // none after.
        assertEquals(1, shadowOf(notificationManager).size());
        controller.send(Utils.ACTION_CLOSE);
        assertEquals("onServiceTermination", controller.events.get(0));
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(shadowOf(controller.service).isStoppedBySelf());
    }

    @Test
    public void boundControllerListensAndOwnsTheNotification() {
        // The monitor hands back the same service instance that the controller is bound to.
        assertSame(controller.service, controller.monitor.getService(app));
        controller.service.updateNotificationForChangeOfActivity(controller.activity);
        Notification notification = shadowOf(notificationManager).getNotification(StreamPlayerService.NOTIFICATION_ID);
        // The notification's content intent opens the activity that was passed in.
        assertEquals(controller.activity.getClass().getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After removeListener, the volume report the test checks for no longer reaches the
        // recorded events.
        controller.monitor.removeListener(controller.listener);
        controller.send(Utils.ACTION_VOLUME_HARDWARE);
        assertFalse(controller.events.contains("onVolumeChanged 0"));
    }
}
