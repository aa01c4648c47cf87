/*
 * Plays one content video full screen, optionally preceded by a Google IMA preroll, using settings
 * read from the launching intent's extras. A VideoPlayerController drives ad and content playback
 * and reports events back through a PrerollListener, which switches the current metering item from
 * ad to content and starts or restarts a 500 ms polling loop. That loop shares the duration,
 * position and playing flag fields with the lifecycle callbacks, which pause and resume the player
 * and stop metering and polling. The activity returns FINISHED when the content ends, or
 * INTERRUPTED with the last polled position when the user presses back.
 */
package it.calrenex.rep.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.webtrekk.android.tracking.Webtrekk;

import it.calrenex.rep.R;
import it.calrenex.rep.RepApplication;
import it.calrenex.rep.adv.googlePrerolls.GoogleAdVideoPlayer;
import it.calrenex.rep.adv.googlePrerolls.PrerollItem;
import it.calrenex.rep.adv.googlePrerolls.VideoPlayerController;
import it.calrenex.rep.adv.googlePrerolls.VideoPlayerWithAdPlayback;
import it.calrenex.rep.service.RemoteMediaFileDurationProvider;
import it.calrenex.rep.tracking.NielsenUtils;
import it.calrenex.rep.tracking.WebTrekkUtils;

public class VideoPlayerActivity extends BaseActivity {

    /**
     * Intent extra keys. SEEK_TIME is also the extra name on the back-press result and the key
     * checked in restored instance state, so a caller can pass a returned position straight back
     * in.
     */
    public final static String VIDEO_DETAIL = "detail";
    public final static String ANALYTICS_SECTION_ID = "analytics_section_id";
    public final static String VIDEO_URL = "video_url";
    public final static String SEEK_TIME = "seek_time";
    public final static String HAS_ADV = "has_adv";
    public final static String IS_LIVE = "isLive";


    private RelativeLayout advClickCatcher;
    private ImageView playOverlay;

    private GoogleAdVideoPlayer mVideoView;
    private String mAnalyticsId;
    private String mAnalyticsSectionId;
    /**
     * Player position saved in onPause; onResume does nothing while it is still 0, so resume logic
     * only runs after a pause that caught a positive position.
     */
    private int stopPosition = 0;
    private boolean playingAdv = false;
    private String mVideoUrl;


    /**
     * These three stay at -1 until the first poll fills them in; videoTime holds the last whole
     * second sent as the playback position.
     */
    private int videoDuration = -1;
    private int currentPosition = -1;
    private int videoTime = -1;
    /**
     * Starts true, so a player that is already playing at the first poll is not seen as a change;
     * start metering only fires on a later transition.
     */
    private Boolean videoIsPlaying = true;
    /**
     * Guards the one-time metering of videoDetail the first time an ad item is seen playing.
     */
    private Boolean startedAdv = false;
    private NielsenUtils.VideoItem currentVideoItem;
    private NielsenUtils.VideoItem videoDetail;

    private Boolean isLiveVideo = false;


    public static final int ADV_PLAYER = 1;
    /**
     * Result codes: INTERRUPTED comes with a SEEK_TIME extra from onBackPressed, while FINISHED is
     * set with no data when the content ends.
     */
    public static final int INTERRUPTED = -1;
    public static final int FINISHED = -2;

    VideoPlayerController mGoogleVideoPlayerController;

    /**
     * Created during field initialisation, so it posts to the looper of the thread building the
     * activity.
     */
    private Handler videoPositionCheckHandler = new Handler();

    // Polls the player every 500 ms to keep metering state and playback position in sync
    private Runnable videoPositionCheck = new Runnable() {

        @Override
        public void run() {

            videoDuration = mVideoView.getDuration();
            currentPosition = mVideoView.getCurrentPosition();

            if ( currentVideoItem != null ) {

                // Metering calls happen only on a play/pause transition, not on every tick.
                if ( mVideoView.isPlaying() != videoIsPlaying ) {

                    videoIsPlaying = mVideoView.isPlaying();

                    // Ad items keep the length they were built with; only content items take their
                    // length from the player.
                    if ( !currentVideoItem.checkIsAd() )
                        currentVideoItem.setLength( mVideoView.getDuration() );

                    if ( mVideoView.isPlaying() ) {
                        // On the first ad playback, videoDetail is metered before the ad item
                        // itself. Every metering call here is skipped when no VIDEO_DETAIL extra
                        // was given.
                        if (currentVideoItem.checkIsAd() && !startedAdv) {

                            if ( videoDetail != null )
                                RepApplication.Companion.getInstance().appStartMeteringVideo(videoDetail);

                            startedAdv = true;

                        }

                        if ( videoDetail != null )
                            RepApplication.Companion.getInstance().appStartMeteringVideo(currentVideoItem);

                    } else {
                        if (videoDetail != null)
                            RepApplication.Companion.getInstance().appStopMeteringVideo();
                    }
                }

                if ( videoDuration > 0 && mVideoView.isPlaying() ) {
                    // Reduces the position to whole seconds, e.g. 12750 becomes 12, so with 500 ms
                    // polling each second is normally sent once.
                    Integer playerTime = mVideoView.getCurrentPosition() / 1000;

                    if (videoTime != playerTime) {

                        videoTime = playerTime;

                        if (videoDetail != null)
                            RepApplication.Companion.getInstance().setPlaybackPosition(playerTime);
                    }
                }
            }

            // Reschedules itself; the chain only stops when removeCallbacks runs in onVideoStarded
            // (which restarts it) or onDestroy.
            videoPositionCheckHandler.postDelayed(videoPositionCheck, 500);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnalyticsSectionId = getIntent().getStringExtra(ANALYTICS_SECTION_ID);

        // -1 means no resume seek; it is replaced only when a SEEK_TIME extra is present.
        Integer seekTime = -1;
        if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey(VIDEO_DETAIL) )
            videoDetail = (NielsenUtils.VideoItem) getIntent().getSerializableExtra(VIDEO_DETAIL);

        if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey(VIDEO_URL) )
            mVideoUrl = getIntent().getStringExtra(VIDEO_URL);

        if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey(IS_LIVE) )
            isLiveVideo = getIntent().getBooleanExtra(IS_LIVE, false);

        // Ads are on unless the intent explicitly sets HAS_ADV to false.
        Boolean hasAdv = true;
        if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey(HAS_ADV) )
            hasAdv = getIntent().getBooleanExtra(HAS_ADV,true);

        if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey(SEEK_TIME) )
            seekTime = getIntent().getIntExtra(SEEK_TIME, -1);

        setContentView(R.layout.activity_video_player);

        findViewById(it.elemedia.calrenex.it.android.R.id.fullScreen).setVisibility(View.GONE);

        mVideoView = findViewById(it.elemedia.calrenex.it.android.R.id.video_view);

        advClickCatcher = findViewById(it.elemedia.calrenex.it.android.R.id.advClickCatcher);
        playOverlay = findViewById(it.elemedia.calrenex.it.android.R.id.playOverlay);

        // Tapping the catcher toggles play and pause and shows the play overlay while paused; both
        // views start hidden just below.
        advClickCatcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( mVideoView.isPlaying() ) {
                    mVideoView.pause();
                    playOverlay.setVisibility(View.VISIBLE);

                } else {
                    mVideoView.start();
                    playOverlay.setVisibility(View.GONE);
                }
            }
        });

        advClickCatcher.setVisibility(View.GONE);
        playOverlay.setVisibility(View.GONE);

        // Final copy so the listener's anonymous class can capture the seek time.
        final Integer resumeSeekTime = seekTime;

        final VideoPlayerWithAdPlayback videoPlayerWithAdPlayback = findViewById(it.elemedia.calrenex.it.android.R.id.videoPlayerWithAdPlayback);
        final View playButton = findViewById(it.elemedia.calrenex.it.android.R.id.googlePlayButton);
        final View googleAdUiContainer = findViewById(it.elemedia.calrenex.it.android.R.id.googleAdUiContainer);
        final View mContainerView = findViewById(it.elemedia.calrenex.it.android.R.id.videoPlayerWithAdPlayback);
        final ProgressBar videoProgress = findViewById(it.elemedia.calrenex.it.android.R.id.videoProgress);

        mGoogleVideoPlayerController = new VideoPlayerController(
                VideoPlayerActivity.this,
                videoPlayerWithAdPlayback,
                playButton,
                mContainerView,
                "it",
                videoProgress,
                null);

        PrerollItem preroll = new PrerollItem();

        // Ad tag URL built in stages: the randomized preroll URL, then site info, a description,
        // and custom parameters derived from the section id.
        String advTagUrl = PrerollItem.Companion.addUrlInfo( preroll.getUrlWithRand9(), "www.calrenex.it" );
        advTagUrl = PrerollItem.Companion.addUrlDescriptionInfo( advTagUrl, "www.calrenex.it");
        advTagUrl = PrerollItem.Companion.addCustomParams(advTagUrl, PrerollItem.Companion.getCustomParams(mAnalyticsSectionId) );

        // Gives the poller and the ad error/skip trackers a non-null item built from empty ad
        // fields before any real ad event arrives.
        currentVideoItem = NielsenUtils.Companion.convertAdvToVideoItem("", "", 0., mAnalyticsSectionId);

        mGoogleVideoPlayerController.setContentVideo(mVideoUrl);
        mGoogleVideoPlayerController.setPrerollListener(new VideoPlayerController.PrerollListener() {

            @Override
            public void onAdvStarted(Ad ad) {

                playingAdv = true;
                // Replaces the item with one built from the running ad's creative id, title and
                // duration.
                currentVideoItem = NielsenUtils.Companion.convertAdvToVideoItem(ad.getCreativeId(), ad.getTitle(), ad.getDuration(), mAnalyticsSectionId);
            }

            @Override
            public void onAdvEnded() {

                if (videoDetail != null)
                    RepApplication.Companion.getInstance().appStopMeteringVideo();
            }

            @Override
            public void onAdvError() {

                WebTrekkUtils.Companion.trackMedia(getApplicationContext(), currentVideoItem, WebTrekkUtils.PlayerAction.advError, 0);

            }

            @Override
            public void onAdvSkipped() {

                WebTrekkUtils.Companion.trackMedia(getApplicationContext(), currentVideoItem, WebTrekkUtils.PlayerAction.advSkip, 0);

            }

            @Override
            public void onVideoStarded() {

                // If content is not yet playing when this fires, playback is forced one second
                // later.
                if ( !mVideoView.isPlaying() ) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mVideoView.play();
                        }
                    }, 1000);
                }
                playingAdv = false;

                // Removing before posting keeps exactly one polling chain running, even if the
                // duration request already started one.
                videoPositionCheckHandler.removeCallbacks(videoPositionCheck);
                videoPositionCheckHandler.postDelayed(videoPositionCheck, 500);

                googleAdUiContainer.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);

                // From here the poll meters content; when videoDetail is null it only reads
                // duration and position.
                currentVideoItem = videoDetail;

                if ( isLiveVideo ) {

                    //se è live disabilito i controlli

                    mVideoView.disablePlaybackControls();

                } else {

                    // A resume seek applies only to non-live video; any exception from the seek is
                    // ignored and playback continues from the start.
                    if (resumeSeekTime != -1) {
                        try{
                            mVideoView.seekTo(resumeSeekTime);
                        } catch ( Exception e ) {

                        }
                    }
                }

                trackStartVideo();
            }

            @Override
            public void onVideoEnded() {

                trackEndVideo();

                if (videoDetail != null)
                    RepApplication.Companion.getInstance().appEndMeteringVideo();

                // Ending metering first and then finishing means onDestroy finds no stop call
                // needed when the position has reached the duration.
                setResult(FINISHED);
                VideoPlayerActivity.this.finish();

            }

            @Override
            public void onPlayPressed() {
                // Duration lookup runs only for a non-empty URL, so with no URL polling is started
                // only by onVideoStarded.
                if (mVideoUrl != null && !TextUtils.isEmpty(mVideoUrl)) {
                    new RemoteMediaFileDurationProvider(mVideoUrl, new RemoteMediaFileDurationProvider.RemoteMediaFileDurationProviderListener() {
                        @Override
                        public void requestSuccess(String duration) {

                            if (videoDetail != null) {
                                // The remote duration arrives as text and is parsed as a base-10
                                // int.
                                Integer playLength = Integer.parseInt(duration);

                                videoDetail.setLength(playLength);

                                RepApplication.Companion.getInstance().appSendPlaybackEvent(videoDetail);
                            }

                            // Polling begins once the duration request ends, whether it succeeds
                            // or fails, unless the activity has been destroyed meanwhile.
                            if (!isDestroyed())
                                videoPositionCheckHandler.postDelayed(videoPositionCheck, 500);
                        }

                        @Override
                        public void requestFailed() {

                            if (videoDetail != null) {
                                // A failed lookup still sends the playback event, with length 0.
                                videoDetail.setLength(0);
                                RepApplication.Companion.getInstance().appSendPlaybackEvent(videoDetail);
                            }

                            if (!isDestroyed())
                                videoPositionCheckHandler.postDelayed(videoPositionCheck, 500);
                        }
                    }).getDuration();
                }
            }
        });

        // Without an ad tag the controller is still asked to request and play, so content starts
        // through the same listener path.
        if ( hasAdv )
            mGoogleVideoPlayerController.setAdTagUrl(advTagUrl);
        mGoogleVideoPlayerController.requestAndPlayAds();
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // Restored position is applied paused, so the user must press play again.
        if(outState.containsKey(SEEK_TIME)) {
            mVideoView.seekTo(outState.getInt(SEEK_TIME));
            mGoogleVideoPlayerController.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (stopPosition > 0) {
            // Live content outside an ad just restarts, with no seek; otherwise WebTrekk is sent
            // init, play, pause and seek at the saved position before the player seeks there.
            if ( isLiveVideo == true && playingAdv == false ) {

                mVideoView.start();

            } else {

                WebTrekkUtils.Companion.trackMedia(this, videoDetail, WebTrekkUtils.PlayerAction.videoInit, stopPosition);
                WebTrekkUtils.Companion.trackMedia(this, videoDetail, WebTrekkUtils.PlayerAction.videoPlay, stopPosition);
                WebTrekkUtils.Companion.trackMedia(this, videoDetail, WebTrekkUtils.PlayerAction.videoPause, stopPosition);
                WebTrekkUtils.Companion.trackMedia(this, videoDetail, WebTrekkUtils.PlayerAction.videoSeek, stopPosition);

                mVideoView.seekTo(stopPosition);

            }

            // A paused ad is restarted after the seek branch above.
            if ( playingAdv )
                mVideoView.start();
        }
    }
    @Override
    protected void onPause() {

        if (mVideoView != null) {
            // Position is read before pausing so onResume can return to it.
            stopPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        super.onPause();

    }


    @Override
    public void onStart() {
        super.onStart();

        // Paired with Webtrekk.activityStop in onStop so the tracker sees this activity's visible
        // span.
        Webtrekk.activityStart(this);

    }

    @Override
    public void onStop() {

        Webtrekk.activityStop(this);

        super.onStop();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops the self-posting poll so it no longer runs against this destroyed activity.
        videoPositionCheckHandler.removeCallbacks(videoPositionCheck);

        // Metering is stopped only for early exits, e.g. position 12000 of 30000; at 30000 of
        // 30000, or when both are still -1, nothing is sent.
        if ( currentPosition < videoDuration && videoDetail != null )
            RepApplication.Companion.getInstance().appStopMeteringVideo();

    }

    private void trackStartVideo() {

        WebTrekkUtils.Companion.trackStartVideo(this.getApplicationContext());

    }

    private void trackEndVideo() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onBackPressed() {

        // The result carries the last polled position, which is -1 if polling never ran.
        Intent result = new Intent();
        result.putExtra(SEEK_TIME, currentPosition);
        VideoPlayerActivity.this.setResult(INTERRUPTED, result);

        if (videoDetail != null) {

            // Records the exit in WebTrekk with the current item (ad or content) and stops
            // metering, but only when a VIDEO_DETAIL extra was supplied.
            WebTrekkUtils.Companion.trackMedia(this, currentVideoItem, WebTrekkUtils.PlayerAction.videoPipMode, currentPosition);
            RepApplication.Companion.getInstance().appStopMeteringVideo();
        }

        super.onBackPressed();
    }


}
