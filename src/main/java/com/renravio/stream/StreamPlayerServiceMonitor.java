package com.renravio.stream;

import android.content.Context;

/**
 * What a bound player controller gets from StreamPlayerService.onBind.
 */
public interface StreamPlayerServiceMonitor {

    StreamPlayerService getService(Context ctx);

    void registerListener(StreamPlayerServiceListener listener);

    void removeListener(StreamPlayerServiceListener listener);
}
