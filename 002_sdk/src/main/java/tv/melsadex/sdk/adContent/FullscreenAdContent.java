/*
 * Drives one interstitial from loadCreativeData to clean. A VAST creative gets a video player
 * built from its first media file, while HTML and URL creatives get an InterstitialAdView, and
 * switching to the web view releases any earlier player. Callbacks from the player and the web
 * view come back through this object, which turns them into tracking calls on the ad data and into
 * FullscreenAdContentListener events. Closing or dismissing full screen notifies the listener
 * first and then calls clean; touches open BrowserActivity, pausing a playing video first.
 */
package tv.melsadex.sdk.adContent;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContainer.activity.BrowserActivity;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayer;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerFactory;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContent.util.SkipCountdownManager;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.legacy.ebz.view.AdView;
import tv.melsadex.sdk.legacy.ebz.view.InterstitialAdView;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Plays one interstitial, either as a native VAST video through MelsadexVideoPlayer or as an HTML
 * creative in an InterstitialAdView, and reports its progress to the FullscreenAdContentListener.
 */
public class FullscreenAdContent extends AdContent implements MelsadexVideoPlayerListener, AdView.AdViewListener  {
    private static final String LOG_TAG = "FullscrenAdContent";

    /**
     * Null unless the current creative is VAST, because initHtmlLayout releases and nulls it;
     * methods that use it without a check assume VAST content.
     */
    private MelsadexVideoPlayer mMelsadexVideoPlayer;
    /**
     * The load, load-ready and error callbacks check this for null, but the container and reward
     * callbacks call it directly, so it must be set before the container opens.
     */
    private FullscreenAdContentListener mFullscreenAdContentListener;

    private BitmapDrawable mBackgroundBlurred;

    // For HTML only
    private AdView mAdView;

    /**
     * Position in ms at which the next quartile is passed; 0 means not yet computed, and clean()
     * resets it so a later run recomputes it from the duration.
     */
    private long mNextQuartile;
    /**
     * Quartile thresholds crossed so far; only values 1 to 3 send tracking, since completion is
     * tracked when playback finishes.
     */
    private int mQuarterPass;

    /**
     * Created by the first maybeSetSkipCountdown with a positive countdown and kept for later
     * calls.
     */
    private SkipCountdownManager mSkipCountdownManager;
    /**
     * True when a click opened the browser while the video was not playing, false when the click
     * itself paused it; each load resets it to false.
     */
    private boolean mPauseAfterAction;

    public FullscreenAdContent(Context context) {
        super(context);
    }

    public FullscreenAdContent(Context context, MelsadexConfiguration configuration) {
        super(context, configuration);
    }

    /** **************************************************************************
     *
     * Ad life cycle
     *
     ******************************************************************************/

    public void loadCreativeData(AdContentData adContentData) {

        if (null != mFullscreenAdContentListener) {
            mFullscreenAdContentListener.melsadexFullscreenWillLoad();
        }

        setAdContentData(adContentData);

        mPauseAfterAction = false;

        switch(adContentData.getCreativeDataType()) {
            case CreativeDataVast:
                initNativeLayout();
                break;
            case CreativeDataHtml:
                initHtmlLayout();
                break;

            // URL creatives still get the web view, which loads getUrl() in initHtmlLayout, and an
            // error is logged as well.
            case CreativeDataUrl:
                initHtmlLayout();
                MelsadexLog.e(LOG_TAG, "Unsuported CreativeDataUrl type for Fullscreen Intersstitial");
                break;
        }

        // Sound mode applies only when a player exists, so only after a VAST load; the muted mode
        // mutes, both sound-on modes unmute, and any other mode keeps the player's own state.
        if (mMelsadexVideoPlayer != null) {
            switch (mAdContentData.getSoundMode()) {
                case NativeVideoSoundModeOnWithControl:
                    mMelsadexVideoPlayer.unMute();
                    break;
                case NativeVideoSoundModeOnWithoutControl:
                    mMelsadexVideoPlayer.unMute();
                    break;
                case NativeVideoSoundModeOffWithControl:
                    mMelsadexVideoPlayer.mute();
            }
        }

    }

    public void setFullscreenAdContentListener(FullscreenAdContentListener listener) {
        mFullscreenAdContentListener = listener;
    }

    @Override
    public void setAdContentId(int adContentId) {
        // An id set before an HTML load does not reach the web view, because initHtmlLayout builds
        // a new view without it; call this after loadCreativeData.
        super.setAdContentId(adContentId);

        if (mAdView != null) mAdView.setAdContentId(adContentId);

    }

    public MelsadexVideoPlayer getPlayer() {
        return mMelsadexVideoPlayer;
    }

    private void initHtmlLayout() {

        // Releases a player left from an earlier VAST load, so isPlaying and the sound-mode step
        // see null for web content.
        if (mMelsadexVideoPlayer != null) {
            mMelsadexVideoPlayer.release();
            mMelsadexVideoPlayer = null;
        }
        // Passes this as the AdView listener, so onReady, onRewardUnlocked and the other web
        // callbacks below arrive here.
        mAdView = new InterstitialAdView(mContext, this);
        if (mAdContentData.getCreativeDataType() == AdContentData.CreativeDataType.CreativeDataHtml) {
            // Inline HTML loads with a null base URL as UTF-8 text/html; any other type loads the
            // creative's URL.
            mAdView.loadDataWithBaseURL(null, mAdContentData.getHtml(), "text/html", "UTF-8", null);
        } else {
            mAdView.loadUrl(mAdContentData.getUrl().toString());
        }
    }

    private void initNativeLayout() {

        // Only the first VAST media file is played; init() runs before preLoad(), and player
        // events come back through this listener.
        mMelsadexVideoPlayer = MelsadexVideoPlayerFactory.buildVideoPlayer(mContext, getAdContentData().getVast().getFirstMediaFile(), this);
        mMelsadexVideoPlayer.init();
        mMelsadexVideoPlayer.preLoad();

        if (getAdContentData().getBackgroundImage() != null) {
            // Downloads the background image ahead of use with fetch(); NO_STORE keeps the result
            // out of Picasso's memory cache and NO_CACHE skips the disk cache lookup.
            Picasso
                    .with(mContext)
                    .load(getAdContentData().getBackgroundImage())
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .fetch();
        }
    }

    /**
     * Returns the ebzAdView object of this instance
     *
     * @return The <b>AdView</b> object
     */
    public AdView getAdView() {
        return mAdView;
    }

    public void resumeAd() {

        // Only EXTERNAL blocks the resume; a null mPlaybackControl, the value when none was set,
        // goes on like AUTOMATIC.
        if (mPlaybackControl == PlaybackControl.EXTERNAL) {
            MelsadexLog.i(LOG_TAG, "Melsadex Ad is curently managed by the publisher until next external resume");
            return;
        }

        switch(mAdContentData.getCreativeDataType()) {
            case CreativeDataVast:
                mMelsadexVideoPlayer.start();
                break;
            case CreativeDataHtml:
                break;
            case CreativeDataUrl:
                break;
        }
    }

    public void pauseAd() {

        // Unlike resumeAd, pausing ignores mPlaybackControl, so EXTERNAL content is paused on
        // request too.
        switch(mAdContentData.getCreativeDataType()) {
            case CreativeDataVast:
                mMelsadexVideoPlayer.pause();
                break;
            case CreativeDataUrl:
                break;

            case CreativeDataHtml:
                break;
        }
    }

    public BitmapDrawable getBackgroundBlurred() {
        return mBackgroundBlurred;
    }

    public void setBackgroundBlurred(BitmapDrawable backgroundBlurred) {
        mBackgroundBlurred = backgroundBlurred;
    }

    @Override
    public void maybeSetSkipCountdown(View bannerRelativeLayout) {

        // Returns early once the player is released, for example after clean(); the player must
        // exist, so this is for VAST content.
        if (mMelsadexVideoPlayer.isReleased()) return;

        // A positive countdown shows its number and creates the manager, 0 leaves the layout as it
        // is, and -1 hides and disables the skip container; other negative values change nothing.
        // With a countdown of 5 the text view first shows "5".
        if (getAdContentData().getSkipCountdown() > 0) {

            final TextView textView = (TextView)
                    bannerRelativeLayout.findViewById(
                            MelsadexRes.getResId(mContext, "id", "melsadex_ButtonSkipTextView"));

            textView.setText(Integer.toString(getAdContentData().getSkipCountdown()));

            // Built only once: later calls refresh the text but keep the first text view, so
            // further views must come through registerSkipTextView.
            if (mSkipCountdownManager == null) {
                mSkipCountdownManager = new SkipCountdownManager(
                        getAdContentData().getSkipCountdown(),
                        textView,
                        new SkipCountdownManager.SkipCountdownListener() {
                            // The first view's listener does nothing when the countdown ends.
                            @Override
                            public void skipCountDownFinished() {}
                        });
            }
        } else if (getAdContentData().getSkipCountdown() == 0) {

        } else if (getAdContentData().getSkipCountdown() == -1) {
            View skipContainer = bannerRelativeLayout.findViewById(
                    MelsadexRes.getResId(mContext, "id",
                            "melsadex_ButtonSkipContainer")
            );
            skipContainer.setVisibility(View.GONE);
            skipContainer.setEnabled(false);
        }
    }

    @Override
    public void registerSkipTextView(TextView skipTextView, SkipCountdownManager.SkipCountdownListener listener) {
        // Must follow maybeSetSkipCountdown. Without a manager, -1 hides and disables the text
        // view's parent, and any other value, including a positive countdown never set up, reports
        // the countdown as finished at once.
        if (mSkipCountdownManager != null) {
            mSkipCountdownManager.addTextView(skipTextView, listener);
        } else {
            if (getAdContentData().getSkipCountdown() == -1) {
                View buttonContainer = (View) skipTextView.getParent();
                buttonContainer.setEnabled(false);
                buttonContainer.setVisibility(View.GONE);
            } else {
                listener.skipCountDownFinished();
                MelsadexLog.e(LOG_TAG, "Unable to register TextView, null mSkipCountdownManager");
            }
        }
    }

    @Override
    public void setFrameLayout(ViewGroup frameLayout) {
        // VAST only: the player attaches its view into the given frame.
        mMelsadexVideoPlayer.attach(mContext, frameLayout);
    }

    @Override
    public void clean() {
        super.clean();
        setBackgroundBlurred(null);

        // VAST releases the player and resets the quartile counters, HTML clears the web view, and
        // URL clears whichever of the two exists.
        switch(mAdContentData.getCreativeDataType()) {
            case CreativeDataVast:
                mMelsadexVideoPlayer.release();
                mNextQuartile = 0;
                mQuarterPass = 0;
                break;
            case CreativeDataHtml:
                mAdView.clearView();
                break;
            case CreativeDataUrl:
                if (mAdView != null) {
                    mAdView.clearView();
                } else {
                    if (mMelsadexVideoPlayer != null) {
                        mMelsadexVideoPlayer.release();
                        mNextQuartile = 0;
                        mQuarterPass = 0;
                    }
                }
                break;
        }

    }

    @Override
    public boolean isPlaying() {
        return mMelsadexVideoPlayer != null && mMelsadexVideoPlayer.isPlaying();
    }

    @Override
    public boolean isReleased() {
        return mMelsadexVideoPlayer.isReleased();
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public void adContainerWillDismissFullScreen() {
        mFullscreenAdContentListener.melsadexFullscreenWillDismissFullScreen();
    }

    @Override
    public void adContainerDidDismissFullScreen() {
        // Here the listener hears "did dismiss" before clean() runs.
        mFullscreenAdContentListener.melsadexFullscreenDidDismissFullScreen();
        clean();
    }

    @Override
    public void adContainerDidDismissBrowser() {}

    /** **************************************************************************
     *
     * ad container callback
     *
     ******************************************************************************/

    public void requestResume() {
        // Container requests go through resumeAd and pauseAd, so the EXTERNAL check applies to
        // resume only.
        MelsadexLog.i(LOG_TAG, "requestResume");
        resumeAd();
    }
    public void requestPause() {
        MelsadexLog.i(LOG_TAG, "requestPause");
        pauseAd();
    }
    /**
     * Open maps to the listener's take-over events and close to its dismiss events.
     */
    public void adContainerWillOpen() {
        mFullscreenAdContentListener.melsadexFullscreenWillTakeOverFullScreen();
    }
    public void adContainerDidOpen() {
        mFullscreenAdContentListener.melsadexFullscreenDidTakeOverFullScreen();
    }
    public void adContainerWillClose() {
        mFullscreenAdContentListener.melsadexFullscreenWillDismissFullScreen();
    }
    public void adContainerDidClose() {
        // As in adContainerDidDismissFullScreen, the listener is told first and clean() runs after
        // it.
        mFullscreenAdContentListener.melsadexFullscreenDidDismissFullScreen();
        clean();
    }


    /** **************************************************************************
     *
     * Native video player listener
     *
     ******************************************************************************/

    @Override
    public void nativeVideoPlayerIsLoaded() {
        // Load-complete signal for VAST content; HTML content reports it from onReady.
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerIsLoaded");

        if (null != mFullscreenAdContentListener) {
            mFullscreenAdContentListener.melsadexFullscreenDidLoad();
        }
    }

    @Override
    public void nativeVideoPlayerViewAttached() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerViewAttached");
    }

    @Override
    public void nativeVideoPlayerOnError(Exception e) {
        // Player errors reach the listener as a playback failure; the exception itself is not
        // passed on.
        if (null != mFullscreenAdContentListener) {
            mFullscreenAdContentListener.melsadexFullscreenDidFailPlayingVideo();
        }
    }

    @Override
    public void nativeVideoPlayerWillStartPlaying() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerWillStartPlaying");
    }

    @Override
    public void nativeVideoPlayerDidStartPlaying() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerDidStartPlaying");
        // One start event records the impression, creative view and start together, in that order.
        mAdContentData.trackImpression(mContext);
        mAdContentData.trackCreativeView(mContext);
        mAdContentData.trackStart(mContext);
    }

    @Override
    public void nativeVideoPlayerDidTouch() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerDidTouch");
        // Only a non-empty click-through URL opens the browser; otherwise the touch is just
        // logged.
        if (null != getAdContentData().getVast().clickThroughUrl
                && !getAdContentData().getVast().clickThroughUrl.isEmpty()) {

            // TrackingEvent
            mAdContentData.trackClick(mContext);

            // Store container status
            if (isPlaying()) {
                // A playing video is paused before the browser opens, and mPauseAfterAction
                // records which case applied.
                requestPause();
                mPauseAfterAction = false;
            } else {
                mPauseAfterAction = true;
            }
            Intent i = new Intent(mContext, BrowserActivity.class);
            i.putExtra("extra_url", getAdContentData().getVast().clickThroughUrl);
            i.putExtra("open_show_back", true);
            i.putExtra("open_show_forward", true);
            i.putExtra("open_show_refresh", true);
            i.putExtra("adcontent_id", mAdContentId);
            // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity; the extras
            // carry the URL, the toolbar buttons and mAdContentId.
            i.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );
            mContext.startActivity(i);
        } else {
            MelsadexLog.v(LOG_TAG, "Melsadex SDK : Nothing to do when touching.");
        }
    }

    @Override
    public void nativeVideoPlayerDidTouchBackground() {
        MelsadexLog.d(LOG_TAG, "nativeVideoPlayerDidTouchBackground");
        // A background click URL opens that page with its own tracking; without one, the touch
        // falls back to nativeVideoPlayerDidTouch and the click-through URL.
        if (getAdContentData().getBackgroundClick() != null
                && !getAdContentData().getBackgroundClick().isEmpty()) {

            // Store track event
            getAdContentData().trackBackgroundClick(mContext);
            if (isPlaying()) {
                requestPause();
                mPauseAfterAction = false;
            } else {
                mPauseAfterAction = true;
            }

            Intent i = new Intent(mContext, BrowserActivity.class);
            i.putExtra("extra_url", getAdContentData().getBackgroundClick());
            i.putExtra("open_show_back", true);
            i.putExtra("open_show_forward", true);
            i.putExtra("open_show_refresh", true);
            i.putExtra("adcontent_id", mAdContentId);
            i.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );
            mContext.startActivity(i);
        } else {
            nativeVideoPlayerDidTouch();
        }
    }

    @Override
    public void nativeVideoPlayerFinishPlaying() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerFinishPlaying");
        // Completion is tracked here. The FullscreenActivity, also a player listener, then finishes
        // and reports the dismissal through adContainerWillDismissFullScreen/DidDismissFullScreen.
        mAdContentData.trackComplete(mContext);
    }

    @Override
    public void nativeVideoPlayerPublishProgress(long msProgress) {

        // Quartile tracking
        if (0 == mNextQuartile) {
            // The threshold is set lazily from the duration. With a 20000 ms video the first
            // threshold is 5000; progress 5001 makes pass 1 (first quartile) and moves it to
            // 10000, then the midpoint comes past 10000 and the third quartile past 15000.
            mNextQuartile = mMelsadexVideoPlayer.getDuration() / 4;
        }
        // At most one quartile is counted per progress call, even when the position jumps over
        // several thresholds.
        if (msProgress > mNextQuartile) {
            mQuarterPass++;
            mNextQuartile += mMelsadexVideoPlayer.getDuration() / 4;

            if (mQuarterPass == 1) {
                mAdContentData.trackFirstQuartile(mContext);
            } else if (mQuarterPass == 2) {
                mAdContentData.trackMidPoint(mContext);
            } else if (mQuarterPass == 3) {
                mAdContentData.trackThirdQuartile(mContext);
            }
        }

        // Progress and reward tracking run on every update; when trackRewardEvent returns true,
        // the listener is told the reward is unlocked.
        mAdContentData.trackProgressEvent(mContext, msProgress);
        if (mAdContentData.trackRewardEvent(mContext, msProgress)) {
            mFullscreenAdContentListener.melsadexFullscreenRewardUnlocked();
        }
    }

    @Override
    public void nativeVideoPlayerWillChangeFullscreenMode() {
        MelsadexLog.d(LOG_TAG, "nativeVideoPlayerWillChangeFullscreenMode");
    }

    @Override
    public void nativeVideoPlayerDidMute() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerDidMute");
        mAdContentData.trackMute(mContext);
    }

    @Override
    public void nativeVideoPlayerDidUnmute() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerDidUnmute");
        mAdContentData.trackUnmute(mContext);
    }

    @Override
    public void nativeVideoPlayerDidSkip() {
        MelsadexLog.v(LOG_TAG, "nativeVideoPlayerDidSkip");
        mAdContentData.trackSkip(mContext);
    }

    /** **************************************************************************
     *
     * HTML Intersitial listener
     *
     ******************************************************************************/

    @Override
    public boolean onFail() {
        // Web load failures are only logged; no listener failure callback is sent.
        MelsadexLog.v(LOG_TAG, "onFail");
        return false;
    }

    @Override
    public boolean onReady() {
        MelsadexLog.v(LOG_TAG, "onReady");
        if (null != mFullscreenAdContentListener) {
            mFullscreenAdContentListener.melsadexFullscreenDidLoad();
        }

        return false;
    }

    /**
     * The remaining web callbacks only log and return false.
     */
    @Override
    public boolean onResize() { MelsadexLog.v(LOG_TAG, "onResize"); return false;}

    @Override
    public boolean onExpand() { MelsadexLog.v(LOG_TAG, "onExpand"); return false;}

    @Override
    public boolean onExpandClose() { MelsadexLog.v(LOG_TAG, "onExpandClose"); return false;}

    @Override
    public boolean onResizeClose() { MelsadexLog.v(LOG_TAG, "onResizeClose"); return false;}

    @Override
    public boolean onEventFired() { MelsadexLog.v(LOG_TAG, "onEventFired"); return false;}

    @Override
    public void handleRequest(String request) { MelsadexLog.v(LOG_TAG, "handleRequest"); }

    @Override
    public boolean handleExpand() { MelsadexLog.v(LOG_TAG, "handleExpand"); return false;}

    @Override
    public boolean onDisplayFullscreen() { MelsadexLog.v(LOG_TAG, "onDisplayFullscreen"); return false;}

    @Override
    public boolean onCloseFullscreen() { MelsadexLog.v(LOG_TAG, "onCloseFullscreen"); return false;}

    @Override
    public boolean onRewardUnlocked() {
        MelsadexLog.v(LOG_TAG, "onRewardUnlocked");
        // HTML rewards reach the listener in the same way as VAST rewards from progress tracking.
        mFullscreenAdContentListener.melsadexFullscreenRewardUnlocked();
        return false;
    }
}
