/*
 * Stand-in for ExoPlayer v1's AdtsExtractor (served by no registry): AAC frames are not parsed.
 */
package com.google.android.exoplayer.extractor.ts;

import com.google.android.exoplayer.extractor.Extractor;

public final class AdtsExtractor implements Extractor {
}
