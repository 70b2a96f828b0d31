/*
 * Stand-in for ExoPlayer v1's Extractor (served by no registry): nothing is extracted.
 */
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
