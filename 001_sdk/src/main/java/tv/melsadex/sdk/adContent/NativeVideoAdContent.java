/*
 * Plays one video ad and turns player events into tracking calls and notifications to a
 * NativeVideoAdContentListener. loadVideo builds the player from the ad's media file.
 * attachToContainer wires the view's buttons to onClick, and onResume starts the close-button
 * countdown. Player callbacks (loaded, started, progress, finished, error, touch) drive
 * prepareStart, quartile and progress tracking, and the stop events. The flags and PlayerState
 * decide whether requests to resume, pause, mute, skip, close or replay take effect. reset
 * releases the player and clears the progress counters so the object can load again.
 */
package tv.melsadex.sdk.adContent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.activity.BrowserActivity;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayerFactory;
import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.ui.view.AdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.componentView.EndScreenView;
import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.adContent.util.CountdownManager;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.utils.MelsadexRes;

/**
 * One object handles button clicks, player events and end-screen actions, so all of them share the
 * flags and counters below.
 */
public class NativeVideoAdContent extends AdContent implements View.OnClickListener, MelsadexVideoPlayerListener,
        EndScreenView.EndScreenListener {

    /**
     * PlayerState receives this instance in the constructor; it is reset by reset and requestSkip
     * and rewound by replay.
     */
    protected PlayerState playerState;

    /**
     * Null until loadVideo gets a player from the factory, and null again after reset, so nearly
     * every use checks it first.
     */
    @Nullable protected MelsadexVideoPlayer videoPlayer;

    /**
     * Set only when attachToContainer receives an AdContentVideoView; with any other container it
     * stays null and all button and UI updates are skipped.
     */
    @Nullable protected AdContentVideoView videoView;
    /**
     * Set true in onWillEnterFullscreen and false in onDidDismissFullscreen; while true, skip and
     * finish do not send stop events and the sound countdown does not unmute.
     */
    protected boolean fullscreen = false;
    protected NativeVideoAdContentListener contentListener;

    // Flags
    private boolean paused;
    private boolean interrupted;
    /**
     * Set by onPlaybackFinished; until replay clears it, requestResume, requestPause and
     * resumePlayback do nothing.
     */
    private boolean finished;
    /**
     * In fullscreen, requestSkip only sets this, and onDidDismissFullscreen later does the stop
     * and reset; onPause clears it whenever a countdown exists.
     */
    private boolean skipped = false;
    /**
     * Blocks replay once the ad has been closed; reset and onDidCollapse clear it.
     */
    protected boolean closed = false;
    /**
     * Set by prepareStart when sound starts on a countdown; the first progress callback past that
     * many seconds unmutes and clears it, and any sound button tap cancels it.
     */
    private boolean soundCountdownPending = false;
    /**
     * Only changed while fullscreen; onDidEnterFullscreen clears it, and onDidDismissFullscreen
     * compares it with the final mute state.
     */
    private boolean mutedByUser = false;// used to determine if volume has changed while in fullscreen or not

    /**
     * While false, requestResume refuses to start playback; reset and replay set it back to true.
     */
    protected boolean containerReady = true;

    public NativeVideoAdContent(Activity context, @NonNull MelsadexConfiguration configuration) {
        super(context, configuration);
        playerState = new PlayerState(this);
    }

    /**
     * Leaves skipped, soundCountdownPending and mutedByUser alone; reset clears skipped and
     * mutedByUser itself.
     */
    protected void resetFlags() {
        paused = false;
        interrupted = false;
        finished = false;
        closed = false;
    }

    public void setContentListener(NativeVideoAdContentListener contentListener) {
        this.contentListener = contentListener;
    }

    @Override
    public void setContainerReady(boolean ready) {
        containerReady = ready;
    }

    /**
     * The listener hears melsadexVideoWillLoad before the data is stored. If the factory returns
     * null, the failure is reported and videoPlayer stays null, so later calls find no player.
     */
    public void loadVideo(AdContentData data, boolean useTextureView) {
        if (contentListener != null) contentListener.melsadexVideoWillLoad();
        setAdContentData(data);
        videoPlayer = MelsadexVideoPlayerFactory
                .create(context, getAdContentData().getMediaFile(), this, useTextureView);

        if (videoPlayer == null) {
            if (contentListener != null) contentListener.melsadexVideoDidFailPlayingVideo(new InstantiationException("Unable to instantiate player"));
            return;
        }

        // Only the exact value "auto" enables autoplay before prepare and load; otherwise playback
        // waits for resumePlayback or the play button.
        if (data.getContentBehavior().getVideoStart().equals("auto")) {
            videoPlayer.setAutoPlay(true);
        }

        videoPlayer.prepare();
        videoPlayer.load();

        videoPlayer.setVolume(data.getContentValues().getVolumeValues().mMain);
    }

    @Override
    public void attachToContainer(ViewGroup container) {
        ConsoleLog.d("NativeVideoAdContent", "setView");

        // Buttons are wired only for an AdContentVideoView, but the player view below is attached
        // to any container.
        if (container instanceof AdContentVideoView) {
            this.videoView = (AdContentVideoView) container;
            if (videoView.getSoundButton() != null) videoView.getSoundButton().setOnClickListener(this);
            if (videoView.getCloseButton() != null) videoView.getCloseButton().setOnClickListener(this);
            if (videoView.getCallToActionButton() != null) videoView.getCallToActionButton().setOnClickListener(this);
            if (videoView.getCredits() != null) videoView.getCredits().setOnClickListener(this);
            if (videoView.getEndScreen() != null) videoView.getEndScreen().setReplayClickListener(this);
            if (videoView.getEndScreen() != null) videoView.getEndScreen().setCallClickListener(this);
            if (videoView.getPlaybutton() != null) videoView.getPlaybutton().setOnClickListener(this);

            // An existing countdown not yet bound to this close button is shown and registered.
            // One already bound and finished just reveals the button. With no countdown yet,
            // onResume creates it later.
            if (countdownManager != null && videoView.getCloseButton() != null && !countdownManager.isAttached(videoView.getCloseButton().getCountDownView())) {
                videoView.getCloseButton().getCountDownView().setVisibility(View.VISIBLE);
                countdownManager.register(videoView.getCloseButton().getCountDownView(), closeButtonCountdownListener);
            }
            else if (countdownManager != null && videoView.getCloseButton() != null && countdownManager.isFinished()) {
                videoView.getCloseButton().showButton();
            }
        }
        if (videoPlayer != null) videoPlayer.attachView(context, container);
        playerState.updateViews();
    }

    @Override
    @Nullable public ViewGroup getContainer() {
        return videoView;
    }

    /**
     * When the close-button countdown ends, the close button becomes clickable; a tap then reaches
     * onClick and requestSkip.
     */
    private CountdownListener closeButtonCountdownListener = new CountdownListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) public void onCountdownFinished() {
            if (videoView != null && videoView.getCloseButton() != null) {
                videoView.getCloseButton().configureClickableButton(true);
            }
        }
    };

    @Override
    public void setExternalListener(ExternalAdContentListener externalListener) {
        this.externalListener = externalListener;
    }

    /**
     * A new end-screen countdown is created only when none exists or the previous one finished, so
     * showing the end screen again does not restart a running one. With autoclose, its end calls
     * countdownEndScreenFinished and so requestClose.
     */
    @Override
    public void showEndScreen() {
        if (videoView != null && !videoView.endScreenIsVisible()) {
            videoView.showEndScreen();
            if (endScreenCountdown == null || endScreenCountdown.isFinished()) {
                if (videoView.getEndScreen().isAutoclose()) {
                    videoView.getEndScreen().getDonutProgress().setVisibility(View.VISIBLE);
                    endScreenCountdown = new CountdownManager(videoView.getEndScreen().getCountDown(), videoView.getEndScreen().getDonutProgress(), endScreenCountdownListener);
                }
                else {
                    videoView.getEndScreen().getDonutProgress().setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Resume is tracked only after playback has started once, so the first play is counted by
     * onPlaybackStarted as a start, not a resume.
     */
    public void resumePlayback() {
        // Start/resume video
        if (! this.finished && videoPlayer != null) {
            if (playerState.isStarted()) adContentData.trackResume(context);
            contentListener.melsadexVideoDidResume();
            videoPlayer.play();

            if (videoView != null && videoView.getSoundButton() != null) {
                videoView.getSoundButton().setVumeterPlayback(true);
            }
        }
    }

    /**
     * Pause is tracked only if the player was actually playing, so repeated pauses are not counted
     * twice; the vumeter stops even without a player.
     */
    public void pausePlayback() {
        // Do Pause
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) adContentData.trackPause(context);
            videoPlayer.pause();
        }

        if (videoView != null && videoView.getSoundButton() != null) {
            videoView.getSoundButton().setVumeterPlayback(false);
        }
    }

    @Override
    public void reset() {
        super.reset();
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        playerState.reset();
        videoPosition = 0;
        nextQuartilePosition = 0;
        quartileCount = 0;
        skipped = false;
        closed = false;
        containerReady = true;
        mutedByUser = false;
        resetFlags();
    }

    @Override
    public boolean isPlaying() {
        if (videoPlayer != null) {
            return videoPlayer.isPlaying();
        }

        ConsoleLog.d("NativeVideoAdContent", "#" + adContentId +" Null nativeVideoPlayer");
        return false;
    }

    @Override
    public boolean isMuted() {
        if (videoPlayer != null) {
            return videoPlayer.isMuted();
        }

        ConsoleLog.d("NativeVideoAdContent", "#" + adContentId +" Null nativeVideoPlayer");
        return false;
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Used by onPlayerTouch and onPlaybackProgress to tell whether the sound button is showing as
     * a visible mute control over unmuted playback.
     */
    public boolean isMuteButtonShown() {
        if (videoView != null && videoView.getSoundButton() != null) {
            // return if soundbutton exists and is visible
            return !isMuted() && !videoView.getSoundButton().isVumeterType() &&
                    videoView.getSoundButton().muteBtnIsVisible() &&
                    videoView.getSoundButton().getVisibility() == View.VISIBLE;
        }
        return false;
    }

    @Override
    @Nullable public MelsadexVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A completed video gets no new close countdown, leaving countdownManager as it was.
        if (videoPlayer != null && videoPlayer.isCompleted()) return;

        // Each call replaces countdownManager with a fresh countdown. Without a view or close
        // button, the countdown still runs without display.
        if (videoView != null && videoView.getCloseButton() != null) {
            videoView.getCloseButton().getCountDownView().setVisibility(View.VISIBLE);
            countdownManager = new CountdownManager(
                    this.getAdContentData().getContentComponents().getCloseButton().getCountdown(),
                    videoView.getCloseButton().getCountDownView(),
                    closeButtonCountdownListener);
        } else {
            countdownManager = new CountdownManager(this.getAdContentData().getContentComponents().getCloseButton().getCountdown());
        }
    }

    @Override
    public void onPause() {
        if (countdownManager != null) {
            skipped = false;
            countdownManager.cancel();
            countdownManager = null;
        }
    }

    @Override
    public void addCountdown(TextView countdownView, CountdownListener countdownListener) {
        if (videoView != null && videoView.getCloseButton() != null && countdownManager != null) {
            countdownManager.register(countdownView, countdownListener);
        } else {
            ConsoleLog.v("NativeVideoAdContent", "Unable to register TextView, null mAdContentVideoViews");
        }
    }

    @Override
    public void requestResume() {
        requestResume(false);
    }

    @Override
    public void requestResume(boolean byPassFullscreenControl) {
        // Checks run in order: a finished video is ignored, the countdown is rebuilt if missing,
        // publisher control blocks unless bypassed, a running player or unready container stops
        // here, and only then does playback resume, and only when neither paused nor interrupted
        // is set.
        if (finished) return;

        ConsoleLog.v("NativeVideoAdContent", "requestResume");

        // Make sure CountDown is starting back in visible case
        if (countdownManager == null) onResume();

        if (!byPassFullscreenControl && playbackControl == PlaybackControl.EXTERNAL) {
            ConsoleLog.w("NativeVideoAdContent", "Melsadex Ad is curently managed by the publisher until next external requestResume");
            return;
        }

        // Already running
        if (videoPlayer != null && videoPlayer.isRunning()) return;

        if (!containerReady) {
            ConsoleLog.w("NativeVideoAdContent", "Container not ready, unable to requestResume");
            return;
        }

        // And do resume !
        if (!paused && !interrupted) {
            resumePlayback();
        }
    }

    @Override
    public void requestPause() {
        if (finished) return;

        ConsoleLog.v("NativeVideoAdContent", "requestPause");

        pausePlayback();
        contentListener.melsadexVideoDidPause();
    }


    @Override
    public void requestMute(boolean userAction) {
        if (getVideoPlayer() == null) return;

        if (!getVideoPlayer().isMuted()) {
            ConsoleLog.d("NativeVideoAdContent", "requestMute isUserAction:" + userAction);
            getVideoPlayer().mute();
            if (userAction) adContentData.trackMute(context);
            contentListener.melsadexVideoDidMute();
        }

        if (isFullscreen()) {
            mutedByUser = true;
        }

        if (videoView != null && videoView.getSoundButton() != null) {
            videoView.getSoundButton().setMuted(true);
        }
    }

    @Override
    public void requestUnmute(boolean userAction) {
        if (getVideoPlayer() == null) return;

        if (getVideoPlayer().isMuted()) {
            ConsoleLog.d("NativeVideoAdContent", "requestUnmute isUserAction:" + userAction);
            getVideoPlayer().unmute(adContentData.getContentValues().getVolumeValues().mFadeDuration);
            if (userAction) adContentData.trackUnmute(context);
            contentListener.melsadexVideoDidUnmute();
        }

        if (isFullscreen()) {
            mutedByUser = false;
        }

        if (videoView != null && videoView.getSoundButton() != null) {
            videoView.getSoundButton().setMuted(false);
        }
    }

    @Override
    public void requestClose() {
        ConsoleLog.d("NativeVideoAdContent", "requesClose");
        closed = true;

        if (videoView != null) videoView.hideComponents();

        if (contentListener != null) {
            contentListener.melsadexVideoWillStop();
            contentListener.melsadexVideoDidStop();
            contentListener.melsadexVideoRequestHideContainer();

            if (isFullscreen() && externalListener != null) {
                externalListener.sendEvent("collapse");
            }
        }
    }

    /**
     * Inline, the ad is paused, stopped and hidden at once. In fullscreen, only skipped is set,
     * and onDidDismissFullscreen finishes the stop after the fullscreen view closes.
     */
    public void requestSkip() {
        ConsoleLog.d("NativeVideoAdContent", "requestSkip");

        skipped = true;

        contentListener.melsadexVideoDidSkip();

        if (videoView != null) videoView.hideComponents();

        adContentData.trackSkip(context);

        if (externalListener != null) externalListener.onSkip();

        if (!isFullscreen()) {
            contentListener.melsadexVideoWillStop();
            pausePlayback();
            contentListener.melsadexVideoDidStop();
            contentListener.melsadexVideoRequestHideContainer();
            playerState.reset();
        }
    }

    /////////////////
    // Interruption

    @Override
    public void onPlaybackStateChanged(boolean visible) {
        // While hidden, a running end-screen countdown is paused, so autoclose cannot fire out of
        // view.
        playerState.setVisible(visible);

        if (videoView != null && videoView.endScreenIsVisible() && endScreenCountdown != null) {
            if (visible) {
                endScreenCountdown.resume();
            } else {
                endScreenCountdown.pause();
            }
        }
    }

    @Override
    public void onWillExpand() {
        contentListener.melsadexVideoWillExpand();
    }

    @Override
    public void onDidExpand() {
        contentListener.melsadexVideoDidExpand();
        if (videoView != null) videoView.showComponents();
    }

    @Override
    public void onWillCollapse() {
        contentListener.melsadexVideoWillCollapse();
    }

    @Override
    public void onDidCollapse() {
        if (videoPlayer != null && !videoPlayer.isCompleted()) {
            int duration = (int) videoPlayer.getDuration() / 1000;
            if (duration <= 0) duration = 1;
            contentListener.melsadexVideoDidCollapse(videoPosition * 100 / duration);
        } else {
            contentListener.melsadexVideoDidCollapse(0);
        }

        reset();
        closed = false;
    }

    @Override
    public void onWillEnterFullscreen() {
        contentListener.melsadexVideoWillEnterFullscreen();
        fullscreen = true;
    }

    @Override
    public void onDidEnterFullscreen() {
        contentListener.melsadexVideoDidEnterFullscreen();
        adContentData.trackVastExpand(context);
        requestUnmute(true);
        mutedByUser = false;
    }

    @Override
    public void onWillDismissFullscreen() {
        if (contentListener != null) contentListener.melsadexVideoWillDismissFullscreen();
    }

    @Override
    public void onDidDismissFullscreen() {
        fullscreen = false;
        adContentData.trackVastCollapse(context);

        if (contentListener != null) {
            if (skipped) {
                contentListener.melsadexVideoDidDismissFullscreen(true);
                contentListener.melsadexVideoWillStop();
            } else {
                contentListener.melsadexVideoDidDismissFullscreen(false);
            }
        }

        if (isMuted() && !mutedByUser) {
            adContentData.trackMute(context);
        } else if (!isMuted() && mutedByUser) {
            adContentData.trackUnmute(context);
        }

        if (skipped) {
            reset();
            contentListener.melsadexVideoDidStop();
            contentListener.melsadexVideoRequestHideContainer();
        }

        if (videoView != null && videoView.getEndScreen() != null && endScreenCountdown != null && !endScreenCountdown.isFinished()) {
            if (endScreenCountdown.isActive()) {
                endScreenCountdown.register(videoView.getEndScreen().getDonutProgress(), endScreenCountdownListener);
            } else {
                videoView.getEndScreen().removeCountdown();
                endScreenCountdown.cancel();
            }
        }
    }

    @Override
    public void onBrowserClosed() {
        contentListener.melsadexVideoDidCloseBrowser();
    }

    protected CountdownListener endScreenCountdownListener = new CountdownListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) public void onCountdownFinished() {
            countdownEndScreenFinished();
        }
    };

    @Override
    public void setPlayButtonVisible(boolean visible) {
        if (videoView == null) return;

        if (visible) {
            videoView.getPlaybutton().setVisibility(View.VISIBLE);
        } else {
            videoView.getPlaybutton().setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlayerLoaded() {
        ConsoleLog.v("NativeVideoAdContent", "nativeVideoPlayerIsLoaded");
        if (contentListener != null) {
            contentListener.melsadexVideoDidLoad();
        }
        prepareStart();
    }

    @Override
    public void onPlayerViewAttached() {
        ConsoleLog.d("NativeVideoAdContent", "#" + adContentId +" nativeVideoPlayerViewAttached");
        if (contentListener != null) {
            contentListener.melsadexVideoIsReady();
        }
    }

    @Override
    public void onPlayerError(Exception e) {
        if (adContentData != null && adContentData.getCreativeDataType() != null
                && adContentData.getCreativeDataType().equals(AdContentData.CreativeDataType.CreativeDataVast)) {

            adContentData.trackVastError(context, 405);
        }
        if (contentListener != null) contentListener.melsadexVideoDidFailPlayingVideo(e);
    }

    @Override
    public void onPlaybackStarted() {
        if (playerState.isStarted()) return;
        playerState.setStarted(true);
        ConsoleLog.d("NativeVideoAdContent", "#" + adContentId +" nativeVideoPlayerDidStartPlaying");
        adContentData.trackStart(context);

        if (contentListener != null) contentListener.melsadexVideoDidStart();
    }

    @Override
    public void onPlayerTouch(boolean touchFromBackground) {
        if (skipped) return;
        if (videoView != null && videoView.endScreenIsVisible()) {
            videoView.getEndScreen().removeCountdown();
            if (endScreenCountdown != null) endScreenCountdown.cancel();
            return;
        }

        if (!fullscreen && !isMuteButtonShown()) {
            ConsoleLog.d("NativeVideoAdContent", "nativeVideoPlayerDidTouch : " + touchFromBackground);
            // Melsadex Ad context touch event
            if (adContentData.getContentBehavior().getPlayerClick().equals("fullscreen")) {
                if (getVideoPlayer() != null
                        && getVideoPlayer().getVolume() < 1f) {
                    showUnmutedSoundButton();
                } else {
                    onWillEnterFullscreen();
                }
            } else if (adContentData.getContentBehavior().getPlayerClick().equals("click")) {
                if (!TextUtils.isEmpty(adContentData.getClickTroughUrl())) {
                    requestPause();
                    openClickThrough(adContentData.getClickTroughUrl(), touchFromBackground, true);
                }
            }
        } else {
            // If no clickThrough doesn't do nothing
            if (TextUtils.isEmpty(adContentData.getClickTroughUrl())) return;

            // Pause ad
            requestPause();

            // And open clickthrough, if there is one
            openClickThrough(adContentData.getClickTroughUrl(), touchFromBackground, true);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        if ( !skipped && contentListener != null ) {
            contentListener.melsadexVideoSurfaceDestroyed();
        }
    }

    @Override
    public void scaleMediaFile(int width, int height, float maxSize) {
        getAdContentData().getMediaFile().setWidth((int) (width * maxSize));
        getAdContentData().getMediaFile().setHeight((int) (height * maxSize));
    }

    /////////////////
    // Video stuff

    @Override
    public void onPlaybackFinished() {
        if (finished) return; // Already finished

        ConsoleLog.v("NativeVideoAdContent", "#" + adContentId +" nativeVideoPlayerFinishPlaying");
        adContentData.trackComplete(context);

        if (contentListener != null) {
            if (! fullscreen) {
                // Send Stopping event
                contentListener.melsadexVideoWillStop();
                contentListener.melsadexVideoDidStop();
            }
        }

        playerState.finish();
        finished = true;
    }

    @Override
    public void onPlaybackProgress(long progressTime) {
        if (videoPlayer == null) return;

        // Zero means not yet set; the first callback sets the first threshold to a quarter of the
        // duration.
        if ( 0 == nextQuartilePosition ) {
            nextQuartilePosition = videoPlayer.getDuration() / 4;
        }

        // Each callback can cross at most one threshold: with duration 20000 the thresholds are
        // 5000, 10000 and 15000, and a jump from 4000 to 11000 counts only the first quarter, the
        // second following on the next callback. A fourth crossing raises the count to 4 with no
        // event; completion comes from onPlaybackFinished.
        if ( progressTime > nextQuartilePosition ) {
            quartileCount += 1;
            nextQuartilePosition += videoPlayer.getDuration() / 4;

            if ( quartileCount == 1 ) {
                adContentData.trackFirstQuartile(context);
            } else if ( quartileCount == 2 ) {
                adContentData.trackMidPoint(context);
            } else if ( quartileCount == 3 ) {
                adContentData.trackThirdQuartile(context);
            }
        }

        // A progress event is tracked once per whole second: 2500 and 2900 both give 2, so only
        // the first of them is tracked.
        int progressInSecond = (int) progressTime/1000;

        if ( this.videoPosition != progressInSecond ) {
            this.videoPosition = progressInSecond;
            adContentData.trackProgressEvent(context, progressTime);
        }

        if (videoView != null) {
            if (videoView.getProgressBar() != null) videoView.getProgressBar().setProgressAnimating(progressTime, videoPlayer.getDuration());
            if (videoView.getCallToActionButton() != null) videoView.getCallToActionButton().updateCountdown(progressTime);

            if (videoView.getSoundButton() != null && !isMuteButtonShown()) {
                videoView.getSoundButton().updateCountdown(progressTime);
            }
        }

        // With mCountdown 5, the first callback at 5000 ms or later unmutes without tracking. In
        // fullscreen nothing happens and the flag stays pending.
        if (soundCountdownPending && adContentData.getContentBehavior().getSoundStart().mType.equals("countdown") && adContentData.getContentBehavior().getSoundStart().mCountdown <= (progressTime / 1000) && ! fullscreen) {
            playerState.unmute(false); // don't track fadeUnmute
            soundCountdownPending = false;
        }

    }

    /////////////////
    // Interaction

    @Override
    public void onClick(View v) {
        // Resource ids are looked up by name at each click and compared in order; a view matching
        // none of them does nothing.
        if (videoView == null || context == null) return;

        int i = v.getId();
        if (i == MelsadexRes.getResId(context, "id", "melsadex_close_button")) {
            requestSkip();

        } else if (i == MelsadexRes.getResId(context, "id", "melsadex_sound_button")) {
            if (isMuted()) {
                // Either tap cancels the pending sound countdown, so an automatic unmute cannot
                // override the user's choice.
                playerState.unmute(true);
                soundCountdownPending = false;
            } else {
                playerState.mute(true);
                soundCountdownPending = false;
            }

        } else if (i == MelsadexRes.getResId(context, "id", "melsadex_call_to_action_button")) {
            if (TextUtils.isEmpty(adContentData.getClickTroughUrl())) return;
            openClickThrough(adContentData.getClickTroughUrl(), false, true);

        } else if (i == MelsadexRes.getResId(context, "id", "melsadex_credits")) {
            // Credits open the browser without click tracking, since touchEvent is false.
            openClickThrough(adContentData.getContentComponents().getCredits().getLink(), false, false);

        } else if (i == MelsadexRes.getResId(context, "id", "melsadex_end_screen_replay_btn")) {
            replay();

        } else if (i == MelsadexRes.getResId(context, "id", "melsadex_end_screen_call_btn")) {
            if (TextUtils.isEmpty(adContentData.getClickTroughUrl())) return;
            openClickThrough(adContentData.getClickTroughUrl(), false, true);

        } else if (i == MelsadexRes.getResId(context, "id", "melsadex_play_ad_button")) {
            v.setVisibility(View.GONE);
            playerState.play();
        }
    }

    @Override
    public void countdownEndScreenFinished() {
        requestClose();
    }

    /**
     * Only touch events are tracked, as a background or a foreground click; the browser opens
     * either way.
     */
    protected void openClickThrough(@NonNull String url, boolean background, boolean touchEvent) {
        // Track click if touch event
        if (touchEvent) {
            if (background) {
                adContentData.trackBackgroundClick(context);
            } else {
                adContentData.trackClick(context);
            }
        }

        // Now launch browser
        openBrowser(context, url);
        if (contentListener != null) contentListener.melsadexVideoDidOpenBrowser();
    }

    /**
     * Unmutes and shows the sound button as a mute control, which can make isMuteButtonShown true,
     * so a later touch in onPlayerTouch opens the click-through instead.
     */
    protected void showUnmutedSoundButton() {
        playerState.unmute(true);// track start unmuted only if free player click
        if (videoView != null && videoView.getSoundButton() != null) {
            videoView.getSoundButton().setVisibility(View.VISIBLE);
            videoView.getSoundButton().changeToMuteType(false);
        }
    }

    protected void openBrowser(Context context, @NonNull String link) {
        // The activity starts with FLAG_ACTIVITY_NEW_TASK and gets the URL, the toolbar options
        // and adContentId as extras.
        Intent i = new Intent(context, BrowserActivity.class);
        i.putExtra("extra_url", link);
        i.putExtra("open_show_back", true);
        i.putExtra("open_show_forward", true);
        i.putExtra("open_show_refresh", true);
        i.putExtra("adcontent_id", adContentId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /////////////////
    // Ad Content flow

    protected void replay() {
        // Order matters: the state rewinds and the views reset, onResume rebuilds the close
        // countdown, and the counters are zeroed so quartiles and progress track again. The
        // end-screen countdown is cancelled so it cannot call requestClose during the replay. The
        // sound handling after the player restarts mirrors the fullscreen branch of onPlayerTouch.
        if (videoView == null || videoPlayer == null || closed) return;

        playerState.rewind();

        playerState.setStarted(false);
        videoView.resetViews(true);
        videoView.configure(adContentData);
        onResume();

        videoPosition = 0;
        quartileCount = 0;
        nextQuartilePosition = 0;
        if (endScreenCountdown != null) {
            endScreenCountdown.cancel();
            endScreenCountdown = null;
        }

        videoPlayer.replay();

        videoView.getSoundButton().setMuted(videoPlayer.isMuted());
        finished = false;
        containerReady = true;

        if (isFullscreen()) {
            requestUnmute(true);
        } else {
            if (getVideoPlayer() != null
                    && getVideoPlayer().getVolume() < 1f) {
                showUnmutedSoundButton();
            } else {
                onWillEnterFullscreen();
            }
        }

        if (externalListener != null) externalListener.onReplay();

        adContentData.trackRewind(context);
    }

    public void showAd() {
        // Impression and creative view are tracked on every call, and the components stay hidden
        // while the container is shown.
        contentListener.melsadexVideoRequestShowContainer();

        adContentData.trackImpression(context);
        adContentData.trackCreativeView(context);

        if (videoView != null) {
            videoView.hideComponents();
        }
    }

    ///////////////////////
    // Internal Ad Content Flow

    protected final void prepareStart() {
        // sound UI state
        playerState.initSoundState();
        playerState.updateViews();

        if (adContentData.getContentBehavior().getSoundStart().mType.equals("countdown")) {
            soundCountdownPending = true;
        }
    }
}
