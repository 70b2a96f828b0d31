/*
 * Stand-in for ExoPlayer v1's TransferListener (served by no registry).
 */
package com.google.android.exoplayer.upstream;

public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
