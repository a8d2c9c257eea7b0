package tv.melsadex.sdk.publisher;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.net.MalformedURLException;
import java.net.URL;

import tv.melsadex.sdk.adContainer.AdContainer;
import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;
import tv.melsadex.sdk.adContainer.InBoardAdContainer;
import tv.melsadex.sdk.adContainer.InReadAdContainer;
import tv.melsadex.sdk.adContainer.InSwipeAdContainer;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexWebViewClientListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContentListener;
import tv.melsadex.sdk.adServer.AdServerClient;
import tv.melsadex.sdk.adServer.GetAdResponseHandler;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.util.CompatibilityUtils;

/**
 * Facade over one native video placement. It builds the ad container from the container type,
 * drives loading through the ad server client, and receives the content callbacks. Most of them
 * are forwarded to the publisher listener, and each forward is skipped while no listener is set.
 */
public class MelsadexNativeVideo implements NativeVideoAdContentListener {

    /**
     * Tag for every log line from this class.
     */
    private static String LOG_TAG = MelsadexNativeVideo.class.getSimpleName();

    private Context mContext;
    private MelsadexNativeVideoEventListener mMelsadexNativeVideoEventListener;

    private AdContainer mAdContainer;
    private AdServerClient mAdServerClient;
    private NativeVideoAdContent mNativeVideoAdContent;
    private MelsadexConfiguration mMelsadexConfiguration;
    /**
     * Set only by forceCreativeUrl(). When non-null and non-empty, load() uses it ahead of the
     * server response.
     */
    private URL mForceCreativeUrl;
    /**
     * True from the start of load() until a failure, collapse or clean(). It means a load is
     * pending or shown, not only that an ad is ready.
     */
    private boolean mIsLoaded;
    private NativeVideoContainerType mContainerType;

    /**
     * Selects the container class in the private constructor. inSwipe requires the Activity to be
     * a FragmentActivity.
     */
    public enum NativeVideoContainerType {
        inRead,
        inBoard,
        inSwipe
    }

    /**
     * Constructor for Melsadex Native Video
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherFrameLayout       FrameLayout in which the inRead will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     * @param eventListener             The object that will receive the callbacks
     */
	public MelsadexNativeVideo(Activity pub, FrameLayout publisherFrameLayout, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener) {
        // Uses a default configuration.
        this(pub, publisherFrameLayout, pubKey, containerType, eventListener, new MelsadexConfiguration());
    }

    /**
     * Constructor for Melsadex Native Video
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherFrameLayout       FrameLayout in which the inRead will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     * @param eventListener             The object that will receive the callbacks
     *
     * @param configuration            Melsadex Configuration used to configure inRead Ad behavior
     */
    public MelsadexNativeVideo(Activity pub, FrameLayout publisherFrameLayout, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener, MelsadexConfiguration configuration) {
        this(pub,publisherFrameLayout,pubKey,containerType,eventListener,configuration,null,null);
    }

    /**
     * Constructor for Melsadex Native Video
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherScrollView        ScrollView in which the inRead will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     * @param eventListener             The object that will receive the callbacks
     */
	public MelsadexNativeVideo(Activity pub, ScrollView publisherScrollView, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener) {
        this(pub, publisherScrollView, pubKey, containerType, eventListener,new MelsadexConfiguration());
    }

    /**
     * Constructor for Melsadex Native Video
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherScrollView        ScrollView in which the inRead will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     *
     * @param eventListener             The object that will receive the callbacks
     *
     * @param configuration            Melsadex Configuration used to configure inRead Ad behavior
     */
    public MelsadexNativeVideo(Activity pub, ScrollView publisherScrollView, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener, MelsadexConfiguration configuration) {
        this(pub,publisherScrollView,pubKey,containerType,eventListener,configuration,null,null);
    }

    /**
     * Constructor for Melsadex Native Video
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherObservableWebView MelsadexObservableWebView in which the inRead will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     * @param eventListener             The object that will receive the callbacks
     */
    public MelsadexNativeVideo(Activity pub, MelsadexObservableWebView publisherObservableWebView, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener){
        // Passes no WebViewClient override and uses a default configuration.
        this(pub, publisherObservableWebView, pubKey, containerType, eventListener,new MelsadexConfiguration(),null);
    }

    /**
     * Constructor for Melsadex Native Video
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherWebView           Webview in which the NativeVideo will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     * @param eventListener             The object that will receive the callbacks
     *
     * @param configuration             Melsadex Configuration used to configure NativeVideo Ad behavior
     * @param webViewClient             Override WebViewClient
     */
    public MelsadexNativeVideo(Activity pub, WebView publisherWebView, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener, MelsadexConfiguration configuration,@Nullable WebViewClient webViewClient){
        this(pub, publisherWebView, pubKey, containerType, eventListener,configuration,null,webViewClient);
    }

    /**
     * Constructor for Melsadex InSwipe Ad
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherLockableViewPager           LockableViewPager in which the inRead will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     * @param eventListener             The object that will receive the callbacks
     *
     * @param onPageChangeListener      OnPageChangeListener used by the Swipe container
     *
     * @param configuration             Melsadex Configuration used to configure NativeVideo Ad behavior
     */
    public MelsadexNativeVideo(Activity pub, MelsadexLockableViewPager publisherLockableViewPager, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener, ViewPager.OnPageChangeListener onPageChangeListener, MelsadexConfiguration configuration){
        // Here the page change listener comes before the configuration, the reverse of the private
        // constructor's order.
        this(pub, publisherLockableViewPager, pubKey, containerType, eventListener, configuration, onPageChangeListener, null);
    }

    /**
     * Constructor for Melsadex Native Video
     *
     * @param pub                        The Activity wherein the inRead will be inserted
     * @param publisherListView          ListView in which the NativeVideo will be inserted
     * @param pubKey                     Placement Id provided by Melsadex
     * @param containerType              Container type used for the Native Video Ad
     * @param eventListener             The object that will receive the callbacks
     *
     * @param configuration             Melsadex Configuration used to configure NativeVideo Ad behavior
     */
    public MelsadexNativeVideo(Activity pub, ListView publisherListView, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener, MelsadexConfiguration configuration){
        // The ListView selects the adapter-based container for inRead and inBoard.
        this(pub, publisherListView, pubKey, containerType, eventListener, configuration, null, null);
    }

    /**
     * Every public constructor ends here. A null configuration becomes the defaults. The Activity
     * is used only to get the application context and, for inSwipe, its fragment manager.
     */
    private MelsadexNativeVideo(Activity pub, ViewGroup publisherViewGroup, String pubKey, NativeVideoContainerType containerType, MelsadexNativeVideoEventListener eventListener, MelsadexConfiguration configuration, ViewPager.OnPageChangeListener onPageChangeListener,@Nullable WebViewClient webViewClient) {
        // On an unsupported platform this returns before any field is set. load() and clean()
        // check the same condition and return early.
        if (!CompatibilityUtils.isCompatible()) {
            MelsadexLog.e(LOG_TAG, "This android version is not supported by Melsadex Android SDK (<16)");
            return;
        }

        mContext = pub.getApplicationContext();

        mIsLoaded = false;

        setMelsadexNativeVideoEventListener(eventListener);

        mAdServerClient = new AdServerClient(mContext, pubKey, AdContent.PlacementAdType.PlacementAdTypeNativeVideo);

        if(configuration != null){
            mMelsadexConfiguration = configuration;
        }else{
            mMelsadexConfiguration = new MelsadexConfiguration();
        }

        // The listener, configuration and ad server client are already set when this throws.
        if (null == publisherViewGroup) {
			throw new NullPointerException("Given view/FrameLayout is null");
		}

        mContainerType = containerType;
		switch (mContainerType) {
			case inRead:
                MelsadexLog.i(LOG_TAG, "New inReadAdContainer");

                // A ListView always gets the adapter-based container, which takes no
                // WebViewClient, so any given client is ignored here.
                if(publisherViewGroup instanceof ListView){
                    mAdContainer = new ExpandableAdapterAdContainer(mContext,publisherViewGroup,mMelsadexConfiguration);
                }else{
                    mAdContainer = new InReadAdContainer(mContext, publisherViewGroup,mMelsadexConfiguration,webViewClient);
                }
                break;
            case inBoard:
                MelsadexLog.i(LOG_TAG, "New inBoardAdContainer");

                if(publisherViewGroup instanceof ListView){
                    // This writes to the caller's configuration object when one was passed,
                    // because mMelsadexConfiguration holds that same reference. An inBoard ad in a
                    // ListView always sits at position 0.
                    mMelsadexConfiguration.adPosition = 0;
                    mAdContainer = new ExpandableAdapterAdContainer(mContext,publisherViewGroup,mMelsadexConfiguration);
                }else {
                    mAdContainer = new InBoardAdContainer(mContext, publisherViewGroup,mMelsadexConfiguration,webViewClient);
                }
                break;
            case inSwipe:
                MelsadexLog.i(LOG_TAG, "New inSwipeAdContainer");

                // Only this branch uses pub beyond its context. It must be a FragmentActivity, or
                // the cast throws ClassCastException. Only this branch uses onPageChangeListener,
                // and it does not use webViewClient.
                mAdContainer = new InSwipeAdContainer(mContext, ((FragmentActivity) pub).getSupportFragmentManager(), publisherViewGroup, mMelsadexConfiguration,onPageChangeListener);
                break;
			default:
				Exception e = new NullPointerException("Null NativeVideo container type.");
				e.printStackTrace();
				return;
		}

		MelsadexLog.d(LOG_TAG, "registry " + Integer.toString(mAdContainer.getSize()));
	}

	@Override
	protected void finalize() throws Throwable {
		if (mAdContainer != null) {
			mAdContainer.cleanAdContainer();
		}
		super.finalize();
	}

	public MelsadexNativeVideoEventListener getMelsadexNativeVideoEventListener() {
        return mMelsadexNativeVideoEventListener;
    }

    /**
     * Null is accepted. Each forwarded event checks for it.
     */
    public void setMelsadexNativeVideoEventListener(
            MelsadexNativeVideoEventListener melsadexNativeVideoEventListener)
    {
        this.mMelsadexNativeVideoEventListener = melsadexNativeVideoEventListener;
    }

    /**
     * Loads Native Video ad content.
     *
     */
	public void load() {

        // mIsLoaded blocks a second load while one is pending or shown. Load failure, creative
        // failure, playback failure, collapse and clean() reset it, and after that load() can run
        // again.
        if(mIsLoaded == true || !CompatibilityUtils.isCompatible()){
            return;
        }
        // This is set before the request is sent, so calls made while the request is in flight are
        // ignored.
        mIsLoaded = true;

        // Each load creates a fresh content object. Later callbacks from it arrive on this
        // instance.
        mNativeVideoAdContent = new NativeVideoAdContent(mContext, mMelsadexConfiguration);
        mNativeVideoAdContent.setNativeVideoAdContentListener(this);

        // A forced creative is loaded first, but the ad server request below still runs. Its
        // response is then loaded into the same content object.
        if (null != mForceCreativeUrl && !mForceCreativeUrl.toString().isEmpty()) {
            MelsadexLog.v(LOG_TAG, "Load force URL : " + mForceCreativeUrl);
            AdContentData adContentData = new AdContentData();
            adContentData.forceInit(mForceCreativeUrl);
            mNativeVideoAdContent.loadCreativeData(adContentData);
        }

        mAdServerClient.getAd(new GetAdResponseHandler() {
            @Override
            public void onSuccess(AdContentData responseData) {
                mNativeVideoAdContent.loadCreativeData(responseData);
            }

            @Override
            public void onFailure(MelsadexError error) {
                // Clearing the flag lets the publisher retry load() after being told of the
                // failure.
                mIsLoaded = false;
                if(null != mMelsadexNativeVideoEventListener){
                    mMelsadexNativeVideoEventListener.nativeVideoDidFailLoading(error);
                }
            }
        });
    }

    /**
     * Pause video
     *
     * You can use this method to pause the video if you handle your own video pause/resume cycle(eg. your video is postroll)
     *
     */
    public void requestPause(){
        // Playback control is switched to EXTERNAL before pausing. It stays EXTERNAL until
        // requestResume() sets it back to AUTOMATIC.
        if(!CompatibilityUtils.isCompatible() || null == mAdContainer.getAdContent()){
            return;
        }
        mAdContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.EXTERNAL);
        mAdContainer.getAdContent().requestPause();
    }

    /**
     * Resume video
     *
     * You can use this method to resume the video if you handle your own video pause/resume cycle(eg. your video is postroll)
     *
     */
    public void requestResume() {
        if (!CompatibilityUtils.isCompatible() || null == mAdContainer.getAdContent()) {
            return;
        }

        // AUTOMATIC is restored even while the container is hidden. The immediate resume happens
        // only when the container is visible.
        mAdContainer.getAdContent().setPlaybackControl(AdContent.PlaybackControl.AUTOMATIC);
        if (mAdContainer.isVisible()) {
            mAdContainer.getAdContent().requestResume();
        }
    }

    /**
     * Clean the context: pauses a playing video and cleans the ad container
     *
     */
    public void clean(){
        if(!CompatibilityUtils.isCompatible()) {
            return;
        }

        // The pause goes through requestPause(), so playback control is left EXTERNAL after
        // clean().
        if(null != mNativeVideoAdContent && mNativeVideoAdContent.isPlaying()) {
            requestPause();
        }
        // Cleared before the container is cleaned, so a later load() is not blocked.
        mIsLoaded = false;
        mAdContainer.cleanAdContainer();
    }

    /**
     *
     * @return true if the Native Video container has been loaded
     */
    public boolean isLoaded(){
        // True while a load is pending as well as once the ad has loaded.
        return mIsLoaded;
    }

    /**
     * Restores the ad into a recreated view, only when the configuration is in persistent mode
     *
     * @param publisherViewGroup        ViewGroup in which the Ad will be displayed
     *
     */
    public void onViewRecreated(ViewGroup publisherViewGroup) {

        // Restoring works only when persistentView was enabled in the configuration. Otherwise the
        // call only logs.
        if(mMelsadexConfiguration != null && mMelsadexConfiguration.persistentView) {
            if(mAdContainer!= null) {
                mAdContainer.externalViewRestore(publisherViewGroup);
            }
        }else{
            MelsadexLog.i(LOG_TAG,"Unable to restore view : did you forget so set persistent mode ? ");
        }
    }

    /**
     * Use this method when you are using the NativeVideo with MelsadexObservableWebView container type
     *  to get a OnScrollChangedCallback that you will have to set in your MelsadexObservableWebView
     *
     * @return OnScrollChangedCallback belonging to this Ad
     */
    public @Nullable MelsadexObservableWebView.OnScrollChangedCallback getWebViewScrollListener() {
        // The stored container type decides this, not the view that was passed. An inRead or
        // inBoard ad in a ListView still delegates to its container, while inSwipe always gets
        // null.
        if (mContainerType == NativeVideoContainerType.inBoard || mContainerType == NativeVideoContainerType.inRead) {
            return mAdContainer.getWebViewScrollListener();
        }
        MelsadexLog.e(LOG_TAG, "Unable to get a WebViewScroll listener from this container type");
        return null;
    }

    /**
     * Use this method when you are using the inRead with MelsadexObservableWebView container type
     *  to get a {@link MelsadexWebViewClientListener}
     *
     * @return MelsadexWebViewClientListener belonging to this Ad
     */
    public @Nullable MelsadexWebViewClientListener getWebViewClientListener() {

        if (mContainerType == NativeVideoContainerType.inBoard || mContainerType == NativeVideoContainerType.inRead) {
            return mAdContainer.getWebViewClientListener();
        }
        MelsadexLog.e(LOG_TAG, "Unable to get a WebViewClient listener from this container type");
        return null;
    }

    /**
     * Use this method when you are using the inRead with MelsadexObservableWebView container type
     *  to get a {@link MelsadexJavascriptInterface}
     *
     * @return MelsadexJavascriptInterface belonging to this Ad
     */
    public @Nullable MelsadexJavascriptInterface getMelsadexJavascriptInterface() {

        if (mContainerType == NativeVideoContainerType.inBoard || mContainerType == NativeVideoContainerType.inRead) {
            return mAdContainer.getMelsadexJavascriptInterface();
        }
        MelsadexLog.e(LOG_TAG, "Unable to get a MelsadexJavascriptInterface from this container type");
        return null;
    }

    /**
     *
     * @param stringCreativeUrl Url of the creative to load instead of the ad server response
     */
    private void forceCreativeUrl(String stringCreativeUrl) {

        // If the string is malformed, the stack trace is printed and mForceCreativeUrl keeps its
        // previous value.
        try {
            mForceCreativeUrl = new URL(stringCreativeUrl);
        } catch (MalformedURLException urlException) {
            urlException.printStackTrace();
        }
    }

    @Override
    public void melsadexNativeVideoDidFailLoadingCreative() {
        MelsadexLog.i(LOG_TAG,"melsadexNativeVideoDidFailLoadingCreative");
        // A creative load failure is reported as AdFailsToLoad. Clearing the flag allows load() to
        // be called again.
        mIsLoaded = false;

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidFailLoading(MelsadexError.AdFailsToLoad);
        }
    }

    @Override
    public void melsadexNativeVideoDidFailPlayingVideo() {
        MelsadexLog.i(LOG_TAG,"melsadexNativeVideoDidFailPlayingVideo");

        // A playback failure closes the container and is reported through the same listener method
        // as a load failure, with InternalError.
        mAdContainer.closeAdContainer();
        mIsLoaded = false;

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidFailLoading(MelsadexError.InternalError);
        }
    }

    @Override
    public void melsadexNativeVideoWillLoad() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoWillLoad");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoWillLoad();
        }
    }

    @Override
    public void melsadexNativeVideoDidLoad() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidLoad");
        // The content is attached to the container only once it has loaded. requestPause() and
        // requestResume() act through the content the container holds.
        mAdContainer.setAdContent(mNativeVideoAdContent);

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidLoad();
        }
    }

    @Override
    public void melsadexNativeVideoIsReady() {
        // Readiness goes only to the container. The publisher listener gets no event for it.
        mAdContainer.onPlayerReady();
    }

    @Override
    public void melsadexNativeRequestShowContainer() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeRequestShowContainer");

        if (null != mAdContainer) {
            mAdContainer.showAdContainer();
        }
    }

    @Override
    public void melsadexNativeRequestHideContainer() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeRequestHideContainer");

        if(null != mAdContainer){
            mAdContainer.closeAdContainer();
        }
    }

    @Override
    public void melsadexNativeVideoWillStart() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoWillStart");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoWillStart();
        }
    }

    @Override
    public void melsadexNativeVideoDidStart() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidStart");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidStart();
        }
    }

    @Override
    public void melsadexNativeVideoWillStop() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoWillStop");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoWillStop();
        }
    }

    @Override
    public void melsadexNativeVideoDidStop() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidStop");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidStop();
        }
    }

    @Override
    public void melsadexNativeVideoDidPause() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidPause");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidPause();
        }
    }

    @Override
    public void melsadexNativeVideoDidResume() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidResume");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidResume();
        }
    }

    @Override
    public void melsadexNativeVideoDidMute() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidMute");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidMute();
        }
    }

    @Override
    public void melsadexNativeVideoDidUnmute() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidUnmute");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidUnmute();
        }
    }

    @Override
    public void melsadexNativeVideoDidOpenBrowser() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidOpenBrowser");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidOpenInternalBrowser();
        }
    }

    @Override
    public void melsadexNativeVideoDidCloseBrowser() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidCloseBrowser");

        // After the browser closes, the container's frame layout is set again.
        mAdContainer.setFrameLayout();

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidClickBrowserClose();
        }
    }

    @Override
    public void melsadexNativeVideoWillEnterFullscreen() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoWillEnterFullscreen");

        // The container switches to fullscreen before the listener hears of it.
        mAdContainer.goFullScreen();

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoWillTakerOverFullScreen();
        }
    }

    @Override
    public void melsadexNativeVideoDidEnterFullscreen() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidEnterFullscreen");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidTakeOverFullScreen();
        }
    }

    @Override
    public void melsadexNativeVideoWillDismissFullscreen() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoWillDismissFullscreen");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoWillDismissFullscreen();
        }
    }

    @Override
    public void melsadexNativeVideoDidDismissFullscreen(boolean isCloseRequested) {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidDismissFullscreen");

        // The frame layout is set again only when the dismissal was not a close request.
        if(!isCloseRequested) {
            mAdContainer.setFrameLayout();
        }

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidDismissFullscreen();
        }
    }

    @Override
    public void melsadexNativeVideoWillExpand() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoWillExpand");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoWillExpand();
        }
    }

    @Override
    public void melsadexNativeVideoDidExpand() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidExpand");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidExpand();
        }
    }

    @Override
    public void melsadexNativeVideoWillCollapse() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoWillCollapse");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoWillCollapse();
        }
    }

    @Override
    public void melsadexNativeVideoDidCollapse() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidCollapse");
        // A collapse ends this ad. The container is reset and the flag cleared, so the next load()
        // can run.
        mAdContainer.resetAdContainer();
        mIsLoaded = false;

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoDidCollapse();
        }
    }

    @Override
    public void melsadexNativeVideoDidSkip() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidSkip");

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoSkipButtonTapped();
        }
    }

    @Override
    public void melsadexNativeVideoDidSkipEnable() {
        MelsadexLog.i(LOG_TAG, "melsadexNativeVideoDidSkipEnable");

        // The container is made skippable before the listener is told that the button is showing.
        mAdContainer.setSkippable(true);

        if(null != mMelsadexNativeVideoEventListener){
            mMelsadexNativeVideoEventListener.nativeVideoSkipButtonDidShow();
        }
    }
}
