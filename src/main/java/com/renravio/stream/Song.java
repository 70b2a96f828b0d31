package com.renravio.stream;

/**
 * The song now playing, as read from the stream's metadata.
 */
public class Song {

    public String track;
    public String artist;

    public Song(String track, String artist) {
        this.track = track;
        this.artist = artist;
    }
}
