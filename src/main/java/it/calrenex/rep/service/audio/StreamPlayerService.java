/*
 * Runs a bound Android service that plays audio streams with a single MediaPlayer, either one item
 * or a playlist, and reports playback to analytics. Clients bind through LocalBinder, then call
 * playPlayer, togglePlay, pause or stop methods and receive callbacks through playerFace. Sources
 * load asynchronously: play resets and prepares the player, and onPrepared starts it, begins
 * tracking and shows the notification. The notification's buttons send action intents back to
 * onStartCommand, which drive the same methods. On errors a retry is scheduled five seconds later,
 * cancelled if the isStopped flag is set meanwhile, and phone calls pause and resume playback.
 */
package it.calrenex.rep.service.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.calrenex.rep.R;
import it.calrenex.rep.RepApplication;
import it.calrenex.rep.receiver.RemoteControlReceiver;
import it.calrenex.rep.tracking.NielsenUtils;
import it.calrenex.rep.tracking.WebTrekkUtils;
import it.calrenex.rep.utils.ContentResolverUtils;

import java.io.IOException;
import java.util.ArrayList;

public class StreamPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "RepstreamingService";
    public static final String CHANNEL_ID = "728";
    public static final String EXT_NEED_PAUSE_OR_STOP = "need_pause_or_stop";

    private static final int NOTIFICATION_ID = 879787;
    private final Binder binder = new LocalBinder();

    /**
     * Index of playerItem within playerItems, or -1 when the current item was started as a single
     * play; next, previous and completion only advance the playlist when it is above -1.
     */
    private Integer playerPlaylistIndex = -1;
    private ArrayList<BasePlayerItem> playerItems;
    private BasePlayerItem playerItem;
    private NotificationManagerCompat notifyManager;
    private Notification notification;

    public boolean isPaused = false;
    /**
     * True from the moment play starts preparing a source until onPrepared runs; onError sets it
     * again while a retry is pending.
     */
    private boolean loading;

    private MediaPlayer mediaPlayer;
    /**
     * Set only by phoneListener, so a call resumes playback afterwards only if the call itself
     * paused it.
     */
    private boolean wasPlaying = false;

    /**
     * Set by stopPlayer and pausePlayer and cleared by play and unPausePlayer; the delayed
     * reconnect in getReadyToRestartWhenConnectionIsBack checks it and gives up when it is true.
     */
    private boolean isStopped = false;

    private AudioFocusHelper mAudioFocusHelper;


    /**
     * Position in milliseconds of the last videoPos report; the loop reports again only once
     * playback has moved a tenth of the duration past it.
     */
    private int lastTrackedPosition = 0;

    /**
     * Used when a new source starts: the reset to 0 makes the first report come after the first
     * tenth of the track, and removing pending callbacks first keeps only one loop running.
     */
    private void startTrackingLoop() {
        lastTrackedPosition = 0;
        stopTrackingLoop();
        trackingLoopHandler.postDelayed(trackingLoopRunnable, 500);
    }

    private void stopTrackingLoop() {
        trackingLoopHandler.removeCallbacks(trackingLoopRunnable);
    }

    /**
     * Unlike startTrackingLoop, keeps lastTrackedPosition, so after a resume reporting continues
     * from the last reported mark.
     */
    private void resumeTrackingLoop() {
        stopTrackingLoop();
        trackingLoopHandler.postDelayed(trackingLoopRunnable, 500);
    }

    /**
     * Created at construction, so it runs the loop on the looper of the thread that builds the
     * service.
     */
    private Handler trackingLoopHandler = new Handler();
    /**
     * Polls every 500 ms and reposts itself, so it runs until stopTrackingLoop removes it. For a
     * 600000 ms stream the step is 60000 ms: the first check past 60000 (say at 60400) reports and
     * records 60400, and the next report waits for a position above 120400.
     */
    private Runnable trackingLoopRunnable = new Runnable() {
        @Override
        public void run() {

            if(getDuration() > 15 &&
                    getCurrentPosition() > (lastTrackedPosition + (getDuration() / 10)) &&
                    playerItem != null && playerItem.getTrackingItem() != null) {
                NielsenUtils.VideoItem trackingItem = playerItem.getTrackingItem();
                trackingItem.setLength(getDuration());
                WebTrekkUtils.Companion.trackMedia(getApplicationContext(), trackingItem, WebTrekkUtils.PlayerAction.videoPos, getCurrentPosition());
                lastTrackedPosition = getCurrentPosition();
            }
            trackingLoopHandler.postDelayed(this, 500);
        }
    };

    /**
     * Only stores the list and index; nothing starts playing until play is called with one of the
     * items.
     */
    public void setPlayerItems(ArrayList<BasePlayerItem> items, Integer startPosition) {

        playerItems = items;
        playerPlaylistIndex = startPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Read by pauseOrStopPlayer: a RELOADED item is only paused there, any other type is stopped.
     */
    public enum PlayInfoType {
        ONAIR,
        WEBRADIO,
        RELOADED,
    }


    @Override
    public void onCreate() {
        super.onCreate();

        //Handle call when device is playing
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // The call-state listener is registered only above API 22, and onDestroy unregisters it
        // under the same condition.
        if (sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        notifyManager = NotificationManagerCompat.from(this);

        initMediaPlayer();

        if (Build.VERSION.SDK_INT >= 8) {
            mAudioFocusHelper = new AudioFocusHelper(this);
        }
    }

    public void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        closeNotificationPlayer();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        closeNotificationPlayer();

        return super.onUnbind(intent);
    }

    /**
     * Matches the intent action against the action strings PlayerController.get builds for each
     * suffix; these are the intents the notification buttons send.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called");

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Toggles the item already loaded rather than a new one, so a missing playerItem
                // makes togglePlay return without action.
                if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_TOGGLE_PLAY"))) {
                    togglePlay(playerItem);
                } else if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_PLAY"))) {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        resumeTrackingLoop();
                        updateNotification();
                    }
                } else if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_PAUSE"))) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        updateNotification();
                    }
                } else if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_STOP"))) {
                    // Stopping leaves the player in the Stopped state; a later play reaches reset
                    // before setting the new source.
                    mediaPlayer.stop();
                    if (playerFace!=null) {
                        playerFace.onPlayerStop();
                    }
                    closeNotificationPlayer();
                } else if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_NEXT"))) {
                    mediaPlayer.stop();
                    // Wraps past the end: with three items at index 2 the next index becomes 0.
                    // The media reference stored before play is read and then cleared by
                    // onPrepared, so only this start is marked as a next step.
                    if (playerItems != null && playerItems.size() > 0 && playerPlaylistIndex > -1) {
                        playerPlaylistIndex += 1;
                        if (playerPlaylistIndex >= playerItems.size()) {
                            playerPlaylistIndex = 0;
                        }

                        RepApplication.Companion.getInstance().setLastMediaRef(WebTrekkUtils.MediaRef.next.getTag().replace("<face>", playerPlaylistIndex.toString()));

                        play(playerItems.get(playerPlaylistIndex), false);
                        playerFace.onPlayerNext();
                    }
                } else if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_PREV"))) {
                    mediaPlayer.stop();
                    if (playerItems != null && playerItems.size() > 0 && playerPlaylistIndex > -1) {
                        playerPlaylistIndex -= 1;
                        // Wraps below the start: at index 0 with three items the index becomes 2.
                        // No media reference is set here, unlike the next branch.
                        if (playerPlaylistIndex < 0) {
                            playerPlaylistIndex = playerItems.size() - 1;
                        }
                        play(playerItems.get(playerPlaylistIndex), false);
                        playerFace.onPlayerPrev();
                    }
                } else if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_APP_GOES_BKG"))) {
                    // Promotes the service to the foreground with the last built notification;
                    // closeNotificationPlayer sets notification to null, so after a close nothing
                    // is promoted.
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } else if (action.equals(PlayerController.get(getApplicationContext(), ".player.action.ACTION_APP_COME_FRG"))) {
                    // Passing true also removes the notification that startForeground displayed.
                    stopForeground(true);
                } else if( intent != null && intent.getExtras()!= null && intent.getExtras().getBoolean(EXT_NEED_PAUSE_OR_STOP, false)){
                    pauseOrStopPlayer();
                }
            }
        }
        // If the process is killed the system does not recreate the service for this start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy called");

        super.onDestroy();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        // stopPlayer must run before release, since a released player cannot be stopped or reset.
        stopPlayer();
        mediaPlayer.release();

        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.release();
        }

        Log.d(TAG, "onDestroy called");

        stopSelf();
    }

    public BasePlayerItem getPlayerItem() {
        Log.d(TAG, "getPlayerItem called");
        return playerItem;
    }

    private PlayerControlsFace playerFace;

    public void setPlayerFace(PlayerControlsFace face) {
        Log.d(TAG, "setPlayerFace called");
        playerFace = face;
    }

    /**
     * Stores the item as current but does not load its source; it only pauses or resumes whatever
     * the player already holds. A null item or empty source leaves everything unchanged.
     */
    public void togglePlay(BasePlayerItem _playerItem) {
        Log.d(TAG, "togglePlay called");

        if (_playerItem == null || TextUtils.isEmpty(_playerItem.getSource()))
            return;
        playerItem = _playerItem;

        Log.d(TAG, "loading resource" + _playerItem.getSource());

        if (mediaPlayer.isPlaying()) {
            pausePlayer();
        } else {
            unPausePlayer();
        }

        // Requests audio focus and registers the media button receiver before rebuilding the
        // notification, so a toggle also reclaims those after closeNotificationPlayer released
        // them.
        playPauseNotificationPlayer();
    }

    /**
     * Called when prepareAsync, from play or a reconnect retry, finishes; it is the only place a
     * newly loaded source begins playing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        startTrackingLoop();
        mp.start();
        isPaused = false;
        loading = false;

        if (playerItem != null && playerItem.getTrackingItem() != null) {
            NielsenUtils.VideoItem trackingItem = playerItem.getTrackingItem();
            trackingItem.setLength(getDuration());

            // Both events carry the media reference stored before the load, then it is reset to
            // noRef so later starts are not attributed to the same next or previous step.
            WebTrekkUtils.Companion.trackMedia(getApplicationContext(), trackingItem, WebTrekkUtils.PlayerAction.videoInit, RepApplication.Companion.getInstance().getLastMediaRef(), 0);
            WebTrekkUtils.Companion.trackMedia(getApplicationContext(), trackingItem, WebTrekkUtils.PlayerAction.videoPlay, RepApplication.Companion.getInstance().getLastMediaRef(), 0);
            //reset lastMediaRef
            RepApplication.Companion.getInstance().setLastMediaRef(WebTrekkUtils.MediaRef.noRef.getTag());
        }

        // The notification is shown only when a face is set, so a prepare with no client bound
        // starts audio without rebuilding it.
        if (playerFace != null) {
            playerFace.onPlay();
            if (playerItem != null) {
                showNotification();
            }
        }
    }

    /**
     * Waits 5000 ms, then reloads the current source from scratch. A stop or pause in the meantime
     * sets isStopped and cancels the reload; on success onPrepared restarts playback.
     */
    public void getReadyToRestartWhenConnectionIsBack() {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (playerItem != null && !isStopped) {
                    try {
                        // reset returns the player to Idle, the only state in which setDataSource
                        // is accepted.
                        mediaPlayer.reset();
                        Log.d(TAG, "reset called");

                        Log.d(TAG, "url=" + playerItem.getSource());
                        mediaPlayer.setDataSource(playerItem.getSource());

                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IO failure on the retry ends playback instead of scheduling another
                        // attempt.
                        stopPlayer();
                    }
                }
            }
        }, 5000);
    }

    /**
     * With a playlist it wraps to the first item after the last and keeps playing; a single play,
     * with playerItems null or index -1, stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playerItems == null) {
            stopPlayer();
        } else if (playerItems.size() > 0 && playerPlaylistIndex != -1) {
            playerPlaylistIndex += 1;
            if (playerPlaylistIndex >= playerItems.size()) {
                playerPlaylistIndex = 0;
            }

            RepApplication.Companion.getInstance().setLastMediaRef(WebTrekkUtils.MediaRef.next.getTag().replace("<face>", playerPlaylistIndex.toString()));

            play(playerItems.get(playerPlaylistIndex), false);
            playerFace.onPlayerNext();
        } else {
            stopPlayer();
        }
    }

    /**
     * stop followed by reset leaves the player idle so the next play can set a source; isStopped =
     * true also cancels any pending reconnect.
     */
    public void stopPlayer() {
        Log.d(TAG, "stopPlayer called");
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();

                isPaused = false;
                isStopped = true;
                if (playerFace != null) {
                    playerFace.onPlayerStop();
                }

                if(playerItem!= null) {
                    closeNotificationPlayer();

                    // Also cancels any notification posted under the id R.string.podcast_play,
                    // besides NOTIFICATION_ID.
                    notifyManager.cancel(it.calrenex.rep.R.string.podcast_play);
                }
            }
        } catch (Exception e) {
            // If stop or reset throws, for example when the player was never prepared, the flags
            // and the face still report a stopped player.
            isPaused = false;
            isStopped = true;
            if (playerFace != null) {
                playerFace.onPlayerStop();
            }
        }

        // Runs whether or not an exception occurred, so audio focus, media buttons, the
        // notification and the tracking loop are always released here.
        closeNotificationPlayer();
    }

    public void pausePlayer() {
        // Setting isStopped during a pause also prevents a pending reconnect from restarting the
        // stream.
        isStopped = true;
        Log.d(TAG, "pausePlayer called");
        mediaPlayer.pause();
        isPaused = true;
        if (playerItem != null && playerItem.getTrackingItem() != null) {
            NielsenUtils.VideoItem trackingItem = playerItem.getTrackingItem();
            trackingItem.setLength(getDuration());

            WebTrekkUtils.Companion.trackMedia(getApplicationContext(), trackingItem, WebTrekkUtils.PlayerAction.videoPause, getCurrentPosition());
        }
        if (playerFace != null) {
            playerFace.onPlayerPaused();
        }
        if (playerItem != null) {
            showNotification();
        }

    }

    /**
     * Always pauses first; if the player was playing and the item is not RELOADED it then stops
     * fully. If it was not playing it stays merely paused.
     */
    private void pauseOrStopPlayer() {
        try {
            boolean playing = mediaPlayer.isPlaying();
            pausePlayer();
            if (playing && !playerItem.getPlayInfoType().equals(PlayInfoType.RELOADED)) {
                stopPlayer();
            }
        }
        catch (IllegalStateException exc){
            Log.d(TAG, "pauseOrStopPlayer fails", exc);
        }
    }

    /**
     * startPosition must be a valid index into playerItems, since the item is read with get before
     * anything is checked.
     */
    public void playPlayer(ArrayList<BasePlayerItem> playerItems, Integer startPosition) {
        setPlayerItems(playerItems, startPosition);
        play(playerItems.get(startPosition), false);
    }

    public void playPlayer(BasePlayerItem item) {
        play(item, true);
    }

    /**
     * isSinglePlay clears the playlist, so onCompletion stops afterwards and the notification
     * shows no prev and next buttons.
     */
    private void play(BasePlayerItem item, Boolean isSinglePlay) {
        if (mediaPlayer.isPlaying()) {
            pausePlayer();
        }

        if (isSinglePlay) {
            playerItems = null;
            playerPlaylistIndex = -1;
        }
        // Cleared before loading so a later onError retry is allowed for this source.
        isStopped = false;
        playerItem = item;
        try {
            mediaPlayer.reset();
            Log.d(TAG, "reset called");

            Log.d(TAG, "url= \"" + item.getSource() + "\"");
            // An empty source stops playback instead of reaching setDataSource; the item is still
            // stored as playerItem.
            if (TextUtils.isEmpty(item.getSource())) {
                stopPlayer();
                return;
            }
            mediaPlayer.setDataSource(item.getSource());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayer();
            return;
        }
        // Set after prepareAsync, which returns at once; onPrepared clears it when the source is
        // ready.
        loading = true;

        // playerFace must be set before play is used, since it is called here with no null check.
        playerFace.onPlayerLoading();


        if (item != null) {
            showNotification();
        }
        try {
            if (getDuration() != 0) {
                int progress = getCurrentPosition() * 100 / (getDuration());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports videoPlay at the current position before starting, and only for items with an id. If
     * start throws, the flags and face are left as they were.
     */
    public void unPausePlayer() {
        try {
            Log.d(TAG, "unPausePlayer called");

            if (playerItem != null && playerItem.getId() != null && playerItem.getTrackingItem() != null) {
                NielsenUtils.VideoItem trackingItem = playerItem.getTrackingItem();
                trackingItem.setLength(getDuration());

                WebTrekkUtils.Companion.trackMedia(getApplicationContext(), trackingItem, WebTrekkUtils.PlayerAction.videoPlay, getCurrentPosition());
            }

            mediaPlayer.start();
            resumeTrackingLoop();
            isPaused = false;
            isStopped = false;

            if (playerFace != null) {
                playerFace.onPlay();
            }
            Log.d(TAG, "stopPlayer called");
            showNotification();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when isPlaying throws IllegalStateException, for example on a released player.
     */
    public boolean isPlaying() {
        try{
            return mediaPlayer.isPlaying();
        }
        catch (IllegalStateException exc){
            return false;
        }
    }

    public boolean isPausing() {
        return isPaused;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns the duration in milliseconds, or 0 when there is no player or the call fails, as it
     * does while a source is still preparing.
     */
    public int getDuration() {
        try{
            return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        }catch (Exception ex){
            return 0;
        }
    }

    /**
     * Not guarded like getDuration, so it fails if called after onDestroy released the player.
     */
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Position is in milliseconds; the seek alone sends no analytics, trackSeeked must be called
     * for that.
     */
    public void setCurrentPosition(int position) {
        mediaPlayer.seekTo(position);
    }

    /**
     * Reports a seek at whatever position the player reports now, so it belongs after the seek has
     * taken effect.
     */
    public void trackSeeked() {
        if (playerItem != null && playerItem.getTrackingItem() != null) {
            NielsenUtils.VideoItem trackingItem = playerItem.getTrackingItem();
            trackingItem.setLength(getDuration());
            WebTrekkUtils.Companion.trackMedia(getApplicationContext(), trackingItem, WebTrekkUtils.PlayerAction.videoSeek, getCurrentPosition());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, String.format("onError called. what: %d, extra: %d", what, extra));
        // -38 reports a call in the wrong state, such as getDuration while preparing, not a lost
        // stream, so it starts no retry.
        if (what == -38) {
            return true;
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion and
        // the playlist does not advance on a failed stream.
        loading = true;
        if (playerFace != null) {
            playerFace.onPlayerLoading();
        }
        getReadyToRestartWhenConnectionIsBack();
        return true;
    }

    void setVolume(float left, float right) {
        // Can be called both while the media player is playing and not.
        try {
            mediaPlayer.setVolume(left, right);
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Both this and initNotificationPlayer only delegate to updateNotification, which rebuilds the
     * notification from the current state.
     */
    public void showNotification() {
        initNotificationPlayer();
    }

    private void initNotificationPlayer() {
        updateNotification();
    }

    private void playPauseNotificationPlayer() {
        mAudioFocusHelper.requestFocus(this);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
        updateNotification();
    }

    /**
     * Undoes playPauseNotificationPlayer: releases media buttons and audio focus, removes the
     * notification and foreground state, reports videoStop and stops the tracking loop.
     */
    private void closeNotificationPlayer() {
        AudioManager m_amAudioManager;

        m_amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        m_amAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));

        mAudioFocusHelper.release();
        notifyManager.cancel(NOTIFICATION_ID);
        notification = null;
        stopForeground(true);

        if (playerItem != null && playerItem.getTrackingItem() != null) {
            NielsenUtils.VideoItem trackingItem = playerItem.getTrackingItem();
            trackingItem.setLength(getDuration());

            WebTrekkUtils.Companion.trackMedia(getApplicationContext(), trackingItem, WebTrekkUtils.PlayerAction.videoStop, getCurrentPosition());
        }
        stopTrackingLoop();
    }

    /**
     * Loads the thumbnail asynchronously with Glide and builds the notification in either
     * callback, using the launcher icon when loading fails. Returning true tells Glide the result
     * was handled. playerItem is read again inside the callbacks, so an item switched mid-load is
     * the one shown.
     */
    private void updateNotification() {
        Glide.with(this)
                .asBitmap()
                .load(playerItem.getThumb())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        createNotification(
                                StreamPlayerService.this,
                                playerItem,
                                mediaPlayer,
                                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)
                        );

                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        createNotification(
                                StreamPlayerService.this,
                                playerItem,
                                mediaPlayer,
                                resource);
                        return true;
                    }
                }).submit();
    }

    /**
     * Every PendingIntent shares NOTIFICATION_ID as request code; they stay separate because their
     * intents carry different actions, and FLAG_UPDATE_CURRENT refreshes each one on rebuild.
     */
    private void createNotification(Context context, BasePlayerItem basePlayerItem, MediaPlayer mediaPlayer, Bitmap bitmap) {
        PendingIntent pendingIntent;
        Context applicationContext = context;

        pendingIntent = PendingIntent.getService(applicationContext,
                NOTIFICATION_ID,
                PlayerController.createExplicitFromImplicitIntent(
                        context,
                        new Intent(
                                PlayerController.get(context, ".player.action.ACTION_TOGGLE_PLAY")
                        )
                ),
                PendingIntent.FLAG_UPDATE_CURRENT
        );


        PendingIntent stopIntent = PendingIntent.getService(applicationContext,
                NOTIFICATION_ID,
                PlayerController.createExplicitFromImplicitIntent(
                        context,
                        new Intent(
                                PlayerController.get(context, ".player.action.ACTION_STOP")
                        )
                ),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        PendingIntent nextIntent = PendingIntent.getService(applicationContext,
                NOTIFICATION_ID,
                PlayerController.createExplicitFromImplicitIntent(
                        context,
                        new Intent(PlayerController.get(context, ".player.action.ACTION_NEXT"))
                ),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        PendingIntent prevIntent = PendingIntent.getService(applicationContext,
                NOTIFICATION_ID,
                PlayerController.createExplicitFromImplicitIntent(
                        context,
                        new Intent(
                                PlayerController.get(context, ".player.action.ACTION_PREV")
                        )
                ),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Tapping the notification opens the screen resolved from the article URL; the flags reuse
        // an activity already on top of the stack instead of stacking a copy.
        Intent intent = ContentResolverUtils.Companion.resolveIntentFromUrl(context, null, basePlayerItem.getArticleUrl());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingContentIntent =
                PendingIntent.getActivity(
                        context,
                        NOTIFICATION_ID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


        // Counts the actions before next: with a playlist prev is 0, play/pause 1, next 2 and
        // close 3, giving lastActionIndex 2 and compact indices {0,1,2}. For a single play,
        // play/pause is 0 and close is 1, so {0,1} shows play/pause and close.
        int lastActionIndex = 0;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.push_icon);

        if (playerItems != null && playerItems.size() > 0) {
            notificationBuilder
                    .addAction(R.drawable.minip_prev, "Prev", prevIntent);
            lastActionIndex++;
        }

        // Icon and label follow isPlaying at build time, so a rebuild is needed after each play or
        // pause, as the callers do.
        notificationBuilder
                .addAction(mediaPlayer.isPlaying() ? R.drawable.minip_pause : R.drawable.minip_play, mediaPlayer.isPlaying() ? "Pause" : "Play", pendingIntent);
        lastActionIndex++;

        if (playerItems != null && playerItems.size() > 0) {
            notificationBuilder
                    .addAction(R.drawable.minip_next, "Next", nextIntent);
        }
        // indices of the actions shown in the compact view
        int[] multiples = new int[lastActionIndex+1];
        for (int i=0; i<=lastActionIndex; i++){
            multiples[i] = i;
        }

        notification = notificationBuilder
                .addAction(R.drawable.icon_close, "Close", stopIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(multiples))
                .setContentTitle(Html.fromHtml(basePlayerItem.getTitle()).toString())
                .setContentIntent(pendingContentIntent)
                .setLargeIcon(bitmap)
                .setOngoing(true)
                .build();

        // Posted only while the app is in the background; otherwise it is kept in notification for
        // startForeground when ACTION_APP_GOES_BKG arrives.
        if (RepApplication.Companion.getInstance().getAppIsInBackground()) {
            notifyManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Lets clients in the same process that bind to the service call its methods directly.
     */
    public class LocalBinder extends Binder {
        public StreamPlayerService getService() {
            return StreamPlayerService.this;
        }
    }

    /**
     * Pauses when a call rings or goes off-hook and resumes when the line goes idle, but only if
     * the pause came from a call.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // A call is active, being dialed or ringing
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlaying()) {
                        wasPlaying = true;
                        pausePlayer();
                    }
                    break;
                // No call: resume if playback was interrupted by one
                case TelephonyManager.CALL_STATE_IDLE:
                    if (wasPlaying) {
                        wasPlaying = false;
                        unPausePlayer();
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);

        }
    };


}
