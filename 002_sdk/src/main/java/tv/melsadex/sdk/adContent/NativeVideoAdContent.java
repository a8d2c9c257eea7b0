/*
 * Wraps one native video ad: loadCreativeData builds a MelsadexVideoPlayer from the ad's first
 * VAST media file and registers this object as its listener, so player callbacks come back through
 * the nativeVideoPlayer* methods. The host drives playback through requestResume and requestPause,
 * and sends container lifecycle events through the adContainer* methods. Each event is turned into
 * NativeVideoAdContentListener callbacks and into VAST tracking calls on the AdContentData.
 * Boolean flags shared by all these paths (fullscreen, skipped, finished, started, pause after
 * action, container request sent) decide which callbacks fire and which calls are ignored. clean
 * releases the player and resets those flags so the object can load again.
 */
package tv.melsadex.sdk.adContent;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.activity.BrowserActivity;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerFactory;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.util.SkipCountdownManager;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Plays a native video ad through a MelsadexVideoPlayer, forwards player and container events to a
 * NativeVideoAdContentListener, and tracks VAST events.
 */
public class NativeVideoAdContent extends AdContent implements MelsadexVideoPlayerListener {

    private static final String LOG_TAG = "NativeVideoAdContent";

    private NativeVideoAdContentListener mNativeVideoAdContentListener;
    private MelsadexVideoPlayer mMelsadexVideoPlayer;

    /* Represent to usr action to resize fullscreen */
    private boolean mIsFullscreen = false;

    /* Indicate if we must pause ad after open an action */
    private boolean mPauseAfterAction;

    /* Indicate if we must pause ad after browser closed */
    private boolean mBrowserDisplayed;

    /* Indicate if we start playing the video, used to perform some action only the first time */
    private boolean mStartPlaying = false;

    /* Indicate if the video is over or not */
    private boolean mFinishPlaying;
    /* Indicate if CLICK_TO_PLAY Ad is waiting to be displayed */
    private boolean mContainerOpenRequestSent;

    /* Indicate if the Ad is skipped by user */
    private boolean mIsSkipped = false;

    /**
     * Playback position in milliseconds that must be passed before the next quartile event fires;
     * 0 means not yet computed from the duration.
     */
    private long mNextQuartile;
    /**
     * Number of quartile boundaries passed so far, used to pick the VAST event in
     * nativeVideoPlayerPublishProgress.
     */
    private int mQuarterPass;

    public NativeVideoAdContent(Context context) {
        // Uses a default MelsadexConfiguration.
        this(context, new MelsadexConfiguration());
    }

    public NativeVideoAdContent(Context context, MelsadexConfiguration melsadexConfiguration) {
        super(context, melsadexConfiguration);
        // Until this is set, the first click-to-play requestResume and the first autoplay start
        // each ask the host to show the container.
        mContainerOpenRequestSent = false;
    }

    /**
     * Resets the per-play flags; clean calls it after releasing the player, so a later
     * loadCreativeData starts with pause, browser, finish and container-request state cleared.
     */
    protected void initialize() {
        mPauseAfterAction = false;
        mBrowserDisplayed = false;
        mFinishPlaying = false;
        mContainerOpenRequestSent = false;
    }

    public void setNativeVideoAdContentListener(NativeVideoAdContentListener nativeVideoAdContentListener) {
        mNativeVideoAdContentListener = nativeVideoAdContentListener;
    }

    /**
     * Must run before setFrameLayout, pauseAd or any skip method, because it creates the player
     * they use; later player events arrive through this object's listener methods.
     */
    public void loadCreativeData(AdContentData adContentData) {
        if (null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeVideoWillLoad();
        }

        setAdContentData(adContentData);

        switch(adContentData.getCreativeDataType()) {
            case CreativeDataHtml:
                // Only logged: an HTML creative still falls through to building a video player
                // from the VAST data.
                MelsadexLog.e(LOG_TAG, "Unsuported Media type for NativeVideo");
                break;
            default:
                break;
        }


        // The player receives this object as its listener, which connects its load, progress,
        // touch and finish events to the methods below; init must come before preLoad.
        mMelsadexVideoPlayer = MelsadexVideoPlayerFactory.buildVideoPlayer(mContext, getAdContentData().getVast().getFirstMediaFile(), this);
        mMelsadexVideoPlayer.init();
        mMelsadexVideoPlayer.preLoad();

        switch (mAdContentData.getSoundMode()) {
            case NativeVideoSoundModeOffWithControl:
                // Only the off-with-control sound mode starts muted; every other mode keeps the
                // player's default sound.
                mMelsadexVideoPlayer.mute();
                break;
            default:
                break;
        }
    }

    /**
     * Attaches the player built by loadCreativeData to the host's view group; the listener's
     * IsReady callback follows from nativeVideoPlayerViewAttached.
     */
    public void setFrameLayout(ViewGroup frameLayout) {
        mMelsadexVideoPlayer.attach(mContext, frameLayout);
    }

    public void resumeAd() {
        // A finished ad never restarts, even if the host asks for a resume.
        if (mFinishPlaying) {
            return;
        }
        // While the publisher controls playback externally, internal resume requests are ignored
        // and only logged.
        if (mPlaybackControl == PlaybackControl.EXTERNAL) {
            MelsadexLog.i(LOG_TAG, "Melsadex Ad is curently managed by the publisher until next external requestResume");
            return;
        }

        // The DidResume callback is sent before start is called on the player.
        mNativeVideoAdContentListener.melsadexNativeVideoDidResume();
        mMelsadexVideoPlayer.start();
    }

    public void pauseAd() {
        if (mMelsadexVideoPlayer != null) {
            mMelsadexVideoPlayer.pause();
        }
    }

    @Override
    public void clean() {
        MelsadexLog.d(LOG_TAG, "#" + mAdContentId + " clean");
        super.clean();
        if (mMelsadexVideoPlayer != null) {
            mMelsadexVideoPlayer.release();
            mMelsadexVideoPlayer = null;
        }

        mNextQuartile = 0;
        mQuarterPass = 0;

        mIsSkipped = false;
        mStartPlaying = false;
        // mIsFullscreen is left as it is; every other per-play flag and both quartile counters
        // return to their starting values.
        initialize();
    }

    public boolean isPlaying() {
        if (mMelsadexVideoPlayer != null) {
            return mMelsadexVideoPlayer.isPlaying();
        } else {
            MelsadexLog.d(LOG_TAG, "#" + mAdContentId + " Null nativeVideoPlayer");
            // Returns false after clean has released the player, so callers such as the touch
            // handler treat a released ad as paused.
            return false;
        }
    }

    public boolean isReleased() {
        return mMelsadexVideoPlayer.isReleased();
    }

    public boolean isFullscreen() {
        return mIsFullscreen;
    }

    public MelsadexVideoPlayer getPlayer() {
        return mMelsadexVideoPlayer;
    }

    /* Shows the skip countdown, enables skip at once or hides the skip button, depending on the countdown value */
    public void maybeSetSkipCountdown(View parentView) {
        // The base class runs first, and the method stops if the player was already released.
        super.maybeSetSkipCountdown(parentView);

        if (mMelsadexVideoPlayer.isReleased()) {
            return;
        }
        // The skip countdown has three cases: positive counts down on the skip text view, zero
        // enables skip at once, and a negative value hides and disables the skip button container.
        if (getAdContentData().getSkipCountdown() > 0) {
            TextView textView = (TextView) parentView.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_ButtonSkipTextView"));
            textView.setText(Integer.toString(getAdContentData().getSkipCountdown()));

            // Only the first call creates the countdown manager; a later call with a manager
            // already present reports skip enabled at once.
            if (mSkipCountdownManager == null) {
                mSkipCountdownManager = new SkipCountdownManager(getAdContentData().getSkipCountdown(), textView, new SkipCountdownManager.SkipCountdownListener() {
                    public void skipCountDownFinished() {
                        // Once the player is released, a countdown that finishes later does not
                        // signal skip enabled.
                        if (mMelsadexVideoPlayer != null && mMelsadexVideoPlayer.isReleased()) {
                            return;
                        }
                        mNativeVideoAdContentListener.melsadexNativeVideoDidSkipEnable();

                    }
                });
            } else {
                mNativeVideoAdContentListener.melsadexNativeVideoDidSkipEnable();
            }
        } else if (getAdContentData().getSkipCountdown() == 0) {
            mNativeVideoAdContentListener.melsadexNativeVideoDidSkipEnable();
        } else {
            View buttonContainer = parentView.findViewById(MelsadexRes.getResId(mContext, "id", "melsadex_ButtonSkipContainer"));
            buttonContainer.setVisibility(View.GONE);
            buttonContainer.setEnabled(false);
        }
    }

    /* Reset skip state so the countdown starts again next time */
    public void resetSkipCountdown() {
        // mIsSkipped is cleared only when a manager exists; with no manager nothing changes.
        if (mSkipCountdownManager != null) {
            mIsSkipped = false;
            mSkipCountdownManager.clean();
            mSkipCountdownManager = null;
        }
    }

    /**
     * Adds another skip label to a running countdown. Without a manager, -1 hides the label's
     * parent, 0 and any other value fire the listener's finished callback at once.
     */
    public void registerSkipTextView(TextView textView, SkipCountdownManager.SkipCountdownListener listener) {
        if (mSkipCountdownManager != null) {
            mSkipCountdownManager.addTextView(textView, listener);
        } else if (getAdContentData().getSkipCountdown() == -1) {
            View containerView = (View) textView.getParent();
            containerView.setEnabled(false);
            containerView.setVisibility(View.GONE);
        } else if (getAdContentData().getSkipCountdown() == 0) {
            listener.skipCountDownFinished();
        } else {
            MelsadexLog.v(LOG_TAG, "Unable to register TextView, null mSkipCountdownManager");
            listener.skipCountDownFinished();
        }
    }

    /* ------------------------------------- */
    /* ---------- AdContent Methods ---------- */
    /* ------------------------------------- */

    public void requestResume() {
        MelsadexLog.v(LOG_TAG, "requestResume");
        // Special case for click to play
        if (getAdContentData().getStartMode() == AdContentData.NativeVideoStartMode.NativeVideoStartModeClickToPlay) {
            // For click-to-play ads a resume only asks the host once to show the container and
            // never starts playback here; later calls do nothing.
            if (!mContainerOpenRequestSent) {
                mNativeVideoAdContentListener.melsadexNativeRequestShowContainer();
                mContainerOpenRequestSent = true;
            }
            return;
        }


        // A resume from the host is ignored while a pause made by the user, or the browser flag,
        // is in effect; for example, after the play/pause tap pauses the video, mPauseAfterAction
        // stays true until the user taps again.
        if(!mPauseAfterAction && !mBrowserDisplayed) {
            resumeAd();
        }

    }

    public void requestPause() {
        MelsadexLog.v(LOG_TAG, "requestPause");
        // Special case for click to play
        if (getAdContentData().getStartMode() == AdContentData.NativeVideoStartMode.NativeVideoStartModeClickToPlay) {
            // Click-to-play ads ignore pause requests from the host.
            return;
        }

        pauseAd();
        mNativeVideoAdContentListener.melsadexNativeVideoDidPause();
    }

    public void adContainerWillOpen() {
        mNativeVideoAdContentListener.melsadexNativeVideoWillExpand();
    }

    public void adContainerDidOpen() {
        mNativeVideoAdContentListener.melsadexNativeVideoDidExpand();
    }

    public void adContainerWillClose() {
        mNativeVideoAdContentListener.melsadexNativeVideoWillCollapse();
    }

    public void adContainerDidClose() {
        mNativeVideoAdContentListener.melsadexNativeVideoDidCollapse();
        // Closing the container ends this ad: clean releases the player right after the collapse
        // callback.
        clean();
    }

    public void adContainerWillGoFullScreen() {
        mNativeVideoAdContentListener.melsadexNativeVideoWillEnterFullscreen();
        // Setting the flag makes later taps on the video return early in
        // nativeVideoPlayerDidTouch.
        mIsFullscreen = true;
    }

    public void adContainerDidGoFullScreen() {
        mNativeVideoAdContentListener.melsadexNativeVideoDidEnterFullscreen();
        // The VAST expand event is tracked when fullscreen has fully opened, not when it is about
        // to open.
        mAdContentData.trackVastExpand(mContext);
    }

    public void adContainerWillDismissFullScreen() {
        if(null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeVideoWillDismissFullscreen();
        }
    }

    public void adContainerDidDismissFullScreen() {
        mAdContentData.trackVastCollapse(mContext);
        if(null != mNativeVideoAdContentListener) {
            // A skip made while in fullscreen is deferred by nativeVideoPlayerDidSkip and is
            // finished here: the listener hears DidDismissFullscreen(true) and WillStop, then
            // clean, DidStop and a request to hide the container.
            if(mIsSkipped) {
                mNativeVideoAdContentListener.melsadexNativeVideoDidDismissFullscreen(true);
                mNativeVideoAdContentListener.melsadexNativeVideoWillStop();
            } else {
                mNativeVideoAdContentListener.melsadexNativeVideoDidDismissFullscreen(false);
            }
        }
        mIsFullscreen = false;
        // If the Ad was skipped while fullscreen, remove AdContent
        if (mIsSkipped) {
            // The skip flag was read before clean runs, because clean sets mIsSkipped back to
            // false.
            clean();
            mNativeVideoAdContentListener.melsadexNativeVideoDidStop();
            mNativeVideoAdContentListener.melsadexNativeRequestHideContainer();
        }
    }

    public void adContainerDidDismissBrowser() {
        mNativeVideoAdContentListener.melsadexNativeVideoDidCloseBrowser();
        // Clearing the flag that the browser click set lets taps on the video act again.
        mIsFullscreen = false;
    }

    // NativeVideo methods
    public void nativeVideoPlayerIsLoaded() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerIsLoaded");
        if(null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeVideoDidLoad();
        }
    }

    public void nativeVideoPlayerViewAttached() {
        MelsadexLog.d(LOG_TAG, "#" + mAdContentId + " nativeVideoPlayerViewAttached");
        if(null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeVideoIsReady();
        }
    }

    public void nativeVideoPlayerOnError(Exception e) {
        if(null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeVideoDidFailPlayingVideo();
        }
    }

    public void nativeVideoPlayerWillStartPlaying() {
        if(null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeVideoWillStart();
        }
    }

    public void nativeVideoPlayerDidStartPlaying() {
        // Only the first start after a load or clean is handled, so impression, creative view and
        // start are tracked once even if the player reports starting again after a pause.
        if (mStartPlaying) {
            return;
        }
        mStartPlaying = true;
        MelsadexLog.d(LOG_TAG, "#" + mAdContentId + " nativeVideoPlayerDidStartPlaying");

        // Autoplay ads ask for the container when playback really starts, unless a click-to-play
        // request already did.
        if (getAdContentData().getStartMode() != AdContentData.NativeVideoStartMode.NativeVideoStartModeClickToPlay  && !mContainerOpenRequestSent) {
            mNativeVideoAdContentListener.melsadexNativeRequestShowContainer();
        }

        mAdContentData.trackImpression(mContext);
        mAdContentData.trackCreativeView(mContext);
        mAdContentData.trackStart(mContext);
        if (null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeVideoDidStart();
        }
    }

    public void nativeVideoPlayerDidTouch() {
        // Taps are ignored while in fullscreen or browser mode and after a skip.
        if(mIsFullscreen || mIsSkipped) {
            return;
        }
        switch(getAdContentData().getClickMode()) {
            case NativeVideoClickModeFullscreen:
                if(null != mNativeVideoAdContentListener) {
                    mNativeVideoAdContentListener.melsadexNativeVideoWillEnterFullscreen();
                }
                mIsFullscreen = true;
                break;
            case NativeVideoClickModeBrowser:
                // With no click-through URL, or an empty one, the tap does nothing at all, not
                // even click tracking.
                if (null != getAdContentData().getVast().clickThroughUrl && !getAdContentData().getVast().clickThroughUrl.isEmpty()) {
                    mAdContentData.trackClick(mContext);
                    // If the video was playing it is paused and mPauseAfterAction is cleared, so a
                    // later requestResume can restart it; if it was already paused the flag is set
                    // and requestResume leaves it paused.
                    if (isPlaying()) {
                        pauseAd();
                        mNativeVideoAdContentListener.melsadexNativeVideoDidPause();
                        mPauseAfterAction = false;
                    } else {
                        mPauseAfterAction = true;
                    }

                    Intent browserIntent = new Intent(mContext, BrowserActivity.class);
                    browserIntent.putExtra("extra_url", getAdContentData().getVast().clickThroughUrl);
                    browserIntent.putExtra("open_show_back", true);
                    browserIntent.putExtra("open_show_forward", true);
                    browserIntent.putExtra("open_show_refresh", true);
                    browserIntent.putExtra("adcontent_id", mAdContentId);
                    // NEW_TASK is set because mContext may not be an Activity context.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(browserIntent);
                    if(null != mNativeVideoAdContentListener) {
                        mNativeVideoAdContentListener.melsadexNativeVideoDidOpenBrowser();
                    }
                    // Browser mode reuses the fullscreen flag to block further taps until
                    // adContainerDidDismissBrowser clears it.
                    mIsFullscreen = true;
                }
                break;
            case NativeVideoClickModePlayPause:
                // The user's tap pauses or resumes directly: requestPause and requestResume are
                // the host's, which ignore click-to-play ads and a pause the user made.
                if (isPlaying()) {
                    pauseAd();
                    mNativeVideoAdContentListener.melsadexNativeVideoDidPause();
                    mPauseAfterAction = true;
                } else {
                    resumeAd();
                    mPauseAfterAction = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignored after a skip; otherwise the tap is passed on to nativeVideoPlayerDidTouch only while
     * mIsFullscreen is set.
     */
    public void nativeVideoPlayerDidTouchBackground() {
        if (mIsSkipped) {
            return;
        }
        MelsadexLog.d(LOG_TAG, "nativeVideoPlayerDidTouchBackground");

        if (mIsFullscreen) {
            nativeVideoPlayerDidTouch();
        }
    }

    public void nativeVideoPlayerFinishPlaying() {
        // Guards against a second completion report, which would track complete twice and send the
        // stop callbacks again.
        if (mFinishPlaying) {
            return;
        }
        MelsadexLog.v(LOG_TAG, "#" + mAdContentId + " nativeVideoPlayerFinishPlaying");

        mAdContentData.trackComplete(mContext);
        // In the inline player the full stop sequence is sent; in fullscreen only the hide request
        // is sent.
        if (null != mNativeVideoAdContentListener && !mIsFullscreen) {
            mNativeVideoAdContentListener.melsadexNativeVideoWillStop();
            mNativeVideoAdContentListener.melsadexNativeVideoDidStop();
            mNativeVideoAdContentListener.melsadexNativeRequestHideContainer();
        } else if(mIsFullscreen && null != mNativeVideoAdContentListener) {
            mNativeVideoAdContentListener.melsadexNativeRequestHideContainer();
        }
        // Once set, resumeAd returns early, so the finished ad cannot be replayed until clean
        // resets the flag.
        mFinishPlaying = true;
    }

    @Override
    public void nativeVideoPlayerPublishProgress(long milliTimer) {
        // The first progress report sets the first boundary to a quarter of the duration; for a
        // 40000 ms video that is 10000.
        if (0 == mNextQuartile) {
            mNextQuartile = mMelsadexVideoPlayer.getDuration() / 4;
        }
        // At most one quartile fires per report. With 40000 ms, a report of 10500 sets pass 1,
        // tracks first quartile and moves the boundary to 20000; 20500 then tracks midpoint and
        // 30500 tracks third quartile.
        if (milliTimer > mNextQuartile) {
            mQuarterPass++;
            mNextQuartile += (mMelsadexVideoPlayer.getDuration() / 4);

            // A fourth pass tracks nothing here; completion is tracked by
            // nativeVideoPlayerFinishPlaying.
            if(mQuarterPass == 1) {
                mAdContentData.trackFirstQuartile(mContext);
            } else if(mQuarterPass == 2) {
                mAdContentData.trackMidPoint(mContext);
            } else if(mQuarterPass == 3) {
                mAdContentData.trackThirdQuartile(mContext);
            }
        }

        // The raw position is also sent on every report, whether or not a quartile fired, for
        // time-based VAST progress events.
        mAdContentData.trackProgressEvent(mContext, milliTimer);
    }

    @Override
    public void nativeVideoPlayerWillChangeFullscreenMode() {
        // A fullscreen change started by the player goes through the same path as one from the
        // container, so the flag and callback stay consistent.
        adContainerWillGoFullScreen();
    }

    @Override
    public void nativeVideoPlayerDidMute() {
        mAdContentData.trackMute(mContext);
        mNativeVideoAdContentListener.melsadexNativeVideoDidMute();
    }

    @Override
    public void nativeVideoPlayerDidUnmute() {
        mAdContentData.trackUnmute(mContext);
        mNativeVideoAdContentListener.melsadexNativeVideoDidUnmute();
    }

    @Override
    public void nativeVideoPlayerDidSkip() {
        // The flag makes later touches return early and tells adContainerDidDismissFullScreen to
        // finish the stop.
        mIsSkipped = true;
        mNativeVideoAdContentListener.melsadexNativeVideoDidSkip();
        mAdContentData.trackSkip(mContext);
        // Inline, the ad stops at once: paused, stop callbacks sent and the container hidden. In
        // fullscreen the stop waits until fullscreen is dismissed.
        if(!mIsFullscreen) {
            mNativeVideoAdContentListener.melsadexNativeVideoWillStop();
            pauseAd();
            mNativeVideoAdContentListener.melsadexNativeVideoDidStop();
            mNativeVideoAdContentListener.melsadexNativeRequestHideContainer();
        }
    }
}
