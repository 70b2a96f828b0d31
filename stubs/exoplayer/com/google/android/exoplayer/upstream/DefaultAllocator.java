/*
 * Stand-in for ExoPlayer v1's DefaultAllocator (served by no registry): it allocates nothing.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
