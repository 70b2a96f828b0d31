/*
 * Checks when NetworkChangedEventQueue delivers events: one at a time, oldest first, with the next
 * going out only after handled() is called. After shutDown() nothing still waiting is delivered.
 * The handler only records each event's network state in a blocking queue, and the tests read
 * deliveries from it with timeouts.
 */
package com.renravio.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.NetworkInfo.State;

import com.renravio.stream.model.NetworkChangedEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangedEventQueueTest {

    private final BlockingQueue<State> delivered = new LinkedBlockingQueue<>();
    private final NetworkChangedEventQueue queue = new NetworkChangedEventQueue(event -> delivered.add(event.getNetworkState()));

    private State next() throws InterruptedException {
        return delivered.poll(5, TimeUnit.SECONDS);
    }

    /**
     * A short wait whose null result is taken as proof that nothing more was delivered, whereas
     * next() waits up to five seconds for an event that should come.
     */
    private State none() throws InterruptedException {
        return delivered.poll(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void oneEventOutAtATimeOldestFirstUntilHandled() throws Exception {
        queue.add(new NetworkChangedEvent(State.DISCONNECTED));
        queue.add(new NetworkChangedEvent(State.CONNECTED));
        assertEquals(State.DISCONNECTED, next());
        // CONNECTED is held back until the DISCONNECTED delivery is marked handled.
        assertNull(none());
        queue.handled();
        assertEquals(State.CONNECTED, next());
        queue.handled();
        assertNull(none());
    }

    @Test
    public void shutDownDropsEveryPendingEvent() throws Exception {
        queue.add(new NetworkChangedEvent(State.DISCONNECTED));
        queue.add(new NetworkChangedEvent(State.CONNECTED));
        assertEquals(State.DISCONNECTED, next());
        queue.shutDown();
        queue.handled();
        assertNull(none());
    }
}
