package com.renravio.stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays a player controller's part, as an app's activity does: creates the service, binds to it,
 * sends it command intents and keeps a line for every listener callback, e.g.
 * "onStreamPlayerStateChanged Playing" or "onSongChanged Track / Artist true".
 */
class Controller {

    final StreamPlayerService service = Robolectric.buildService(StreamPlayerService.class).create().get();
    final StreamPlayerServiceMonitor monitor = (StreamPlayerServiceMonitor) service.onBind(new Intent());
    final List<String> events = new CopyOnWriteArrayList<>();
    final StreamPlayerServiceListener listener = (StreamPlayerServiceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{StreamPlayerServiceListener.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                }
                StringBuilder event = new StringBuilder(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    event.append(' ').append(arg instanceof Song ? ((Song) arg).track + " / " + ((Song) arg).artist
                            : arg instanceof Throwable ? ((Throwable) arg).getMessage() : arg);
                }
                events.add(event.toString());
                return null;
            });

    /**
     * The controller's activity, which the notification points at.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    Controller() {
        monitor.registerListener(listener);
        service.setCurrentContext(activity);
    }

    /**
     * @param extras keys and values, in turn
     */
    void send(String action, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamPlayerService.class).setAction(action);
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                bundle.putBoolean((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                bundle.putString((String) extras[i], String.valueOf(extras[i + 1]));
            }
        }
        service.onStartCommand(intent.putExtras(bundle), 0, 1);
    }

    /**
     * Sends PLAY with the station's url as both the high and the low one.
     */
    void play(String streamUrl) {
        send(Utils.ACTION_PLAY, Utils.EXTRA_WIFI_STREAM_HIGH, streamUrl, Utils.EXTRA_WIFI_STREAM_LOW, streamUrl);
    }

    /**
     * Waits, idling the main looper, until the events since mark hold events that begin with these,
     * in this order.
     */
    void await(int mark, String... expected) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            idle(50);
            List<String> since = new ArrayList<>(events.subList(mark, events.size()));
            int found = 0;
            for (String event : since) {
                if (found < expected.length && event.startsWith(expected[found])) {
                    found++;
                }
            }
            if (found == expected.length) {
                return;
            }
        }
        fail("Expected " + String.join(", ", expected) + " in " + events.subList(mark, events.size()));
    }

    void await(String... expected) {
        await(0, expected);
    }

    /**
     * @param type a ConnectivityManager.TYPE_..., or null for no network
     */
    static void network(Integer type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
