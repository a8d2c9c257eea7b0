/*
 * Base for ad content types. It holds the context, configuration, ad data, id and playback mode
 * that subclasses share, and gives empty defaults for most container lifecycle hooks, so a
 * subclass overrides only the ones it needs. Building any instance starts the EventTracker
 * singleton for its context. Pause and resume requests are abstract, and the remaining
 * AdContentInterface methods, such as loading creative data and attaching a frame layout, are left
 * to subclasses.
 */
package tv.melsadex.sdk.adContent;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import tv.melsadex.sdk.adContent.util.SkipCountdownManager;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.adServer.events.EventTracker;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public abstract class AdContent implements AdContentInterface {
    public static final String LOG_TAG = "AdContent";

    protected Context mContext;
    protected int mAdContentId;
    protected AdContentData mAdContentData;
    protected SkipCountdownManager mSkipCountdownManager;
    protected PlaybackControl mPlaybackControl;
    protected MelsadexConfiguration mMelsadexConfiguration;

    /**
     * Placement kinds whose toString gives identifiers such as MOBILE_BANNER instead of the
     * constant names; name() still returns the constant name, and no current constant reaches the
     * default branch.
     */
    public enum PlacementAdType {
        PlacementAdTypeBanner,
        PlacementAdTypeInterstitial,
        PlacementAdTypeTab,
        PlacementAdTypeNativeVideo;

        @Override
        public String toString() {
            switch (this) {
                case PlacementAdTypeBanner:
                    return "MOBILE_BANNER";
                case PlacementAdTypeInterstitial:
                    return "MOBILE_INTERSTITIAL";
                case PlacementAdTypeTab:
                    return "MOBILE_TAB";
                case PlacementAdTypeNativeVideo:
                    return "MOBILE_VASTVIDEO";
                default:
                    return "unknown";
            }
        }
    }

    /**
     * The field starts null when never set; FullscreenAdContent checks only for EXTERNAL, so it
     * treats null like AUTOMATIC.
     */
    public enum PlaybackControl {
        EXTERNAL, AUTOMATIC
    }

    /**
     * Uses a new default MelsadexConfiguration when the caller supplies none.
     */
    protected AdContent(Context context) {
        this(context, new MelsadexConfiguration());
    }

    protected AdContent(Context context, MelsadexConfiguration melsadexConfiguration) {
        mContext = context;
        mMelsadexConfiguration = melsadexConfiguration;

        // Every construction calls start() on the shared EventTracker, including the one reached
        // through the delegating constructor.
        EventTracker.getInstance(mContext).start();
    }

    public AdContentData getAdContentData() {
        return mAdContentData;
    }

    public void setAdContentData(AdContentData adContentData) {
        mAdContentData = adContentData;
    }

    public MelsadexConfiguration getConfiguration() {
        return mMelsadexConfiguration;
    }

    /**
     * Only stores the id; FullscreenAdContent overrides this to pass the id on to its web view.
     */
    public void setAdContentId(int adContentId) {
        mAdContentId = adContentId;
    }

    public void setConfiguration(MelsadexConfiguration configuration) {
        mMelsadexConfiguration = configuration;
    }

    /**
     * Used to indicate which video controller has to be used for the instance
     * 
     * @param playbackControl EXTERNAL means that you handle the video playback
     * status yourself.
     */
    public void setPlaybackControl(PlaybackControl playbackControl) {
        mPlaybackControl = playbackControl;
    }

    public PlaybackControl getPlaybackControl() {
        return mPlaybackControl;
    }

    /**
     * Releases only the countdown manager held in this class's own field; subclasses call
     * super.clean() and then free their own player or view.
     */
    public void clean() {
        if (mSkipCountdownManager != null) {
            mSkipCountdownManager.clean();
        }
    }

    /**
     * Skip countdown hooks do nothing by default, so content without a skip button can leave them
     * as they are.
     */
    @Override
    public void maybeSetSkipCountdown(View bannerRelativeLayout) {};

    @Override
    public void resetSkipCountdown() {};

    @Override
    public void registerSkipTextView(TextView skipTextView, SkipCountdownManager.SkipCountdownListener listener) {};

    public abstract void requestResume();

    public abstract void requestPause();

    /**
     * Container notifications default to no-ops; the will/did pairs bracket show, hide, open,
     * close and full-screen changes.
     */
    @Override
    public void adContainerWillShow() {};

    @Override
    public void adContainerDidShow() {};

    @Override
    public void adContainerWillHide() {}

    @Override
    public void adContainerDidHide() {};

    @Override
    public void adContainerWillOpen() {};

    @Override
    public void adContainerDidOpen() {};

    @Override
    public void adContainerWillClose() {};

    @Override
    public void adContainerDidClose() {};

    @Override
    public void adContainerDidTouch() {};

    @Override
    public void adContainerWillGoFullScreen() {};

    @Override
    public void adContainerDidGoFullScreen() {};

}
