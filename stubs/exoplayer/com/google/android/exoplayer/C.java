/*
 * Stand-in for ExoPlayer v1's constants class C (served by no registry).
 */
package com.google.android.exoplayer;

public final class C {

    public static final long LENGTH_UNBOUNDED = -1;
    public static final int RESULT_END_OF_INPUT = -1;

    private C() {
    }
}
