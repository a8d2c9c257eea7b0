package tv.melsadex.sdk.old.ebuzzing.interfaces;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;

import tv.melsadex.sdk.adServer.AdServerClient;
import tv.melsadex.sdk.adServer.adObject.RewardInfo;
import tv.melsadex.sdk.legacy.ebz.view.AdView;
import tv.melsadex.sdk.legacy.ebz.view.InterstitialAdView;
import tv.melsadex.sdk.publisher.MelsadexError;

/**
 * This class represents an interstitial Ad within Ebuzzing SDK
 */
public class EbzInterstitial implements AdView.AdViewListener {

    /**
     * The Log tag
     */
    private static String LOG_TAG = "EbzInterstitial";

    /**
     * A Hashmap for index of Ads views, held weakly so that an interstitial dropped by the app
     * can be collected and finalized
     *
     * @see HashMap
     */
    private static HashMap<String, WeakReference<InterstitialAdView>> mInterstitialAdViews = new HashMap<String, WeakReference<InterstitialAdView>>();

    /**
     * The next index for next Ad view
     * @see EbzInterstitial#addCurrentAdView
     */
    private static int mInterstitialAdViewIdNext = 0;

    /**
     * The current Ad view
     */
    private InterstitialAdView mCurrentInterstitialAdView = null;

    /**
     * The current Ad view Id
     */
    private int mCurrentAdViewId;

    /**
     * The context
     */
    private Context mCurrentContext = null;

    /**
     * The loaded status
     */
    private boolean loaded = false;

    /**
     * The visible status
     */
    private boolean visible = false;

    /**
     * The interface to use for all events.
     */
    private EbzInterstitialListener mListener = null;

    /**
     * Affect an intent for fullscreen
     * @see Intent
     */
    private Intent mFullscreenIntent;

    /**
     * Our client instance
     */
    private AdServerClient mAdServerClient;

    /**
     * Creative URL loaded instead of requesting an ad
     */
    private static String mForceCreativeUrl;

    // ----------------------------------------------------
    // Listener
    // ----------------------------------------------------

    /**
     * Interface used to notify about the result of data recovery.
     */
    public interface EbzInterstitialListener {

        /**
         * This event is triggered when the ad was successfully loaded.
         */
        boolean onLoadSuccess();

        /**
         * This event is triggered when we couldn't load an ad.
         *
         * @param errorType : An enumeration which describes the possible origins of the error.
         */
        boolean onLoadFail(MelsadexError errorType);

        /**
         * This event is triggered when the interstitial is displayed fullscreen.
         */
        boolean onDisplayFullscreen();

        /**
         * This event is triggered when the displayed fullscreen ad is closed.
         */
        boolean onCloseFullscreen();

        /**
         * This event is triggered when the user has interacted with the ad,
         * and is therefore eligible for its reward.
         */
        boolean onRewardUnlocked();
    }

    /**
     * Creates an instance of EbzInterstitial, with reward feature disabled by default.
     *
     * @param context : the display context of the application.
     * @param pidIn   : the EBUZZING supplied, unique API identifier for your application.
     */
    public EbzInterstitial(Context context, String pidIn) {

        // The view is not attached to any parent here, so full-size layout params are set on it
        // directly.
        mCurrentContext = context;
        mCurrentInterstitialAdView = new InterstitialAdView(context);
        mCurrentInterstitialAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.MATCH_PARENT));
        mCurrentInterstitialAdView.setKeepScreenOn(true);
        // The view's callbacks reach this object from this point on.
        mCurrentInterstitialAdView.setAdViewListener(this);

        // The view is registered under the next id from the static counter. The map key is its
        // decimal string, for example id 2 is stored under "2".
        addCurrentAdView(mCurrentInterstitialAdView);

        // create the ad server client
        mAdServerClient = new AdServerClient(mCurrentContext, pidIn, mCurrentInterstitialAdView.getCurrentPlacementAdType());
    }

    /**
     * Creates an instance of EbzInterstitial.
     *
     * @param context  : the display context of the application.
     * @param pidIn    : the EBUZZING supplied, unique API identifier for your application.
     * @param rewarded : rewarded flag : if set to true, the Interstitial can submit reward flags when
     *                 the user has interacted with the ad
     * @see EbzInterstitial#EbzInterstitial(Context, String)
     */
    public EbzInterstitial(Context context, String pidIn, boolean rewarded) {
        // This must follow this(...), which creates mAdServerClient.
        this(context, pidIn);

        mAdServerClient.setRewarded(rewarded);
    }

    /**
     * Creates an instance of EbzInterstitial, with reward feature disabled by default.
     *
     * @param context  : the display context of the application.
     * @param pidIn    : the EBUZZING supplied, unique API identifier for your application.
     * @param keywords : the keywords to send for this ad request
     * @see EbzInterstitial#EbzInterstitial(Context, String)
     */
    public EbzInterstitial(Context context, String pidIn, String[] keywords) {
        this(context, pidIn);

        // This relies on mAdServerClient created by this(...).
        setKeywords(keywords);
    }

    /**
     * Creates an instance of EbzInterstitial.
     *
     * @param context  : the display context of the application.
     * @param pidIn    : the EBUZZING supplied, unique API identifier for your application.
     * @param rewarded : rewarded flag : if set to true, the Interstitial can submit reward flags when
     *                 the user has interacted with the ad
     * @param keywords : the keywords to send for this ad request
     * @see EbzInterstitial#EbzInterstitial(Context, String)
     */
    public EbzInterstitial(Context context, String pidIn, boolean rewarded, String[] keywords) {
        this(context, pidIn, rewarded);

        // The rewarded flag is set first, then the keywords, both on the same client.
        setKeywords(keywords);
    }

    /**
     * Force Creative URL
     *
     * @param url The creative URL
     */
    public static void forceCreativeUrl(String url) {
        // The field is static, so the URL applies to every interstitial's load() in the process.
        // Null or empty means no override.
        mForceCreativeUrl = url;
    }

    /**
     * Add an AdView to the list
     */
    private void addCurrentAdView(InterstitialAdView view) {
        mCurrentAdViewId = mInterstitialAdViewIdNext;
        mInterstitialAdViews.put(Integer.toString(mCurrentAdViewId), new WeakReference<InterstitialAdView>(view));
        ++mInterstitialAdViewIdNext;
    }

    /**
     * Delete an AdView from the list
     * @see EbzInterstitial#finalize
     */
    private void deleteCurrentAdView() {
        // Keys are unique, so at most one entry is removed. The key format matches
        // getInterstitialAdView.
        Iterator<Map.Entry<String, WeakReference<InterstitialAdView>>> iterator = mInterstitialAdViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WeakReference<InterstitialAdView>> entry = iterator.next();
            if (entry.getKey().equals(Integer.toString(mCurrentAdViewId)))
                iterator.remove();
        }
    }

    /**
     * Called before the object is destroyed. Our dispose method
     */
    @Override
    protected void finalize() throws Throwable {
        // The map entry is removed only here. The map holds the view weakly, so it does not keep
        // this object from being garbage-collected and finalized.
        deleteCurrentAdView();
        super.finalize();
    }

    /**
     * Indicates whether the interstitial is currently loaded.
     *
     * @return true if the interstitial is currently loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Indicates whether the interstitial is currently visible.
     *
     * @return true if the interstitial is currently visible.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Get a specific InterstitialAdView view from the list
     *
     * @return InterstitialAdView The AdView corresponding to the selected Id
     * @see InterstitialAdView
     */
    public static InterstitialAdView getInterstitialAdView(int id) {
        // Returns null for an id that was never registered or has already been removed.
        WeakReference<InterstitialAdView> view = mInterstitialAdViews.get(Integer.toString(id));
        return view == null ? null : view.get();
    }

    /**
     * Sets the Placement TAG for Ad Server
     *
     * @param placementId The Placement TAG
     */
    public void setPlacementTag(String placementId) {
        mAdServerClient.setPlacementId(placementId);
    }

    /**
     * Forces the use of a specific creative
     */
    public void forceCreativeId(String creativeID) {
        mAdServerClient.forceCreativeId(creativeID);
    }

    /**
     * Sets the Keywords
     *
     * @param keywords The keywords
     */
    public void setKeywords(String[] keywords) {
        mAdServerClient.setKeywords(keywords);
    }

    /**
     * Returns the rewarded flag set at creation time.
     *
     * @return true if the interstitial was created with a true rewarded flag.
     */
    public boolean isRewardEnabled() {
        // This reflects the flag given to setRewarded in the constructor.
        return mAdServerClient.isRewarded();
    }

    /**
     * Sets the reward info to the SDK.
     *
     * @param uuid : the unique identifier of the user.
     */
    public void setRewardInfo(String uuid) {
        // No reward check is made here. The two-argument form does nothing but log when reward is
        // disabled.
        mAdServerClient.setRewardInfo(uuid);
    }

    /**
     * Sets the reward info to the SDK and set verbosity.
     *
     * @param uuid    : the unique identifier of the user.
     * @param verbose : the verbosity flag
     */
    public void setRewardInfo(String uuid, boolean verbose) {
        // check if rewarded
        if (isRewardEnabled()) {
            mAdServerClient.setRewardInfo(uuid, verbose);
        }
        // when the ad isn't rewardable : warn the developer
        else {
            // The info is dropped; only an error is logged.
            Log.e(LOG_TAG, "Please enable reward first");
        }
    }

    /**
     * Returns the current reward info set to SDK.
     *
     * @return the the reward object, set by the user
     */
    public RewardInfo getRewardInfo() {
        return mAdServerClient.getRewardInfo();
    }

    /**
     * Loads the interstitial ad's resources asynchronously.
     */
    public void load() {
        // reset the status
        loaded = false;
        // A visible ad is told to close before a new one is requested. loaded is already false, so
        // show() refuses until the new ad is ready.
        if (visible) {
            mCurrentInterstitialAdView.notifyClose();
        }

        // A non-empty forced URL skips the ad server. Results then arrive only through the view's
        // onReady or onFail.
        if (mForceCreativeUrl != null && mForceCreativeUrl.length() > 0) {
            mCurrentInterstitialAdView.loadUrl(mForceCreativeUrl);
        } else {
            // A successful response reports nothing here; loaded and onLoadSuccess come only from
            // onReady. A failed response is reported asynchronously as AdServerError.
            boolean l_result = mAdServerClient.getAd(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (null != mListener)
                        mListener.onLoadFail(MelsadexError.AdServerError);
                }
            });

            // A false result means the request was not sent. It is reported as NetworkError before
            // load() returns.
            if (!l_result) {
                if (null != mListener)
                    mListener.onLoadFail(MelsadexError.NetworkError);
            }
        }
    }

    /**
     * Requests the interstitial's display.
     *
     * In case the ad is not ready, a warning is outputted to the logger.
     */
    public void show() {
        // check if ready
        if (loaded && !visible) {
            // The activity starts only when loaded and not visible. visible turns true only in
            // onDisplayFullscreen, so a second call made before that callback also passes this
            // check.
            mCurrentContext.startActivity(mFullscreenIntent);
        } else {
            if (visible) {
                Log.i(LOG_TAG, "The interstitial view is already visible.");
            } else {
                Log.e(LOG_TAG, "The interstitial view is not loaded.");
            }
        }
    }

    /**
     * Set the EbzInterstitialListener for events listening
     * @param listener The listener
     */
    public void setListener(EbzInterstitialListener listener) {
        mListener = listener;
    }

    /**
     * This method is called when the Ad format fails to load
     *
     * @see AdViewListener#onFail
     */
    @Override
    public boolean onFail() {

        Log.w(LOG_TAG, "Failed to load the format");
        // The listener's return value is passed back to the view. With no listener the event is
        // reported as unhandled (false).
        if (null != mListener) {
            return mListener.onLoadFail(MelsadexError.AdFailsToLoad);
        }
        return false;
    }

    /**
     * This method is called when the Ad view is ready
     *
     * @see AdViewListener#onReady
     */
    @Override
    public boolean onReady() {

        // This is the only place loaded becomes true.
        loaded = true;
        if (null != mListener) {
            return mListener.onLoadSuccess();
        }

        return false;
    }

    /**
     * This method is called when an Ad wants to expand
     * @see AdViewListener#handleExpand
     */
    @Override
    public boolean handleExpand() {

        // This class does not handle expand, resize or custom events. Each is reported to the view
        // as unhandled.
        return false;
    }

    /**
     * This method is called when an Ad is expanding
     *
     * @see AdViewListener#onExpand
     */
    @Override
    public boolean onExpand() {

        return false;
    }

    /**
     * This method is called when an Ad closes
     * @see AdViewListener#onExpandClose
     */
    @Override
    public boolean onExpandClose() {

        return false;
    }

    /**
     * This method is called when an Ad wants to resize
     * @see AdViewListener#onResize
     */
    @Override
    public boolean onResize() {

        return false;
    }

    /**
     * This method is called when an Ad wants to close a resized state
     * @see AdViewListener#onResizeClose
     */
    @Override
    public boolean onResizeClose() {

        return false;
    }

    /**
     * This method is called when an Ad fires custom event
     * @see AdViewListener#onEventFired
     */
    @Override
    public boolean onEventFired() {

        return false;
    }

    /**
     * This method is called when the Ad is displaying fullscreen
     * @see AdViewListener#onDisplayFullscreen
     */
    @Override
    public boolean onDisplayFullscreen() {

        // notify that the interstitial is visible
        visible = true;

        // visible is set before the listener runs, so isVisible() is already true inside its
        // callback.
        if (null != mListener) {
            return mListener.onDisplayFullscreen();
        }

        return false;
    }

    /**
     * This method is called when the Ad close fullscreen
     *
     * @see AdViewListener#onCloseFullscreen
     */
    @Override
    public boolean onCloseFullscreen() {

        // notify that the interstitial is hidden
        visible = false;
        // loaded is cleared as well, so each loaded ad can be shown once. Another load() is needed
        // before show() succeeds again.
        loaded = false;

        if (null != mListener) {
            return mListener.onCloseFullscreen();
        }

        return false;
    }

    /**
     * This method is called when a reward is unlocked
     *
     * @see AdViewListener#onRewardUnlocked
     */
    @Override
    public boolean onRewardUnlocked() {

        // This is forwarded whatever isRewardEnabled() returns.
        if (null != mListener) {
            return mListener.onRewardUnlocked();
        }

        return false;
    }

    /**
     * @see AdViewListener#handleRequest
     */
    @Override
    public void handleRequest(String ebuzzingPid) {
        // not implemented
    }
}
