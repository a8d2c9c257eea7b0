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
import tv.melsadex.sdk.legacy.ebz.view.AdView;
import tv.melsadex.sdk.old.ebuzzing.view.BannerAdView;
import tv.melsadex.sdk.publisher.MelsadexError;

/**
 * This class represents a banner Ad within Ebuzzing SDK
 */
public class EbzBanner implements AdView.AdViewListener {

    /**
     * The Log tag
     */
    private static String LOG_TAG = "EbzBanner";

    /**
     * The context
     */
    private Context mCurrentContext = null;

    /**
     * A Hashmap for index of Ads views, held weakly so that a banner dropped by the app can be
     * collected and finalized
     *
     * @see HashMap
     */
    private static HashMap<String, WeakReference<BannerAdView>> mBannerAdViews = new HashMap<String, WeakReference<BannerAdView>>();

/**
 * The next index for next Ad view
 * @see EbzBanner#addCurrentAdView
 */
private static int mBannerAdViewIdNext = 0;

/**
 * The current Ad view
 */
    private BannerAdView mCurrentBannerAdView = null;

/**
 * The current Ad view Id
 */
    private int mCurrentAdViewId;

    // ----------------------------------------------------
    // Banner
    // ----------------------------------------------------

    /**
     * The loaded and expanded states
     */
    private boolean loaded, expanded;

    /**
     * The interface to use for all events.
     */
    private EbzBannerListener mListener = null;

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

    /**
     * Interface used to notify about the result of data recovery.
     */
    public interface EbzBannerListener {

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
         * This event is triggered when the banner is expanded.
         */
        boolean onExpand();

        /**
         * This event is triggered when the displayed expandable ad is closed.
         */
        boolean onClose();
    }


    /**
     * Creates an instance of EbzBanner.
     *
     * @param context  : the display context of the application.
     * @param adCanvas : the ViewGroup in which the ad must be displayed.
     * @param pidIn    : the EBUZZING supplied, unique API identifier for your application.
     */
    public EbzBanner(Context context, ViewGroup adCanvas, String pidIn) {
        // A null container is rejected before any view is created or registered, so a failed
        // construction leaves no entry in the shared map.
        if (adCanvas == null) {
            Log.e(LOG_TAG, "Ad container view is null");
            throw new ExceptionInInitializerError("Ad container view is null");
        }

        mCurrentContext = context;
        // This object is passed as the view's listener, so the view's callbacks such as onReady,
        // onFail and onExpand land in this class.
        mCurrentBannerAdView = new BannerAdView(context, this);
        mCurrentBannerAdView.setKeepScreenOn(true);
        // The view is registered before it is attached, under an id taken from the class-wide
        // counter.
        addCurrentAdView();
        // The view fills the whole container. The ad server client is built after this because it
        // needs the view's placement ad type.
        adCanvas.addView(mCurrentBannerAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // create the ad server client
        mAdServerClient = new AdServerClient(mCurrentContext, pidIn, mCurrentBannerAdView.getCurrentPlacementAdType());
    }


    /**
     * Creates an instance of EbzBanner.
     *
     * @param context  : the display context of the application.
     * @param adCanvas : the ViewGroup in which the ad must be displayed.
     * @param pidIn    : the EBUZZING supplied, unique API identifier for your application.
     * @param keywords : the keywords to send for this ad request
     */
    public EbzBanner(Context context, ViewGroup adCanvas, String pidIn, String[] keywords) {
        this(context, adCanvas, pidIn);

        // This relies on this(...) having already created mAdServerClient.
        setKeywords(keywords);
    }

    /**
     * Force Creative URL
     *
     * @param url The creative URL
     */
    public static void forceCreativeUrl(String url) {
        // The field is static, so the URL applies to every banner's load() in the process. Null or
        // empty means no override.
        mForceCreativeUrl = url;
    }

    /**
     * Add an AdView to the list
     */
    private void addCurrentAdView() {
        // Ids come from a static counter, so each banner in the process gets a distinct id. The
        // map key is the id's decimal string, for example id 4 is stored under "4".
        mCurrentAdViewId = mBannerAdViewIdNext;
        mBannerAdViews.put(Integer.toString(mCurrentAdViewId), new WeakReference<BannerAdView>(mCurrentBannerAdView));
        ++mBannerAdViewIdNext;
    }

    /**
     * Delete an AdView from the list
     * @see EbzBanner#finalize
     */
    private void deleteCurrentAdView() {
        // Keys are unique, so at most one entry is removed. The key format matches
        // getBannerAdView.
        Iterator<Map.Entry<String, WeakReference<BannerAdView>>> iterator = mBannerAdViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WeakReference<BannerAdView>> entry = iterator.next();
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
     * Indicates whether the banner is currently loaded.
     *
     * @return true if the banner is currently loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Indicates whether the banner is currently within its expanded state.
     *
     * @return true if the banner is currently expanded.
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Get a specific BannerAdView view from the list
     *
     * @param id The AdView id
     * @return BannerAdView The AdView corresponding to the selected Id
     * @see BannerAdView
     */
    public static BannerAdView getBannerAdView(int id) {
        // Returns null for an id that was never registered or has already been removed.
        WeakReference<BannerAdView> view = mBannerAdViews.get(Integer.toString(id));
        return view == null ? null : view.get();
    }

    /**
     * Loads the banner resources asynchronously.
     */
    public void load() {
        // reset the status
        loaded = false;
        expanded = false;

        // A non-empty forced URL skips the ad server. Results then arrive only through the view's
        // onReady or onFail.
        if (mForceCreativeUrl != null && mForceCreativeUrl.length() > 0) {
            mCurrentBannerAdView.loadUrl(mForceCreativeUrl);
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
     * Set the EbzBannerListener for events listening
     * @param listener The listener
     */
    public void setListener(EbzBannerListener listener) {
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

        loaded = true;
        // The view is made viewable before the listener hears of success, so code run from
        // onLoadSuccess finds it viewable.
        mCurrentBannerAdView.setViewable(true);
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
        // check if ready
        if (!loaded || expanded) {
            // Expansion is refused while not loaded or while already expanded. expanded is only
            // set in onExpand, so a second request made before that callback still passes this
            // check.
            if (expanded) {
                Log.i(LOG_TAG, "The interstitial view is already visible.");
            } else {
                Log.e(LOG_TAG, "The interstitial view is not loaded.");
            }

            return false;
        }

        // execute the intent
        mCurrentContext.startActivity(mFullscreenIntent);

        return true;
    }

    /**
     * This method is called when an Ad is expanding
     *
     * @see AdViewListener#onExpand
     */
    @Override
    public boolean onExpand() {
        // notify of success
        expanded = true;
        if (null != mListener) {
            return mListener.onExpand();
        }

        return false;
    }

    /**
     * This method is called when an Ad closes
     *
     * @see AdViewListener#onExpandClose
     */
    @Override
    public boolean onExpandClose() {
        // notify of success
        expanded = false;
        // Closing clears only expanded. loaded stays true, so the banner can expand again without
        // another load().
        if (null != mListener) {
            return mListener.onClose();
        }

        return false;
    }

    /**
     * This method is called when an Ad wants to resize
     * @see AdViewListener#onResize
     */
    @Override
    public boolean onResize() {
        // not implemented

        return false;
    }

    /**
     * This method is called when an Ad wants to close a resized state
     *
     * @see AdViewListener#onResizeClose
     */
    @Override
    public boolean onResizeClose() {
        // not implemented

        return false;
    }

    /**
     * This method is called when an Ad fires custom event
     *
     * @see AdViewListener#onEventFired
     */
    @Override
    public boolean onEventFired() {
        // not implemented

        return false;
    }


    @Override
    public void handleRequest(String ebuzzingPid) {
    }

    @Override
    public boolean onDisplayFullscreen() {
        // not implemented

        return false;
    }

    @Override
    public boolean onCloseFullscreen() {
        // not implemented

        return false;
    }

    @Override
    public boolean onRewardUnlocked() {
        // not implemented

        return false;
    }
}
