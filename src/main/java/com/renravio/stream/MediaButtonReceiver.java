/*
 * Maps each received broadcast to at most one command action and starts the class from
 * StreamPlayerService.getStreamPlayerServiceClass with it; a broadcast that yields no command
 * starts nothing. A connectivity change also carries the network state's name as EXTRA_STATE. A
 * media-button intent goes through commandForKey, which acts only on a key going down.
 */
package com.renravio.stream;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Turns system broadcasts and media buttons into command intents to the stream player service:
 * connectivity changes, hardware volume changes, a Bluetooth device going away and the play,
 * pause and stop keys.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    private static final String TAG = "MediaButtonReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, String.format("onReceive - intent: [%s]", intent));

        // Stays null for ACL_CONNECTED, for any other action and for keys that map to nothing,
        // which skips the startService call at the end.
        String command = null;
        Intent serviceIntent = new Intent(context, StreamPlayerService.getStreamPlayerServiceClass());

        // String.valueOf turns a null action into "null", so the switch on a String never gets a
        // null, which would throw.
        switch (String.valueOf(intent.getAction())) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // No active network counts as DISCONNECTED, so the service always gets a state
                // name, e.g. "DISCONNECTED" when every network is off.
                NetworkInfo.State state = networkInfo == null ? NetworkInfo.State.DISCONNECTED : networkInfo.getState();
                command = Utils.ACTION_CHANGE_STREAM;
                serviceIntent.putExtra(Utils.EXTRA_STATE, state.name());
                break;
            case "android.media.VOLUME_CHANGED_ACTION":
                command = Utils.ACTION_VOLUME_HARDWARE;
                break;
            // A Bluetooth device going away, or about to, pauses playback rather than stopping it.
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                command = Utils.ACTION_PAUSE;
                break;
            // Only logged; no command is sent.
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                Log.i(TAG, "Bluetooth device connected");
                break;
            case Intent.ACTION_MEDIA_BUTTON:
                command = commandForKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                break;
        }

        if (command != null) {
            serviceIntent.setAction(command);
            context.startService(serviceIntent);
        }
    }

    /**
     * Only a key going down gives a command.
     */
    private static String commandForKey(KeyEvent keyEvent) {
        // One press sends a down and an up event, so dropping key-ups keeps PLAYPAUSE from
        // toggling twice per press.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return null;
        }
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return Utils.ACTION_PLAYPAUSE;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return Utils.ACTION_PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return Utils.ACTION_PAUSE;
            default:
                return null;
        }
    }
}
