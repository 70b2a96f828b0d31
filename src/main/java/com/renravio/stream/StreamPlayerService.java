package com.renravio.stream;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.renravio.stream.callback.NetworkChangedEventReadyCallback;
import com.renravio.stream.model.NetworkChangedEvent;
import com.renravio.stream.player.spoledge.aacdecoder.IcyUrlStreamHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several things to consider with StreamPlayerService:
 * <p/>
 * - A player controller must stop the StreamPlayerService through explicitly issuing the CLOSE command
 * through the intent system.  Also the player controller must release any resources that were acquired
 * to communicate with the StreamPlayerService.
 * <p/>
 * - The StreamPlayerService can respond outside of a player controller context, such as
 * through lock screen updates, notification panel updates and updating the state based on hardware
 * events such as a change in network connectivity.
 */
public class StreamPlayerService extends Service implements StreamPlayerListener {

    // State related
    public boolean muted;
    /**
     * Written from the unloader's Timer thread and read in unmute.
     */
    boolean unloaderRun;
    /**
     * True between acting on a queued network event and the player's started/stopped callback that
     * marks it handled.
     */
    boolean handlingNetworkChangedEvent = false;
    private Song currentSong;
    private StreamPlayer streamPlayer;

    // Constants
    static final String TAG = "StreamPlayerService";
    /**
     * The same id is shared by startForeground, notify and cancel, so they all address one
     * notification.
     */
    public static final int NOTIFICATION_ID = 100;

    // The audio manager that will notify us of audio focus changes
    private AudioManager audioManager;
    private boolean audioFocusRegistered;

    private Context currentContext;

    // For communication coming from activity
    private final IBinder binder = new StreamPlayerServiceBinder();

    // Timer used to schedule unloader
    private Timer streamUnloader;

    // Sessionobject used for communication with lockscreen
    private MediaSessionCompat sessionCompat;

    // For communication with player controllers. Copy-on-write, since songs are passed on from
    // AsyncTask threads while controllers register on the main thread.
    List<StreamPlayerServiceListener> listeners = new CopyOnWriteArrayList<>();

    // State change related
    private StreamState playerState = StreamState.Paused;

    // Network related
    private String streamUrlHigh;
    private String streamUrlLow;
    private NetworkInfo.State lastNetworkState;
    private boolean wifiOnly;
    /**
     * True only after playback was stopped by a DISCONNECTED event. A successful streamPlay clears
     * it.
     */
    private boolean stoppedByNetworkLoss;

    // Operational related
    private boolean updateLockScreen = true;
    private MediaButtonReceiver mediaButtonBroadcastReceiver;
    /**
     * Set together with the intent below by ACTION_CHANGE_STREAM_SOURCE_AND_PLAY, and consumed
     * once in onStreamStopped.
     */
    private boolean changeStreamSourceAndPlay = false;
    private Intent changeStreamSourceAndPlayIntent = null;

    /**
     * This is static, so a custom class set by one intent applies to every notification action and
     * shutdown intent.
     */
    protected static Class streamPlayerServiceClass = StreamPlayerService.class;

    /**
     * Queue used for tracking changes in network connectivity state.  The callback nofities
     * about the event that just occurred and is ready to be processed.  It makes use of a queue since state
     * transitions can be centered around network connectivity & under poor networking conditions of all out loss
     * of connectivity the likeihood of this occurring between state change events isn't 100% unlikely.
     */
    private NetworkChangedEventQueue networkChangedEventQueue;

    /**
     * Only unhandled events are acted on. The flag set here is cleared, and the queue told
     * handled(), in onStreamStarted or onStreamStopped once the player reports back.
     * handleNetworkStateChanged also calls handled() directly for events it ignores.
     */
    private NetworkChangedEventReadyCallback networkChangedEventReadyCallback = new NetworkChangedEventReadyCallback() {
        @Override
        public void onNetworkChangedEventReady(NetworkChangedEvent networkChangedEvent) {
            if (!networkChangedEvent.isHandled()) {
                handlingNetworkChangedEvent = true;
                handleNetworkStateChanged(networkChangedEvent.getNetworkState());
            } else {
                Log.d(TAG, String.format(Locale.ENGLISH, "Network state change has already been handled. state=[%s]", networkChangedEvent.getNetworkState()));
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Service starting up");

        networkChangedEventQueue = new NetworkChangedEventQueue(networkChangedEventReadyCallback);

        // Setup ICY stream support.
        // Register a handler factory to parse ICY streams.
        registerIcyStreamHandler();

        // Start from the current connectivity state.
        lastNetworkState = Utils.isConnectedToNetwork(getApplicationContext()) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;

        Context context = getApplicationContext();

        // Load hi & low stream urls from the string resources
        streamUrlHigh = context.getString(R.string.stream_url_high);
        streamUrlLow = context.getString(R.string.stream_url_low);

        // Get a handle on the audio manager
        audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);

        // Get the media button event component from the active context
        ComponentName mediaButtonEventComponent = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());

        // Create the session compat
        sessionCompat = new MediaSessionCompat(getApplicationContext(), TAG, mediaButtonEventComponent, null);

        sessionCompat.setCallback(sessionCallback);

        // initialize the stream properties
        streamPlayer = new StreamPlayer(getApplicationContext());

        // Default the lockscreen
        defaultLockScreen();
    }

    private void registerIcyStreamHandler() {

        // Attempt to register an icy stream handler; failures (e.g. a factory already set) are ignored
        try {
            Log.d(TAG, "Setting the ICY stream handler.");
            // The JVM allows this factory to be set only once per process, and a second call
            // throws an Error. That is why Throwable is caught. Returning null for other protocols
            // leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "icy".equals(protocol) ? new IcyUrlStreamHandler() : null;
                }
            });

        } catch (Throwable ignored) {
        }
    }

    /**
     * Used to pass back the current context so that it provides context related features
     * such as the notification context
     *
     * @param currentContext the context now in use
     */
    public void setCurrentContext(Context currentContext) {
        Log.d(TAG, "Current context is now " + currentContext.getClass().getName());
        this.currentContext = currentContext;
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Beginning destruction of service...");
        if (networkChangedEventQueue != null) {
            Log.d(TAG, "Shutting down the network changed event queue");
            networkChangedEventQueue.shutDown();
        }

        Log.v(TAG, "releasing player resources");

        if (streamPlayer != null) {
            streamStop();
            streamPlayer.release();
            streamPlayer = null;
            Log.v(TAG, "Player resources have been released");
        } else
            Log.w(TAG, "no player resources to release!");

        // Released last, since streamStop above still sets the session inactive.
        if (sessionCompat != null) {
            Log.d(TAG, "Releasing the MediaSession");
            sessionCompat.release();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {

            Log.i(TAG, String.format("onStartCommand received. intent=[%s]", intent));

            if (intent != null && intent.getAction() != null && streamPlayer != null) {
                String action = intent.getAction();
                switch (action) {
                    case Utils.ACTION_PLAYPAUSE:
                        if (isPlaying()) {
                            streamStop();
                        } else {
                            streamPlay();
                        }
                        break;
                    case Utils.ACTION_PAUSE:
                        streamStop();
                        break;
                    case Utils.ACTION_PLAY:
                        configureFromIntent(intent);
                        streamPlay();
                        break;
                    case Utils.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY:

                        Log.i(TAG, "Intent received to change stream source. Stopping player.");

                        // The flag and intent are stored before stopping because onStreamStopped
                        // reads them: it reconfigures from this intent and then calls streamPlay.
                        // Without them the stop would leave the player paused.
                        changeStreamSourceAndPlay = true;
                        changeStreamSourceAndPlayIntent = intent;

                        streamStop();

                        break;
                    case Utils.ACTION_CONFIGURE:
                        configureFromIntent(intent);
                        break;
                    case Utils.ACTION_ATTENUATE:
                        // Integer division gives a quarter of the maximum. A maximum of 15 gives
                        // 3.
                        int newVolume = getMaxVolume() / 4;
                        setVolume(newVolume);
                        break;
                    case Utils.ACTION_MUTE:
                        mute();
                        break;
                    case Utils.ACTION_CHANGE_VOLUME:
                        // -1 is the "missing" sentinel, so -1 itself can never be set as a volume.
                        int volumeLevel = intent.getIntExtra(Utils.EXTRA_VOLUME, -1);

                        // Make sure we've got the volume level.
                        if (volumeLevel != -1)
                            setVolume(volumeLevel);
                        else
                            Log.w(TAG, "Failed to extrapolate volume level from CHANGE_VOLUME action, command ignored");

                        break;
                    case Utils.ACTION_VOLUME_HARDWARE:
                        notifyVolumeChanged();
                        break;
                    case Utils.ACTION_CHANGE_STREAM:
                        // Throws exceptions if state is incorrect
                        String networkState = intent.getStringExtra(Utils.EXTRA_STATE);

                        // valueOf throws for a null or unknown name. The outer catch then logs it
                        // and nothing is queued.
                        networkChangedEventQueue.add(new NetworkChangedEvent(NetworkInfo.State.valueOf(networkState)));

                        break;
                    case Utils.ACTION_WIFI_ONLY:
                        setWifiOnlyMode(true);
                        break;
                    case Utils.ACTION_ANOMOLY:

                        // Anomolies are situationally raised and thus the streamplayer service may be oblivious to them.
                        Bundle bundleExtras = intent.getExtras();

                        String info;
                        // EXTRA_INFORMATION is used when present. Otherwise the whole bundle,
                        // possibly null, is turned into text.
                        if (null != bundleExtras && bundleExtras.containsKey(Utils.EXTRA_INFORMATION)) {
                            info = bundleExtras.getString(Utils.EXTRA_INFORMATION);
                        } else {
                            info = Utils.bundleInfoToString(bundleExtras);
                        }

                        notifyListenersOfAnomaly(new AnomalyException(info));
                        break;
                    case Utils.ACTION_CLOSE:
                        Log.i(TAG, "Beginning shut down process - releasing player resources...");
                        // The queue is shut down first so that no network event queued during
                        // shutdown can call streamPlay again.
                        if (networkChangedEventQueue != null) {
                            networkChangedEventQueue.shutDown();
                        }

                        streamStop();

                        streamPlayer.unregisterStreamPlayerListener();

                        // playerState is set directly, after the player listener is unregistered,
                        // rather than through notifyListenersOfPlayerStateChange. So no listener
                        // gets a state-change callback for it.
                        playerState = StreamState.Paused;

                        Log.i(TAG, "Abandon audio focus");
                        unregisterAudioFocus();

                        Log.i(TAG, "Beginning shut down process - notifying any listeners of termination process");

                        // Iterate backwards so listeners can unregister themselves in onServiceTermination
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            StreamPlayerServiceListener listener = listeners.get(i);
                            Log.v(TAG, String.format("Notifying listener of service termination: %s", listener));
                            listener.onServiceTermination();
                        }

                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

                        Log.i(TAG, "Shutting down StreamPlayerService");
                        stopForeground(true);
                        stopSelf();
                        break;
                }
            } else {
                // Things don't seem all that well.
                Log.w(TAG, String.format("Intent has no action and will be ignored - streamPlayer: [%s] intent: [%s]", streamPlayer, intent));
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("Stream player service command: [%s]", intent), ex);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    private void configureFromIntent(Intent intent) {

        Bundle bundleExtras = intent.getExtras();

        if (bundleExtras != null) {

            // Only the key's presence matters. Its value is ignored, and this path can never
            // switch wifi-only mode off.
            if (bundleExtras.containsKey(Utils.EXTRA_WIFI_ONLY))
                setWifiOnlyMode(true);

            if (bundleExtras.containsKey(Utils.EXTRA_WIFI_STREAM_HIGH))
                setStreamUrlHigh(bundleExtras.getString(Utils.EXTRA_WIFI_STREAM_HIGH));

            if (bundleExtras.containsKey(Utils.EXTRA_WIFI_STREAM_LOW))
                setStreamUrlLow(bundleExtras.getString(Utils.EXTRA_WIFI_STREAM_LOW));

            if (bundleExtras.containsKey(Utils.EXTRA_SET_LOCK_SCREEN))
                updateLockScreen = bundleExtras.getBoolean(Utils.EXTRA_SET_LOCK_SCREEN, true);

            if (bundleExtras.containsKey(Utils.EXTRA_CUSTOM_STREAMPLAYER_SERVICE)) {
                // This changes a static, so every later notification action and initiateShutDown
                // intent targets that class. An unknown class name is logged and the old class
                // kept.
                setCustomStreamPlayerServiceClass(bundleExtras.getString(Utils.EXTRA_CUSTOM_STREAMPLAYER_SERVICE));
            }
        }
    }

    /**
     * Tracks the network state changes in a way that is independent of player controller implementation
     */
    public void handleNetworkStateChanged(NetworkInfo.State networkState) {

        // Enum compareTo is zero only for the same constant. lastNetworkState is updated before
        // acting, so a repeated event for the same state takes the ignore branch below.
        if (networkState.compareTo(lastNetworkState) != 0) {

            lastNetworkState = networkState;

            Log.v(TAG, String.format("handleNetworkStateChanged - networkState: [%s] stoppedByNetworkLoss: [%s]",
                    networkState, stoppedByNetworkLoss));

            // No play or stop is issued for CONNECTING or DISCONNECTING. The event is marked
            // handled so the queue can move on.
            if (networkState.compareTo(NetworkInfo.State.CONNECTING) == 0 || networkState.compareTo(NetworkInfo.State.DISCONNECTING) == 0) {
                // Transitional states can't be acted upon.

                Log.w(TAG, String.format("handleNetworkStateChanged - state change ignored. Can't perform command while in state: %s. Setting event to handled.", networkState));

                // We will simply that this event will be ignored and mark the last one as having been handled.
                networkChangedEventQueue.handled();
            } else {

                if (NetworkInfo.State.CONNECTED == networkState) {

                    // Playback resumes on reconnect only when an earlier DISCONNECTED event
                    // stopped a playing stream. A user pause stays paused.
                    if (stoppedByNetworkLoss) {
                        Log.v(TAG, "handleNetworkStateChanged - resuming playback...");
                        // A play that does not start gets no player callback either.
                        if (streamPlay() != CommandResult.Success)
                            networkChangedEventQueue.handled();
                    } else {
                        // Nothing to resume, so no player callback will mark this event handled.
                        networkChangedEventQueue.handled();
                    }
                } else if (NetworkInfo.State.DISCONNECTED == networkState && isPlaying()) {
                    Log.v(TAG, "handleNetworkStateChanged - Stopping playback, NOTE: due to loss of network");

                    streamStop();

                    // So later when network is restored, we can resume playback that was stopped due to network loss.
                    stoppedByNetworkLoss = true;
                } else {
                    // Any other state: make sure nothing is playing
                    Log.v(TAG, "handleNetworkStateChanged - Ensuring that there is no playback");
                    // This branch also runs for DISCONNECTED while nothing is playing, and for any
                    // other state. It then calls streamStop even though nothing may be playing.
                    // When nothing was stopped no player callback follows, so the event is marked
                    // handled here.
                    if (streamStop() == CommandResult.Failure)
                        networkChangedEventQueue.handled();
                }
            }
        } else {

            Log.d(TAG, "Network state has not changed. Ignoring the network changed event and setting it to handled.");

            // We will simply that this event will be ignored and mark the last one as having been handled.
            networkChangedEventQueue.handled();
        }
    }

    /**
     * Both streamPlay and streamStop are synchronized because they are also reached from the
     * unloader Timer thread, AsyncTask threads and the session callback. Java monitors are
     * reentrant, so nested calls from unmute or onStreamStopped do not block.
     */
    public synchronized CommandResult streamPlay() {

        // The service registers itself again on every play because the CLOSE command unregisters
        // it from the player.
        streamPlayer.registerStreamPlayerListener(this);

        // Ensure the media session is active.
        sessionCompat.setActive(true);

        CommandResult result;

        // If wifi only is set and we are connected but not on wifi, don't play
        if (isWifiOnlyModeEnabled() && Utils.isConnectedToNetwork(getApplicationContext()) && !Utils.isConnectedToWifi(getApplicationContext())) {
            result = CommandResult.WifiOnly;
        } else {
            String streamUrl;

            // If we are on Wifi, play high quality
            if (Utils.isConnectedToWifi(getApplicationContext()))
                streamUrl = streamUrlHigh;
            else
                streamUrl = streamUrlLow;

            boolean started = streamPlayer.streamPlay(streamUrl);
            if (started) {

                registerAudioFocusIfNecessary();

                // Set the result to success
                result = CommandResult.Success;

                // Playback restarted, no network-loss recovery is pending anymore
                stoppedByNetworkLoss = false;

                // Ensure we don't leave the player playing while it is muted.
                if (isMuted())
                    unmute();
            } else
                result = CommandResult.Failure;
        }

        return result;
    }

    public synchronized CommandResult streamStop() {
        CommandResult result = CommandResult.Success;

        boolean stopped;
        if (streamPlayer != null) {

            stopped = streamPlayer.streamStop();

            currentSong = null;

            if (!stopped)
                result = CommandResult.Failure;
        } else {
            Log.w(TAG, "Stop command ignored because stream player is null!");
        }

        // The session is made inactive even when there is no player and the result is Success.
        sessionCompat.setActive(false);

        return result;
    }

    public StreamState getState() {
        return playerState;
    }

    public boolean isPlaying() {
        // Buffering counts as playing, so PLAYPAUSE during buffering stops rather than starts.
        return playerState == StreamState.Buffering || playerState == StreamState.Playing;
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute() {
        mute(true);
    }

    /**
     * Passing false mutes without scheduling the unloader. The focus listener uses this for
     * transient focus loss.
     */
    public void mute(boolean autoTriggerPausePlayerAfterDelay) {

        Log.v(TAG, "StreamAction: MUTE");

        try {
            if (!muted) {

                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

                muted = true;

                // Schedule the stream to be stopped after a delay, if requested
                if (autoTriggerPausePlayerAfterDelay)
                    initializeUnloader();

                // Notify listeneres of the mute
                for (StreamPlayerServiceListener listener : listeners) {
                    listener.onMute();
                }
            } else {
                Log.w(TAG, String.format("streamMute command ignored. muted: [%s]", muted));
            }
        } catch (Exception ex) {
            Log.e(TAG, "There was a problem while muting the stream", ex);
        }
    }

    /**
     * Unmutes the stream and either cancels the pending unloader or reloads the stream if it already ran.
     */
    public void unmute() {

        Log.v(TAG, "StreamAction: UNMUTE");

        try {
            if (muted) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

                muted = false;

                // Cancel if not already run
                if (streamUnloader != null && !unloaderRun) {
                    cancelUnloader();
                } else {
                    // If the unloader was already ran then simply reload the feed.
                    reloadPlayer();
                }
            } else {
                Log.w(TAG, String.format("streamUnmute command ignored. muted: [%s]", muted));
            }
        } catch (Exception ex) {
            Log.e(TAG, "There was a problem while muting the stream", ex);
        }
        // Notify listeneres of the unmute
        for (StreamPlayerServiceListener listener : listeners) {
            listener.onUnMute();
        }
    }

    // --------------------------------
    // Stream player unloader methods
    private void initializeUnloader() {
        // Only one unloader exists at a time. A later mute while one is pending does not restart
        // the countdown.
        if (streamUnloader == null) {
            streamUnloader = new Timer();
            unloaderRun = false;

            // This is the amount of milliseconds the player waits until it stops the stream.
            int countdownTimerDuration = 10 * 1000;

            Log.v(TAG, String.format("Stream muted, initializing stream unloader to occur in %s seconds", countdownTimerDuration / 1000));

            // The task runs on the Timer's own thread. unloaderRun is set only after streamStop
            // returns, and the Timer is not nulled here, so unmute can tell "pending" from
            // "already run".
            streamUnloader.schedule(new TimerTask() {
                @Override
                public void run() {
                    streamStop();
                    unloaderRun = true;
                    Log.i(TAG, "Stream unloader run has executed & the stream has been paused");
                }
            }, countdownTimerDuration);
        }
    }

    private void cancelUnloader() {

        Log.v(TAG, "StreamAction: Cancel unloader");

        if (streamUnloader != null) {
            streamUnloader.cancel();
            // purge drops the cancelled task. Nulling the Timer lets a later mute schedule a new
            // one.
            streamUnloader.purge();
            streamUnloader = null;
            unloaderRun = false;
            Log.i(TAG, "Unloader Cancelled");
        } else {
            Log.w(TAG, "Unloader is null, perhaps this is being called unintentionally?");
        }
    }

    private void reloadPlayer() {

        // Unmute the player if required
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

        // Reset the unloader state
        unloaderRun = false;
        // The Timer is dropped without cancel. Its single task has either run already or never
        // existed.
        streamUnloader = null;

        // Reload the stream player
        streamPlay();
    }

    public int getVolume() {
        // While muted this reports 0 whatever the system volume is. As a result, the ducking
        // branch of the focus listener never lowers a muted stream.
        return muted ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int newVolume) {
        // Flags 0 means no volume UI is shown. The value is not range-checked here.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
    }

    public void setStreamUrlHigh(String streamUrlHigh) {
        this.streamUrlHigh = streamUrlHigh;
    }

    public void setStreamUrlLow(String streamUrlLow) {
        this.streamUrlLow = streamUrlLow;
    }

    protected static void setCustomStreamPlayerServiceClass(String customStreamPlayerServiceClass) {
        try {
            streamPlayerServiceClass = Class.forName(customStreamPlayerServiceClass);
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "Class not found", ex);
        }
    }

    protected static void setCustomStreamPlayerServiceClass(Class customStreamPlayerServiceClass) {
        streamPlayerServiceClass = customStreamPlayerServiceClass;
    }

    protected static Class getStreamPlayerServiceClass() {
        return streamPlayerServiceClass;
    }

    public void setWifiOnlyMode(boolean wifiOnlyModeActive) {

        Log.i(TAG, String.format("WifiOnlyMode is now %s", wifiOnlyModeActive ? "enabled" : "disabled"));

        this.wifiOnly = wifiOnlyModeActive;

        // If enabled & stream is playing and we are not on wifi, simply pause stream
        if (isPlaying() && wifiOnlyModeActive && Utils.isConnectedToNetwork(getApplicationContext()) && !Utils.isConnectedToWifi(getApplicationContext())) {
            Log.i(TAG, "Stopping playback due to wifi only mode being enabled");
            streamStop();
        }
    }

    public boolean isWifiOnlyModeEnabled() {
        return wifiOnly;
    }

    private void notifyVolumeChanged() {
        // Notify controller of volume change
        for (StreamPlayerServiceListener listener : listeners) {
            listener.onVolumeChanged(getVolume());
        }
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void notifyListenersOfPlayerStateChange(StreamState newState) {

        Log.v(TAG, String.format("Statechange: %s", newState));

        // Repeated reports of the same state are swallowed, so listeners see only transitions.
        if (playerState != newState) {
            playerState = newState;

            // Notify the listeners of the state change event
            for (StreamPlayerServiceListener listener : listeners) {
                listener.onStreamPlayerStateChanged(playerState);
            }
        } else {
            Log.v(TAG, "State update notification not sent cause state hasn't changed");
        }

    }

    private void notifyListenersOfAnomaly(Throwable anomaly) {
        for (StreamPlayerServiceListener listener : listeners) {
            listener.onStreamPlayerServiceAnomaly(anomaly);
        }
    }

    //region onBind method
    @Override
    public IBinder onBind(Intent intent) {

        // Listen to the stream player's events.
        streamPlayer.registerStreamPlayerListener(this);
        return binder;
    }
    //endregion

    /**
     * Used to create the MediaSession state
     */
    private void setSessionCompatState(int state) {
        PlaybackStateCompat.Builder bob = new PlaybackStateCompat.Builder();

        // A live stream has no position. Speed 1 is normal playback.
        bob.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        sessionCompat.setPlaybackState(bob.build());
    }

    //region Player listener methods
    @Override
    public void onStreamStarted() {

        // Notify listeners
        notifyListenersOfPlayerStateChange(StreamState.Playing);

        // streamStop clears currentSong, so right after a restart this passes null and no
        // foreground notification is started until the next song arrives.
        updateSongAndNotifyListeners(currentSong);

        setSessionCompatState(PlaybackStateCompat.STATE_PLAYING);

        if (handlingNetworkChangedEvent) {
            handlingNetworkChangedEvent = false;
            networkChangedEventQueue.handled();
        }
    }

    @Override
    public void onStreamStopped() {

        notifyListenersOfPlayerStateChange(StreamState.Paused);

        setSessionCompatState(PlaybackStateCompat.STATE_STOPPED);

        unregisterAudioFocus();

        // Update notification with paused message
        Context context = getApplicationContext();
        updateNotification(context, context.getString(R.string.paused), false);
        // Passing false leaves the paused notification showing while the service leaves the
        // foreground.
        stopForeground(false);

        // Release the player's stream specific resources
        streamPlayer.release();

        if (changeStreamSourceAndPlay) {

            Log.i(TAG, String.format("Stream source urls must change and player must restart. Intent=[%s]", changeStreamSourceAndPlayIntent));

            configureFromIntent(changeStreamSourceAndPlayIntent);

            changeStreamSourceAndPlay = false;
            changeStreamSourceAndPlayIntent = null;

            // Clear the song meta of the previous stream
            currentSong = null;

            // streamPlay runs before the pending network event is marked handled below. If the
            // restart fails, the event is still marked handled in this call.
            streamPlay();
        }

        // This marks a network-driven stop as done, so the queue can deliver its next event.
        if (handlingNetworkChangedEvent) {
            handlingNetworkChangedEvent = false;
            networkChangedEventQueue.handled();
        }
    }

    @Override
    public void onBuffering() {

        notifyListenersOfPlayerStateChange(StreamState.Buffering);

        setSessionCompatState(PlaybackStateCompat.STATE_BUFFERING);
    }

    @Override
    public void onPlayerException(Throwable exception) {
        notifyListenersOfPlayerStateChange(StreamState.Paused);

        setSessionCompatState(PlaybackStateCompat.STATE_ERROR);

        for (StreamPlayerServiceListener listener : listeners) {
            listener.onPlayerException(exception);
        }
    }

    public void updateNotificationForChangeOfActivity(Context context) {

        // This method is called by the controller for purposes of updating the context.
        if (playerState != StreamState.Paused) {
            // Update notification to reference the new context
            updateNotification(context, buildNotificationText(), isPlaying());
        } else {
            // Pass the new paused state to get around context references
            updateNotification(context, context.getString(R.string.paused), false);
        }
    }

    private String buildNotificationText() {

        // Returns "" without a song. With track "A" and artist "B" the text is "A - B". With only
        // one of them, that one alone.
        String notificationText = "";

        if (currentSong != null) {

            if (!TextUtils.isEmpty(currentSong.track)) {

                notificationText = currentSong.track;

                if (!TextUtils.isEmpty(currentSong.artist)) {
                    notificationText += " - " + currentSong.artist;
                }
            } else if (!TextUtils.isEmpty(currentSong.artist)) {
                notificationText = currentSong.artist;
            }
        }
        return notificationText;
    }

    @Override
    public void onSongChanged(Song currentSong) {
        changeSongMeta(currentSong, updateLockScreen);
    }

    //endregion

    //region Song meta methods

    // This is an action method that will be invoked from a variety of contexts
    // and therefore should not do any assumptions about the contexts it was
    // invoked from.
    void updateSongAndNotifyListeners(Song song) {

        currentSong = song;

        // These interactions are context independent
        boolean notificationUpdated = false;

        // Foreground is started only for a non-null song, and only if a notification could be
        // built. It is null when the package has no launch intent.
        if (song != null) {

            String notificationText = buildNotificationText();
            Notification notification = updateAndReturnNotification(getApplicationContext(), notificationText, isPlaying());

            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
                notificationUpdated = true;
            }
        }

        // Notify registered listeners of the new song
        for (StreamPlayerServiceListener listener : listeners) {
            // Sends a parameter to the listener to serve as an indication of wheather or not
            // the notification bar has been updated.
            listener.onSongChanged(song, notificationUpdated);
        }
    }

    public void changeSongMeta(Song song) {
        changeSongMeta(song, false);
    }

    public void changeSongMeta(final Song song, final boolean updateLockScreen) {

        // AsyncTask.execute runs doInBackground off the main thread. Listeners therefore receive
        // onSongChanged on that background thread.
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    updateSongAndNotifyListeners(song);

                    // If we want to update the lock screen set the image
                    if (updateLockScreen) {
                        // A null song resets the lock screen to the default image instead of
                        // searching for art.
                        if (song != null)
                            updateLockScreenAlbumArt(song);
                        else
                            defaultLockScreen();
                    }
                } catch (Throwable ex) {
                    Log.i(TAG, "There was a problem updating the current song info");
                }
                return null;
            }
        };

        asyncTask.execute();
    }

    public void changeSongMeta(final Song song, final String albumArtUrl) {

        // Invoke using async task so that it can be executed on background thread
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    updateSongAndNotifyListeners(song);
                    // A null song throws here. The throw is caught and logged, after listeners
                    // were already given null.
                    updateLockScreenAlbumArt(song.artist, song.track, albumArtUrl);
                } catch (Throwable ex) {
                    Log.e(TAG, "There was a problem updating the current song info", ex);
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    public void initiateShutDown() {

        // Shutdown is routed through the CLOSE intent so it follows the same ordered teardown in
        // onStartCommand.
        Intent mIntent = new Intent(this, getStreamPlayerServiceClass());
        mIntent.setAction(Utils.ACTION_CLOSE);
        startService(mIntent);
    }

    /**
     * Searches for album art to be used on lockscreen.
     * Performs network access, so it must not run on the main thread.
     */
    public void updateLockScreenAlbumArt(Song song) {

        String albumArtUrlString = null;

        try {

            Log.i(TAG, "Sourcing album art for lock screen...");

            albumArtUrlString = AlbumArtUtil.getAlbumArt(song);

            // An empty or null url means no art was found, and the lock screen falls back to the
            // default image.
            if (TextUtils.isEmpty(albumArtUrlString)) {
                Log.v(TAG, "No album art found...");
                defaultLockScreen();
            } else {
                updateLockScreenAlbumArt(song.artist, song.track, albumArtUrlString);
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("There was a problem downloading album art - albumArtUrlString: [%s]", albumArtUrlString), ex);

            defaultLockScreen();
        }
    }

    public void updateLockScreenAlbumArt(String artist, String track, String albumArtUrlString) {

        try {
            Log.i(TAG, String.format("Updating the lock screen with album art: %s", albumArtUrlString));

            URL albumArtUrl = new URL(albumArtUrlString);
            // This opens a network connection on the calling thread. decodeStream returns null for
            // data it cannot decode, which the branch below handles.
            InputStream albumArtStream = albumArtUrl.openConnection().getInputStream();
            Bitmap albumImage = BitmapFactory.decodeStream(albumArtStream);
            albumArtStream.close();

            if (albumImage != null) {
                updateLockScreenAlbumArt(artist, track, albumImage);
            } else {
                Log.e(TAG, "Invalid image, reverting to default lock screen image...");
                defaultLockScreen();
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("There was a problem updating lock screen imagery, reverting to default lockscreen image - albumArtUrlString: [%s]", albumArtUrlString), ex);
            // Just make sure that we use default lock screen imagin
            defaultLockScreen();
        }
    }

    public void updateLockScreenAlbumArt(String artist, String track, Bitmap albumImage) {

        try {
            MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder();

            if (!TextUtils.isEmpty(artist)) {
                bob.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            }

            if (!TextUtils.isEmpty(track)) {
                bob.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track);
            }

            bob.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumImage);
            sessionCompat.setMetadata(bob.build());
        } catch (Exception e) {
            Log.e(TAG, String.format("There was a problem updating lock screen imagery with supplied bitmap, reverting to default lockscreen image - albumImage: [%s]", albumImage), e);
            defaultLockScreen();
        }
    }

    public void defaultLockScreen() {
        Log.i(TAG, "defaulting lock screen");
        MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder();
        // setMetadata replaces the whole metadata, so any artist and title shown before are
        // dropped too.
        bob.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.lockscreen));
        sessionCompat.setMetadata(bob.build());
    }

//endregion

    //region Audio focus methods

    /**
     * OnAudioFocusChangeListener
     * Manages the focus when we are succesful in obtaining focus
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        // Previous focus state, only used for logging
        private int previousFocusState = STATE_NONE;

        // Used to store the volume level prior to attenuation
        private int volumePreAttenuation = PRE_ATTENUATION_VOLUME_NONE;

        private static final int STATE_NONE = -1;
        private static final int PRE_ATTENUATION_VOLUME_NONE = -1;

        @Override
        public void onAudioFocusChange(int audioFocusState) {

            String logInfoMessage;

            // Set a default log entry
            if (previousFocusState != STATE_NONE)
                logInfoMessage = String.format("AudioFocusChangedState - AudioFocusState: [%s] PreviousFocusState: [%s]", audioFocusState, previousFocusState);
            else
                logInfoMessage = String.format("AudioFocusChangedState - AudioFocusState: [%s]", audioFocusState);

            Log.i(TAG, logInfoMessage);


            switch (audioFocusState) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Undo the mute of a transient loss. A user's mute has an unloader and stays.
                    if (isMuted() && streamUnloader == null)
                        unmute();

                    // Restore the volume from before attenuation
                    if (volumePreAttenuation != PRE_ATTENUATION_VOLUME_NONE) {
                        setVolume(volumePreAttenuation);

                        volumePreAttenuation = PRE_ATTENUATION_VOLUME_NONE;
                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.i(TAG, "Beginning shut down process - releasing player resources...");

                    // Make sure that we call stop before unregistering
                    // from audio focus so that we don't restart even
                    // if we want to (for example we lost audio focus
                    // because we received a phone call).
                    streamStop();

                    // Free resources and ensure that we also stop playing if the user requests play while we are unregistered
                    Log.i(TAG, "Abandon audio focus");
                    unregisterAudioFocus();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Attentuate the players volume
                    int currentVolume = getVolume();
                    // Ducking lowers the volume to 3 only when it is above 3, and keeps the old
                    // level for AUDIOFOCUS_GAIN. For example, 12 drops to 3 and comes back as 12.
                    // A level of 3 or less is left as is.
                    if (currentVolume > 3) {

                        volumePreAttenuation = getVolume();

                        setVolume(3);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Mute the player without scheduling the unloader
                    mute(false);
                    break;
            }

            // Only AUDIOFOCUS_GAIN (which restores and clears) and CAN_DUCK (which keeps it) leave
            // the stored volume alone.
            if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {

                if (audioFocusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // For all other states the stored volume level no longer applies.
                    volumePreAttenuation = PRE_ATTENUATION_VOLUME_NONE;
                }
            }
        }
    };

    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        private static final String TAG = "MediaSessionCallback";

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            Log.w(TAG, String.format("onCommand - command: [%s] extras: [%s], receiver: [%s]", command, extras, cb));
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.w(TAG, String.format("onMediaButtonEvent - mediaButtonEvent: [%s]", mediaButtonEvent));
            // This override returns false and does not call super, so media-button key events are
            // not turned into onPlay or onPause here.
            return false;
        }

        @Override
        public void onPlay() {
            Log.w(TAG, "onPlay");
            streamPlay();
        }

        @Override
        public void onPause() {
            Log.w(TAG, "onPause");
            streamStop();
        }

        @Override
        public void onStop() {
            Log.w(TAG, "onStop");
            streamStop();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.w(TAG, String.format("onCustomAction - action: [%s] extras: [%s]", action, extras));
        }
    };

    private void registerAudioFocusIfNecessary() {

        // We only want to request the audio focus and register receivers
        // if we are not already registered since doing otherwise could
        // results in unintetional  resume of stream after it was
        // previously stopped.
        if (!audioFocusRegistered) {

            Log.v(TAG, "Requesting audio focus & registering receivers");

            // Create an intent filter for the required actions & register the mediabuttoneventreceiver
            IntentFilter mediaButtonIntentFilter = new IntentFilter();

            // Changes in connectivity
            mediaButtonIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Bluetooth intent filters
            // a remote device has been connected to the app
            mediaButtonIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

            // a remote device has been disconnected from the app
            mediaButtonIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

            mediaButtonIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // Make sure we are aware of volume changes.
            mediaButtonIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

            // Register the broadcast receiver so we can react to android system events.
            mediaButtonBroadcastReceiver = new MediaButtonReceiver();
            registerReceiver(mediaButtonBroadcastReceiver, mediaButtonIntentFilter);

            Log.v(TAG, "Registering event receiver & remote control client, & requesting audio focus");

            // Request audio focus
            int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                Log.i(TAG, "Audio request granted!");
            else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
                Log.w(TAG, "Failed to get audio focus");
            else
                Log.i(TAG, "Audio focus granted, but delayed...");

            // The flag is set even when the focus request failed, so unregisterAudioFocus still
            // abandons focus and removes the receiver.
            audioFocusRegistered = true;
        }
    }

    void unregisterAudioFocus() {

        Log.v(TAG, "Abandoning audio focus & releasing receivers");

        if (audioFocusRegistered) {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The error is logged and focus is still abandoned.
            try {
                unregisterReceiver(mediaButtonBroadcastReceiver);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Media button broadcast receiver was not registered. Cannot unregister", ex);
            }

            audioManager.abandonAudioFocus(audioFocusChangeListener);

            audioFocusRegistered = false;
        } else {
            Log.w(TAG, "Audio focus not registered!");
        }
    }

    // endregion

    public Song getCurrentSong() {
        return currentSong;
    }

    //region Platform specific notification methods
    private void updateNotification(Context currContext, String message, boolean playing) {

        Notification notification = updateAndReturnNotification(currContext, message, playing);

        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) currContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
    //endregion

    @Nullable
    private Notification updateAndReturnNotification(Context currContext, String message, boolean playing) {

        PendingIntent goToHomeActivity;

        // Without a controller context, the package's launch intent is used. A package with no
        // launcher activity yields no notification at all.
        if (currentContext == null) {

            // This one may return null if we set an invalid current context or if the StreamPlayerService is working
            // in a context that does not reference the package from which the class was instantiated from.
            Intent startIntent = currContext.getPackageManager().getLaunchIntentForPackage(currContext.getPackageName());

            if (startIntent == null)
                return null;

            // If the activity is already open then don't open another one, instead use the current instance
            startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes
            // its extras, instead of piling up new ones.
            goToHomeActivity = PendingIntent.getActivities(currContext, 0, new Intent[]{startIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Start the currentContext activity and pass it the data.
            Intent resultIntent = new Intent(currentContext, currentContext.getClass());
            // MAIN/LAUNCHER with SINGLE_TOP brings back the existing activity instead of stacking
            // a second one on top.
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            goToHomeActivity = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Play/pause button.
        NotificationCompat.Action primaryAction;

        if (playing) {
            primaryAction = generateAction(currContext, R.drawable.ic_pause_white_24dp, currContext.getString(R.string.notification_command_pause), Utils.ACTION_PAUSE);
        } else {
            primaryAction = generateAction(currContext, R.drawable.ic_play_arrow_white_24dp, currContext.getString(R.string.notification_command_play), Utils.ACTION_PLAY);
        }

        // It doesn't matter what context we use for this as the app name will be the same.
        android.support.v7.app.NotificationCompat.Builder mBuilder = new android.support.v7.app.NotificationCompat.Builder(currContext);

        mBuilder.setSmallIcon(R.drawable.ic_notification_small);

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(currContext.getResources(), R.drawable.ic_notification_large));

        // The media style is applied only where supportsCompatMediaStyle returns true. Elsewhere
        // the plain style is used.
        if (supportsCompatMediaStyle()) {
            mBuilder.setStyle(new android.support.v7.app.NotificationCompat.MediaStyle().setMediaSession(sessionCompat.getSessionToken()));
        }

        mBuilder.setContentTitle(currContext.getString(R.string.notificationAppName));
        mBuilder.setContentText(message);
        // An ongoing notification cannot be swiped away. The CLOSE action added below is the way
        // to dismiss it.
        mBuilder.setOngoing(true);
        mBuilder.addAction(primaryAction);
        mBuilder.addAction(generateAction(currContext, R.drawable.ic_clear_white_24dp, currContext.getString(R.string.notification_command_close), Utils.ACTION_CLOSE));
        mBuilder.setContentIntent(goToHomeActivity);

        // Set mBuilder to max priority for platforms sdk 16 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        return mBuilder.build();
    }

    public static boolean supportsCompatMediaStyle() {

        // The media style notification is not used on Huawei devices.
        String deviceMake = Build.MANUFACTURER.toLowerCase();
        return !"huawei".equals(deviceMake);
    }

    //region Class level utility methods
    private static NotificationCompat.Action generateAction(Context ctx, int drawable, String title, String intentAction) {
        Intent intent = new Intent(ctx, getStreamPlayerServiceClass());
        intent.setAction(intentAction);
        // All actions share request code 1. They stay distinct PendingIntents because their intent
        // actions differ.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(drawable, title, pendingIntent).build();
    }
    //endregion

    /**
     * Binder giving clients access to the service and its listener registration.
     */
    public class StreamPlayerServiceBinder extends Binder implements StreamPlayerServiceMonitor {

        @Override
        public StreamPlayerService getService(Context ctx) {
            // ctx is not used. Every client gets this same service instance.
            return StreamPlayerService.this;
        }

        @Override
        public void registerListener(StreamPlayerServiceListener listener) {
            // Nothing prevents adding the same listener twice. A duplicate would then receive
            // every callback twice.
            listeners.add(listener);
        }

        @Override
        public void removeListener(StreamPlayerServiceListener listener) {
            listeners.remove(listener);
        }
    }
}
