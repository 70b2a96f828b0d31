/*
 * Checks how MediaButtonReceiver turns broadcasts into commands for StreamPlayerService. Each case
 * hands one Intent to a fresh receiver, then reads the next service start that Robolectric
 * recorded for the application and compares its action. A null from commandFor means the receiver
 * started no service. The second test relies on that to show that key releases, non-media keys and
 * a Bluetooth connect are ignored.
 */
package com.renravio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an ACTION_MEDIA_BUTTON broadcast carrying a KeyEvent with the given action and key
     * code, as a media key or headset button sends it.
     */
    private Intent key(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    /**
     * Runs the receiver with the application as its context and returns the started command's
     * action, or null when nothing was started. It also asserts that any started intent targets
     * StreamPlayerService by class name. getNextStartedService takes the start off the shadow's
     * list, so each case sees only its own start.
     */
    private String commandFor(Intent broadcast) {
        new MediaButtonReceiver().onReceive(app, broadcast);
        Intent command = shadowOf(app).getNextStartedService();
        if (command == null) {
            return null;
        }
        assertEquals(StreamPlayerService.class.getName(), command.getComponent().getClassName());
        return command.getAction();
    }

    @Test
    public void broadcastsAndKeysBecomeServiceCommands() {
        assertEquals(Utils.ACTION_VOLUME_HARDWARE, commandFor(new Intent("android.media.VOLUME_CHANGED_ACTION")));
        assertEquals(Utils.ACTION_PAUSE, commandFor(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)));
        assertEquals(Utils.ACTION_PAUSE, commandFor(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)));
        // Play/pause and the headset hook both map to the toggle, while stop maps to pause, the
        // same command a Bluetooth disconnect gives.
        assertEquals(Utils.ACTION_PLAYPAUSE, commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals(Utils.ACTION_PLAYPAUSE, commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertEquals(Utils.ACTION_PLAY, commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertEquals(Utils.ACTION_PAUSE, commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertEquals(Utils.ACTION_PAUSE, commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
    }

    @Test
    public void keyUpOtherKeysAndBluetoothConnectGiveNothing() {
        assertNull(commandFor(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertNull(commandFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(commandFor(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));
    }
}
