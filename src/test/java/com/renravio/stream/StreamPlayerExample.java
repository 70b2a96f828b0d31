package com.renravio.stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a player controller under Robolectric. It binds to the real service,
 * prints every listener callback, plays the stream urls given, waits, then pauses and closes.
 * Run: mvn -B test -Dtest=StreamPlayerExample -Dstream.url=icy://localhost:8000/high -Dseconds=20
 * (-Dstream.url.low too, else the one url serves both).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerExample {

    @Test
    public void run() {
        String high = System.getProperty("stream.url", "icy://localhost:8000/high");
        String low = System.getProperty("stream.url.low", high);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);

        Controller controller = new Controller();
        controller.send(Utils.ACTION_PLAY, Utils.EXTRA_WIFI_STREAM_HIGH, high, Utils.EXTRA_WIFI_STREAM_LOW, low);
        int printed = 0;
        while (System.currentTimeMillis() < end) {
            Controller.idle(100);
            while (printed < controller.events.size()) {
                System.out.println("listener: " + controller.events.get(printed++));
            }
        }
        controller.send(Utils.ACTION_PAUSE);
        Controller.idle(500);
        controller.send(Utils.ACTION_CLOSE);
        for (String event : controller.events.subList(printed, controller.events.size())) {
            System.out.println("listener: " + event);
        }
    }
}
