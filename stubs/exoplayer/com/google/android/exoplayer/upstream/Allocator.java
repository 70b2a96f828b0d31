/*
 * Stand-in for ExoPlayer v1's Allocator (served by no registry): the engine stand-in keeps no
 * buffers.
 */
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
