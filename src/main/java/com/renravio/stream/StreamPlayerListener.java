package com.renravio.stream;

/**
 * Events of the StreamPlayer, received by the StreamPlayerService.
 */
public interface StreamPlayerListener {

    void onBuffering();

    void onStreamStarted();

    void onStreamStopped();

    void onSongChanged(Song currentSong);

    void onPlayerException(Throwable exception);
}
