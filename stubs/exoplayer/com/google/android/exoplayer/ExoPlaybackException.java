/*
 * Stand-in for ExoPlayer v1's ExoPlaybackException (served by no registry).
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
