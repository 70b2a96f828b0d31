/*
 * Stand-in for ExoPlayer v1's DataSpec (served by no registry): only the uri.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
