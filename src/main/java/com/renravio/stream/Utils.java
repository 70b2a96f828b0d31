/*
 * Holds shared intent action and extra names for the stream player's commands, plus static
 * helpers. The helpers read the active network through ConnectivityManager and format a Bundle for
 * logging. Both public connectivity checks use the private NetworkInfo test, so a network counts
 * as up while it is still connecting.
 */
package com.renravio.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Set;

/**
 * Utility class to assist working with the application.
 */
public class Utils {

    // Commands for Intents
    public static final String ACTION_CHANGE_STREAM = "com.renravio.action.ACTION_CHANGE_STREAM";
    public static final String ACTION_CHANGE_STREAM_SOURCE_AND_PLAY = "com.renravio.action.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY";

    /**
     * Action values are distinct strings, so a receiver can tell commands apart by comparing the
     * intent's action with these constants.
     */
    public static final String ACTION_PLAY = "com.renravio.action.PLAY";
    public static final String ACTION_CLOSE = "com.renravio.action.CLOSE";
    public static final String ACTION_PAUSE = "com.renravio.action.PAUSE";
    public static final String ACTION_CONFIGURE = "com.renravio.action.CONFIGURE";
    public static final String ACTION_PLAYPAUSE = "com.renravio.action.PLAYPAUSE";
    public static final String ACTION_CHANGE_VOLUME = "com.renravio.action.CHANGE_VOLUME";
    public static final String ACTION_VOLUME_HARDWARE = "com.renravio.action.HARDWARE_VOLUME_CHANGED";
    public static final String ACTION_MUTE = "com.renravio.action.MUTE";
    public static final String ACTION_ATTENUATE = "com.renravio.action.ATTENUATE";
    public static final String ACTION_WIFI_ONLY = "com.renravio.action.WIFI_ONLY";

    public static final String ACTION_ANOMOLY = "com.renravio.action.ACTION_ANOMOLY";

    // Extras for commands
    public static final String EXTRA_STATE = "EXTRA_STATE";

    public static final String EXTRA_INFORMATION = "EXTRA_INFORMATION";
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
    public static final String EXTRA_SET_LOCK_SCREEN = "EXTRA_SET_LOCK_SCREEN";
    /**
     * The key string differs from the constant's name, so senders and receivers must both use the
     * constant rather than a literal.
     */
    public static final String EXTRA_WIFI_STREAM_LOW = "EXTRA_STREAM_URL_LOW";
    public static final String EXTRA_WIFI_STREAM_HIGH = "EXTRA_STREAM_URL_HIGH";
    public static final String EXTRA_WIFI_ONLY = "EXTRA_WIFI_ONLY_MODE";

    public static final String EXTRA_CUSTOM_STREAMPLAYER_SERVICE = "CUSTOM_STREAMPLAYER_SERVICE";

    /**
     * Returns false when the system service or the active network info is missing; a network that
     * is still connecting counts as connected.
     */
    public static boolean isConnectedToNetwork(Context currContext) {
        ConnectivityManager connService = (ConnectivityManager) currContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connService != null) {
            NetworkInfo networkInfo = connService.getActiveNetworkInfo();
            connected = isConnectedToNetwork(networkInfo);
        }

        return connected;
    }

    private static boolean isConnectedToNetwork(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * True only when that active network is of type WIFI. The connectivity test runs first, so
     * getType is never called on null.
     */
    public static boolean isConnectedToWifi(Context context) {
        boolean isConnectedToWifi = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (isConnectedToNetwork(networkInfo) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isConnectedToWifi = true;
            }
        }

        return isConnectedToWifi;
    }

    /**
     * Each key yields one line. For example, key "volume" with value 5 gives "Key: [volume] Value:
     * [5] " followed by a newline, and a null value prints as null. Line order follows the
     * bundle's key set, and a null bundle gives the single text "Bundle is null!".
     */
    public static String bundleInfoToString(Bundle extras) {
        StringBuffer stringBuffer = new StringBuffer();

        if (extras != null) {
            Set<String> keys = extras.keySet();

            for (String key : keys) {
                stringBuffer.append("Key: [");
                stringBuffer.append(key);
                stringBuffer.append("] ");
                stringBuffer.append("Value: [");
                stringBuffer.append(extras.get(key));
                stringBuffer.append("] ");
                stringBuffer.append('\n');
            }
        } else {
            stringBuffer.append("Bundle is null!");
        }

        return stringBuffer.toString();
    }
}
