package tv.melsadex.sdk.publisher;

import android.app.Activity;

import java.net.MalformedURLException;
import java.net.URL;

import tv.melsadex.sdk.adContainer.AdContainer;
import tv.melsadex.sdk.adContainer.InFlowAdContainer;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.FullscreenAdContent;
import tv.melsadex.sdk.adContent.FullscreenAdContentListener;
import tv.melsadex.sdk.adServer.AdServerClient;
import tv.melsadex.sdk.adServer.GetAdResponseHandler;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.util.CompatibilityUtils;

/**
 * Interstitial ad
 */
public class MelsadexInterstitial implements FullscreenAdContentListener {

    private static final String LOG_TAG = "MelsadexInterstitial";
    /**
     * Listener for user's callbacks
     */
    private MelsadexInterstitialEventListener mMelsadexInterstitialEventListener;
    /**
     * Activity associated to this ad
     */
    private Activity mActivity;
    /**
     * Ad server client to get the ad from the ad server
     */
    private AdServerClient mAdServerClient;
    /**
     * Ad container
     */
    private AdContainer mAdContainer;
    /**
     * Ad content
     */
    private FullscreenAdContent mFullscreenAdContent;
    /**
     * Container used to display the ad
     */
    private InterstitialContainerType mContainerType;
    /**
     * Interstitial loading status
     */
    private boolean mIsLoaded = false;
    /**
     * URL of a video ad content to load.
     */
    private URL mForceCreativeUrl;
    /**
     * Configuration for the Melsadex specific needs
     */
    private MelsadexConfiguration mMelsadexConfiguration;

    public MelsadexInterstitial(Activity activity, String mPlacementId, MelsadexInterstitialEventListener melsadexInterstitialEventListener) {
        this(activity, mPlacementId, melsadexInterstitialEventListener, new MelsadexConfiguration());
    }

    /**
     * On an unsupported Android version this returns before any field is set. load() returns at
     * the same check, and show() only logs because mIsLoaded stays false.
     */
    public MelsadexInterstitial(Activity activity, String mPlacementId, MelsadexInterstitialEventListener melsadexInterstitialEventListener, MelsadexConfiguration melsadexConfiguration) {
        if (!CompatibilityUtils.isCompatible()) {
            MelsadexLog.e(LOG_TAG, "This android version is not supported by Melsadex Android SDK (<16)");
            return;
        }
        mActivity = activity;
        mContainerType = InterstitialContainerType.inFlow;
        mMelsadexInterstitialEventListener = melsadexInterstitialEventListener;
        // A null configuration is replaced by a default one, so later code can rely on
        // mMelsadexConfiguration being set.
        if (melsadexConfiguration != null) {
            mMelsadexConfiguration = melsadexConfiguration;
        } else {
            mMelsadexConfiguration = new MelsadexConfiguration();
        }
        mAdServerClient = new AdServerClient(mActivity.getApplicationContext(), mPlacementId, AdContent.PlacementAdType.PlacementAdTypeInterstitial);

        // mContainerType is always inFlow at this point, so mAdContainer is always an
        // InFlowAdContainer and the default branch is not reached.
        switch (mContainerType) {
            case inFlow:
                MelsadexLog.i(LOG_TAG, "New inFlowAdContainer");
                mAdContainer = new InFlowAdContainer(mActivity);
                break;
            default:
                MelsadexLog.e(LOG_TAG, "Not supported container type");
                break;
        }
    }

    public enum InterstitialContainerType {
        inFlow;
    }

    @Override
    protected void finalize() throws Throwable {
        MelsadexLog.v(LOG_TAG, "finalize");
        if (mAdContainer != null) {
            mAdContainer.removeAdContent();
        }
        super.finalize();
    }

    public MelsadexInterstitialEventListener getMelsadexInterstitialEventListener() {
        return mMelsadexInterstitialEventListener;
    }

    public void setMelsadexInterstitialEventListener(MelsadexInterstitialEventListener melsadexInterstitialEventListener) {
        this.mMelsadexInterstitialEventListener = melsadexInterstitialEventListener;
    }

    /**
     * Load the interstitial
     */
    public void load() {
        if (!CompatibilityUtils.isCompatible()) {
            return;
        }

        // Each load discards the previous content object and clears the flag. show() is refused
        // until melsadexFullscreenDidLoad fires for the new content.
        mIsLoaded = false;
        mFullscreenAdContent = new FullscreenAdContent(mActivity.getApplicationContext(), mMelsadexConfiguration);
        mFullscreenAdContent.setFullscreenAdContentListener(this);
        // A forced URL skips the ad server entirely. Nothing clears it, so it applies to every
        // later load.
        if (null != mForceCreativeUrl && !mForceCreativeUrl.toString().isEmpty()) {
            MelsadexLog.v(LOG_TAG, "Load force URL : " + mForceCreativeUrl);
            AdContentData adContentData = new AdContentData();
            adContentData.forceInit(mForceCreativeUrl);
            mFullscreenAdContent.loadCreativeData(adContentData);
        } else {
            // Success only hands the data to the content. mIsLoaded becomes true later, through
            // melsadexFullscreenDidLoad.
            mAdServerClient.getAd(new GetAdResponseHandler() {
                @Override
                public void onSuccess(AdContentData adContentData) {
                    // The field is read when the response arrives, so if load() ran again
                    // meanwhile, the newer content receives this data.
                    mFullscreenAdContent.loadCreativeData(adContentData);
                }

                @Override
                public void onFailure(MelsadexError melsadexError) {
                    mIsLoaded = false;
                    if (null != mMelsadexInterstitialEventListener) {
                        mMelsadexInterstitialEventListener.melsadexInterstitialDidFailLoading(melsadexError);
                    }
                }
            });
        }
    }

    /**
     * Display the interstitial if it is loaded
     */
    public void show() {
        // show() needs a completed load that has not been dismissed or failed since.
        if (mIsLoaded) {
            mAdContainer.showAdContainer();
        } else {
            MelsadexLog.e(LOG_TAG, "Interstitial Ad is not loaded");
        }
    }

    /**
     * Manual pause of the interstitial.
     */
    public void pause() {
        // Control is switched to EXTERNAL before the pause is requested. resume() switches it back
        // to AUTOMATIC, so the two calls must stay paired.
        if (null != mAdContainer && null != mAdContainer.getAdContent()) {
            mAdContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.EXTERNAL);
            mAdContainer.getAdContent().requestPause();
        }
    }

    /**
     * Resume of the interstitial when the activity has been paused
     */
    public void resume() {
        if (null != mAdContainer && null != mAdContainer.getAdContent()) {
            mAdContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.AUTOMATIC);
            // Playback is only restarted while the container is visible. Otherwise only the
            // control mode is restored.
            if (mAdContainer.isVisible()) {
                mAdContainer.getAdContent().requestResume();
            }
        }
    }

    /**
     * Clean the ad container properly to avoid WebView leaks.
     * To be used in the app onDestroy void in addition of keeping a reference on this interstitial object.
     */
    public void clean() {
        if (mAdContainer != null) {
            mAdContainer.cleanAdContainer();
        }
    }

    /**
     * @return Interstitial is loaded and ready to be displayed
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * (QA and testing) forces the creative URL loaded instead of requesting the ad server.
     * @param sUrl URL of the ad; a malformed URL is ignored.
     */
    public void forceCreativeUrl(String sUrl) {
        // A malformed URL leaves any previously forced URL in place.
        try {
            mForceCreativeUrl = new URL(sUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void melsadexFullscreenDidFailLoadingCreative() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenDidFailLoadingCreative");
        // Both failure callbacks clear the flag and report through
        // melsadexInterstitialDidFailLoading. A creative failure maps to AdFailsToLoad, and a
        // playback failure maps to InternalError.
        mIsLoaded = false;
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialDidFailLoading(MelsadexError.AdFailsToLoad);
        }
    }

    @Override
    public void melsadexFullscreenDidFailPlayingVideo() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenDidFailPlayingVideo");
        mIsLoaded = false;
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialDidFailLoading(MelsadexError.InternalError);
        }
    }

    @Override
    public void melsadexFullscreenWillLoad() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenWillLoad");
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialWillLoad();
        }
    }

    @Override
    public void melsadexFullscreenDidLoad() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenDidLoad");
        // The flag is set and the content attached before the listener is told, so calling show()
        // from melsadexInterstitialDidLoad works.
        mIsLoaded = true;
        mAdContainer.setAdContent(mFullscreenAdContent);

        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialDidLoad();
        }
    }

    @Override
    public void melsadexFullscreenWillTakeOverFullScreen() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenWillTakeOverFullScreen");
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialWillTakeOverFullScreen();
        }
    }

    @Override
    public void melsadexFullscreenDidTakeOverFullScreen() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenDidTakeOverFullScreen");
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialDidTakeOverFullScreen();
        }
    }

    @Override
    public void melsadexFullscreenWillDismissFullScreen() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenWillDismissFullScreen");
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialWillDismissFullScreen();
        }
    }

    @Override
    public void melsadexFullscreenDidDismissFullScreen() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenDidDismissFullScreen");
        // After dismissal the container is reset and the flag cleared, so a new load() is required
        // before showing again.
        mAdContainer.resetAdContainer();
        mIsLoaded = false;
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialDidDismissFullScreen();
        }
    }

    @Override
    public void melsadexFullscreenRewardUnlocked() {
        MelsadexLog.i(LOG_TAG, "melsadexFullscreenRewardUnlocked");
        if (null != mMelsadexInterstitialEventListener) {
            mMelsadexInterstitialEventListener.melsadexInterstitialRewardUnlocked();
        }
    }
}
