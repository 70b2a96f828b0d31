package com.renravio.stream;

/**
 * The player's state as told to the StreamPlayerServiceListeners.
 */
public enum StreamState {
    Paused,
    Buffering,
    Playing
}
