package com.renravio.stream;

/**
 * Events of the StreamPlayerService, received by player controllers registered through
 * StreamPlayerServiceMonitor.
 */
public interface StreamPlayerServiceListener {

    void onStreamPlayerStateChanged(StreamState state);

    /**
     * @param notificationUpdated true when the foreground notification now shows the song
     */
    void onSongChanged(Song song, boolean notificationUpdated);

    void onVolumeChanged(int volume);

    void onMute();

    void onUnMute();

    void onPlayerException(Throwable exception);

    void onStreamPlayerServiceAnomaly(Throwable anomaly);

    void onServiceTermination();
}
