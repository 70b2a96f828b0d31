package com.renravio.stream.model;

import android.net.NetworkInfo;

/**
 * A change of network state waiting in NetworkChangedEventQueue. Its flags are set from the queue's
 * thread and the callback's thread.
 */
public class NetworkChangedEvent {

    private final NetworkInfo.State networkState;
    private volatile boolean processing;
    private volatile boolean handled;

    public NetworkChangedEvent(NetworkInfo.State networkState) {
        this.networkState = networkState;
    }

    public NetworkInfo.State getNetworkState() {
        return networkState;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setIsProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setIsHandled(boolean handled) {
        this.handled = handled;
    }
}
