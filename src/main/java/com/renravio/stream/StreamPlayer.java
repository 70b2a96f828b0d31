/*
 * Plays an internet audio stream through an AudioPlayer and reports its state to a single
 * registered listener. streamPlay checks connectivity, marks the player as playing, and lazily
 * builds and prepares the AudioPlayer. The AudioPlayer then calls back onStateChanged and onError,
 * which update isPlaying, retryCount and playerNeedsToBePrepared and forward events to the
 * listener. Stream metadata arrives through an inner callback into updateMeta, which turns values
 * of the form "X - Y" into a Song. release drops the AudioPlayer, so the next streamPlay builds a
 * new one.
 */
package com.renravio.stream;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer.util.Util;
import com.renravio.stream.player.AudioPlayer;
import com.renravio.stream.player.ExtractorRendererBuilder;
import com.renravio.stream.player.dataSource.IcyDataSource;
import com.renravio.stream.player.spoledge.aacdecoder.callback.IcyStreamMetaDataCallback;

import java.util.Locale;

/**
 * Attach to an audio stream and keeps track of the playing information.
 */
public class StreamPlayer implements AudioPlayer.Listener {

    private static final String TAG = "StreamPlayer";


    /**
     * Passed to ExoPlayer's Util.getUserAgent, which builds the full user agent from it plus the
     * app and library versions.
     */
    private static final String USER_AGENT = "KagisoStreamPlayer";

    /**
     * Limits consecutive retries in onError. The count is reset when the stream reaches ready,
     * idles while stopped, or is stopped or released.
     */
    private static final int MAX_RETRY = 4;


    private StreamPlayerListener listener;

    private Context currContext;
    private AudioPlayer audioPlayer;

    /**
     * Set whenever the current AudioPlayer must be prepared again before it can play;
     * preparePlayer clears it as it prepares.
     */
    private boolean playerNeedsToBePrepared;

    private int retryCount;
    private String currentStreamUri;

    private boolean isPlaying;

    /**
     * If context is null, the exception is logged and currContext stays null. Every later
     * streamPlay then fails inside its try block and returns false.
     */
    public StreamPlayer(Context context) {
        try {
            currContext = context.getApplicationContext();
        } catch (Exception ex) {
            Log.e(TAG, "There was a problem initializing the StreamPlayer", ex);
        }
    }

    public void registerStreamPlayerListener(StreamPlayerListener listener) {
        this.listener = listener;
    }

    public void unregisterStreamPlayerListener() {
        this.listener = null;
    }

    /**
     * Returns true only when a network is up and the player is not already marked playing. The URL
     * is stored even when play is refused, so onError retries use the latest one. Success means
     * preparation started, not that audio is heard.
     */
    public boolean streamPlay(String streamUrl) {
        boolean isSuccessful = false;

        currentStreamUri = streamUrl;

        try {
            boolean isConnectedToNetwork = Utils.isConnectedToNetwork(currContext);
            boolean isConnectedToWifi = Utils.isConnectedToWifi(currContext);

            if (isConnectedToNetwork) {
                if (!isPlaying) {
                    Log.v(TAG, String.format("StreamAction: PLAY url: [%s] connection:[%s]", streamUrl, (isConnectedToWifi) ? "wifi" : "mobile"));

                    isPlaying = true;
                    isSuccessful = true;

                    // notify that we are going to start buffering
                    if (listener != null) {
                        listener.onBuffering();
                    }

                    preparePlayer(streamUrl);
                } else {
                    Log.w(TAG, "streamPlay: PLAY ignored - ALREADY PLAYING");
                }
            } else {
                Log.w(TAG, "streamPlay: PLAY ignored - NOT CONNECTED TO NETWORK");
            }
        } catch (Exception ex) {
            Log.e(TAG, "There was a problem trying to play the stream", ex);
        }

        return isSuccessful;
    }

    /**
     * Stops the streaming.
     *
     * @return true if successful; false otherwise.
     */
    public boolean streamStop() {
        boolean isSuccessful = false;

        // Stopping on purpose ends any retry sequence.
        retryCount = 0;

        try {
            if (audioPlayer != null) {
                // Set the player to be prepared again for the next time playing is triggered
                playerNeedsToBePrepared = true;
                isPlaying = false;
                // The listener is not told here; any stopped notice comes through onStateChanged.
                audioPlayer.stop();
                isSuccessful = true;

                Log.v(TAG, "StreamAction: STOP has been actioned.");

            } else {
                Log.w(TAG, String.format("streamStop command ignored. player: null isPlaying: [%s]", isPlaying));
            }
        } catch (Exception ex) {
            Log.e(TAG, "There was a problem stopping the stream", ex);
        }

        return isSuccessful;
    }

    /**
     * Unlike streamStop, this discards the AudioPlayer, so the next preparePlayer builds a fresh
     * one with a renderer builder for the new URL.
     */
    public void release() {
        playerNeedsToBePrepared = true;
        isPlaying = false;
        retryCount = 0;
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer.removeListener(this);
            audioPlayer = null;
        }
    }

    /**
     * Update the metadata for the song that is playing.
     *
     * @param metaDataKey   Meta data key
     * @param metaDataValue Meta data value
     */
    void updateMeta(String metaDataKey, String metaDataValue) {
        try {
            if ("StreamTitle".equals(metaDataKey)
                    || "icy-name".equals(metaDataKey)
                    || "icy-description".equals(metaDataKey)) {
                // extract song and artist from meta information
                Song playerCurrentSong = null;

                // Example: "Band - Song" splits into ["Band", "Song"], and Song receives "Song"
                // first and "Band" second. With "A - B - C", the third part is ignored. A value
                // without " - ", or equal to unknown in any letter case, yields no Song. A null
                // value throws, and the catch logs it.
                if (metaDataValue.toUpperCase().compareTo("UNKNOWN") != 0 && metaDataValue.contains(" - ")) {
                    String[] songInfo = metaDataValue.split(" - ");
                    playerCurrentSong = new Song(songInfo[1], songInfo[0]);
                }

                if (playerCurrentSong != null) {
                    Log.v(TAG, String.format("Meta information update - key: [%s] value: [%s]", metaDataKey, metaDataValue));

                    if (listener != null) {
                        listener.onSongChanged(playerCurrentSong);
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Update meta failed: " + ex.getMessage());
        }
    }

    /**
     * The renderer builder, and with it the URL, is fixed when the AudioPlayer is first created.
     * Later calls with an existing player only prepare it again if the flag is set.
     */
    private void preparePlayer(String streamUrl) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(getRendererBuilder(streamUrl));
            audioPlayer.addListener(this);
            playerNeedsToBePrepared = true;
        }

        if (playerNeedsToBePrepared) {
            playerNeedsToBePrepared = false;
            audioPlayer.prepare();
            audioPlayer.setPlayWhenReady(true);
        }
    }

    private AudioPlayer.RendererBuilder getRendererBuilder(String streamUrl) {
        String userAgent = Util.getUserAgent(currContext, USER_AGENT);
        Uri uri = Uri.parse(streamUrl);

        return new ExtractorRendererBuilder(
                userAgent,
                uri,
                new AdtsExtractor(),
                new IcyDataSource(userAgent, null, new StreamMetaDataCallback())
        );
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Playback state can change when:
        // -> the user stops/starts the player
        // -> when the player buffers the stream after we start it
        switch (playbackState) {
            // Idle with playWhenReady still set is ignored; only a stopped idle resets state and
            // reports the stop.
            case ExoPlayer.STATE_IDLE:
                // idle without play when ready means the stream was stopped
                if (!playWhenReady) {
                    isPlaying = false;
                    retryCount = 0;
                    playerNeedsToBePrepared = true;

                    if (listener != null) {
                        listener.onStreamStopped();
                    }
                }
                break;
            case ExoPlayer.STATE_BUFFERING:
            case ExoPlayer.STATE_PREPARING:
                if (listener != null) {
                    listener.onBuffering();
                }
                break;
            // Ready while paused is ignored. Reaching ready with play requested ends a retry
            // sequence by zeroing the counter.
            case ExoPlayer.STATE_READY:
                if (playWhenReady) {
                    isPlaying = true;
                    retryCount = 0;

                    if (listener != null) {
                        listener.onStreamStarted();
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
            default:
                break;
        }
    }

    /**
     * isPlaying is cleared first so that the retry's streamPlay is not refused as already playing.
     */
    @Override
    public void onError(Exception e) {
        // an error occurred.
        // for now just reset the player

        isPlaying = false;
        playerNeedsToBePrepared = true;

        // check if the exception was caused by an IllegalStateException, in which case we can try again
        if (e instanceof ExoPlaybackException) {
            Log.w(TAG, "Exception in ExoPlayer. Check if we can retry");

            // in this particular case, if need be, we can retry another play
            if (e.getCause() != null && e.getCause() instanceof IllegalStateException) {
                // With MAX_RETRY at 4, errors one to four are retried silently as long as
                // streamPlay succeeds. The fifth consecutive error, or any retry refused for lack
                // of network, reaches the listener. Each retry also sends onBuffering.
                if (retryCount < MAX_RETRY) {
                    // try it again
                    retryCount++;
                    Log.i(TAG,
                            String.format(Locale.ENGLISH, "Attempting to retry the playing of the stream after exception. retryCount=[%s]", retryCount)
                    );
                    // Skips the listener when the retry started, so an error being retried is not
                    // reported.
                    if (streamPlay(currentStreamUri)) {
                        return;
                    }
                }

            } else {
                Log.w(TAG, "Unable to perform a retry as we do not handle the type of exception that was the cause.");
            }
        }

        if (listener != null) {
            listener.onPlayerException(e);
        }
    }

    /**
     * Callback to retrieve information about the current stream that is playing.
     */
    private class StreamMetaDataCallback implements IcyStreamMetaDataCallback {

        /**
         * Forwards each key and value pair from IcyDataSource to updateMeta.
         */
        @Override
        public void onPlayerMetadata(String metaDataKey, String metaDataValue) {
            updateMeta(metaDataKey, metaDataValue);
        }
    }

}
