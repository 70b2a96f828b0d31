/*
 * Hands network-change events to a callback one at a time, in arrival order. add enqueues and runs
 * process, which under the lock sends the head event to the callback on a new thread and sets the
 * processing flag. The receiver then calls handled, which marks the head handled and reruns
 * process. That run removes the head and sends the next event. The queue's flag and each event's
 * own processing and handled flags together decide whether the head is sent, removed or left
 * alone.
 */
package com.renravio.stream;

import android.util.Log;

import com.renravio.stream.callback.NetworkChangedEventReadyCallback;
import com.renravio.stream.model.NetworkChangedEvent;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkChangedEventQueue {

    private static final String TAG = "NetworkChangedEventQ";

    NetworkChangedEventReadyCallback callback;

    // thread safe queue
    private Queue<NetworkChangedEvent> networkChangedEventQueue = new ConcurrentLinkedQueue<NetworkChangedEvent>();
    /**
     * Must be reentrant because handled and processEvent take the lock again while process or
     * handled already holds it on the same thread.
     */
    private ReentrantLock processingLock = new ReentrantLock();
    /**
     * True while the head event is out with the callback. Guarded by processingLock.
     */
    private boolean processing;

    public NetworkChangedEventQueue(NetworkChangedEventReadyCallback callback) {
        this.callback = callback;
    }

    public void add(NetworkChangedEvent networkChangedEvent) {
        networkChangedEventQueue.add(networkChangedEvent);
        process();
    }

    /**
     * At most one event is out at a time. While the flag is set, new events wait in the queue
     * until handled runs. With an empty queue the flag is cleared again.
     */
    private void process() {
        processingLock.lock();
        try {
            if(!processing) {
                processing = true;
                if (!networkChangedEventQueue.isEmpty()) {
                    processEvent(networkChangedEventQueue.peek());
                } else {
                    Log.d(TAG, "NetworkChangedEventQueue is empty. Nothing more to process");
                    processing = false;
                }
            } else {
                Log.d(TAG, "NetworkChangedEventQueueEvent is already processing.");
            }
        } finally {
            processingLock.unlock();
        }
    }

    private void processEvent(final NetworkChangedEvent event) {
        // check if event needs to be removed from event queue
        // an event that is no longer processing, is marked as handled.
        if (!event.isProcessing() || event.isHandled()) {
            // Reached from handled once the head is done. The head is dropped and process recurses
            // for the next one. If the same event object was added twice, its second entry already
            // has both flags set and is dropped here with no callback.
            if (event.isProcessing() && event.isHandled()) {
                // remove one instance of event from queue
                processingLock.lock();
                try {
                    processing = false;
                    networkChangedEventQueue.remove();
                    // continue processing event queue
                    process();
                } finally {
                    processingLock.unlock();
                }
            }

            if (!event.isProcessing() && !event.isHandled()) {
                // event is ready for processing
                event.setIsProcessing(true);
                // The callback runs on a new thread, so add and handled return without waiting for
                // it.
                Thread eventReadyNotificationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onNetworkChangedEventReady(event);
                    }
                });

                eventReadyNotificationThread.start();
            }
        }
    }

    /**
     * Marks whatever event is at the head, not a particular one, so each callback should be
     * matched by exactly one call.
     */
    public void handled() {
        processingLock.lock();
        try {
            processing = false;
            if (!networkChangedEventQueue.isEmpty()) {
                NetworkChangedEvent handledEvent = networkChangedEventQueue.peek();
                Log.d(TAG, String.format(Locale.ENGLISH, "Setting event to be handled. event=[%s]", handledEvent.getNetworkState()));
                handledEvent.setIsHandled(true);
            }

            process();
        } finally {
            processingLock.unlock();
        }
    }

    /**
     * Drops pending events. An event already sent is not recalled; a later handled call on the
     * empty queue only reruns process.
     */
    public void shutDown() {
        processingLock.lock();
        try {
            processing = false;
            networkChangedEventQueue.clear();
        } finally {
            processingLock.unlock();
        }
    }
}
