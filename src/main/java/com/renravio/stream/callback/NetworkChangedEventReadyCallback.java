package com.renravio.stream.callback;

import com.renravio.stream.model.NetworkChangedEvent;

/**
 * Told by NetworkChangedEventQueue when its oldest event is ready to be acted on.
 */
public interface NetworkChangedEventReadyCallback {

    void onNetworkChangedEventReady(NetworkChangedEvent networkChangedEvent);
}
