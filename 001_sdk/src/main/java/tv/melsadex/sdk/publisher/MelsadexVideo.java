package tv.melsadex.sdk.publisher;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ListView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.logger.RemoteLog;
import tv.melsadex.sdk.adContainer.ExpandableAdapterAdContainer;
import tv.melsadex.sdk.adContainer.FullAdContainer;
import tv.melsadex.sdk.adContainer.InReadAdContainer;
import tv.melsadex.sdk.adContainer.InReadTopAdContainer;
import tv.melsadex.sdk.adContainer.InSwipeAdContainer;
import tv.melsadex.sdk.adContainer.SimpleAdContainer;
import tv.melsadex.sdk.adContent.FullNativeVideoAdContent;
import tv.melsadex.sdk.adContent.NativeVideoAdContent;
import tv.melsadex.sdk.adContent.ui.view.BaseInReadTopAdView;
import tv.melsadex.sdk.adContent.ui.view.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.util.CompatibilityUtils;

/**
 * Melsadex NativeVideo SDK main class.
 */

public class MelsadexVideo extends BaseMelsadexVideo
{

    private static String logTag = MelsadexVideo.class.getSimpleName();

    private MelsadexContainerType containerType;
    /**
     * Guards melsadexVideoViewAdded so it attaches only once. clean() resets it.
     */
    private boolean viewAdded;

    /**
     * The appropriate container will be decided according to given parameters.
     *
     * @param activity         Running {@link Activity}
     * @param viewGroup        Location in {@link android.view.View} hierarchy to display the ad
     * @param pid              The pid provided by Melsadex
     * @param containerType    The type on ad container you want to use
     * @param eventListener    {@link MelsadexVideoEventListener} called to notify you for Video events in case of fill or errors.
     * @param configuration    MelsadexBase {@link MelsadexConfiguration} object
     * @param onPageChangeListener {@link android.support.v4.view.ViewPager.OnPageChangeListener}
     * @param webViewClient    {@link android.webkit.WebViewClient}
     * @param mScrollTargetView {@link ViewGroup} where insertion position is computed on scroll
     * @param insertionParent {@link ViewGroup} to override ads main parent view
     */
    private MelsadexVideo(Activity activity, ViewGroup viewGroup, String pid, MelsadexContainerType containerType,
                       @Nullable MelsadexVideoEventListener eventListener, @NonNull MelsadexConfiguration configuration
            , ViewPager.OnPageChangeListener onPageChangeListener, @Nullable WebViewClient webViewClient, @Nullable ViewGroup mScrollTargetView , @Nullable ViewGroup insertionParent)
    {
        // The base constructor runs before the compatibility check, so pid, listener and
        // configuration are stored even on an incompatible device.
        super(activity, pid, eventListener, configuration);
        // Sound is on by default. Only inReadTop turns it off.
        soundEnabled = true;
        this.containerType = containerType;

        // On an incompatible device the constructor returns here. No container is built and no
        // init event is sent.
        if (!CompatibilityUtils.isCompatible()) return;

        Context applicationContext = activity.getApplicationContext();

        viewAdded = false;

        // a view is required unless the container is custom
        if ((viewGroup == null) && (this.containerType != MelsadexContainerType.custom))
        {
            throw new NullPointerException("Given view/FrameLayout is null");
        }

        switch (this.containerType)
        {
            case inRead:

                ConsoleLog.i(logTag, "New inReadAdContainer");

                // ListView and RecyclerView get an adapter-based container. Only InReadAdContainer
                // receives webViewClient, scroll target and insertion parent.
                if ((viewGroup instanceof ListView) || (viewGroup instanceof RecyclerView))
                {
                    adContainer = new ExpandableAdapterAdContainer(applicationContext, this, viewGroup, this.configuration);
                }
                else
                {
                    adContainer = new InReadAdContainer(applicationContext, this, viewGroup, this.configuration, webViewClient, mScrollTargetView, insertionParent);
                }

                break;

            case inReadTop:
                soundEnabled = false;
                ConsoleLog.i(logTag, "New InReadTopAdContainer");

                // inReadTop accepts only a BaseInReadTopAdView. Any other view throws
                // IllegalArgumentException.
                if (viewGroup instanceof BaseInReadTopAdView)
                {
                    adContainer = new InReadTopAdContainer(applicationContext, this, (BaseInReadTopAdView) viewGroup, this.configuration);
                }
                else
                {
                    throw new IllegalArgumentException("Unable to use inReadTop Sticky with this view class. Try using tv.melsadex.sdk.publisher.LiteAdContentVideoView");
                }

                break;
            case inSwipe:

                ConsoleLog.i(logTag, "New inSwipeAdContainer");

                // The activity must be a FragmentActivity, or the cast throws ClassCastException.
                // onPageChangeListener is used only by this container.
                adContainer = new InSwipeAdContainer(applicationContext, this, ((FragmentActivity) activity).getSupportFragmentManager(), viewGroup, this.configuration, onPageChangeListener);

                break;

            case custom:

                ConsoleLog.i(logTag, "New SimpleAdContainer");
                adContainer = new SimpleAdContainer(applicationContext, this, this.configuration);

                // A custom view is optional. When given, it must be a MelsadexVideoView, or the cast
                // throws ClassCastException.
                if (viewGroup != null)
                {
                    ((SimpleAdContainer) adContainer).attachView((MelsadexVideoView) viewGroup);
                }
                break;

            // Reached only for a type not listed above. A null containerType throws
            // NullPointerException from the switch itself.
            default:
                throw new NullPointerException("Null NativeVideo container type.");
        }

        // Sends one init event per built container. The identity hash tells instances sharing a
        // pid apart.
        if (adContainer != null) {
            RemoteLog.getInstance(activity.getApplicationContext(),
                    "https://cdn.sdk-host.example/media/sdk/1.0.1/sumologic.json")
                    .sendEvent("init",
                            "pid", this.placementId,
                            "type", this.getClass().getSimpleName(),
                            "container", adContainer.getClass().getSimpleName(),
                            "instanceId", System.identityHashCode(this));
        }

    }

    @Override
    protected NativeVideoAdContent createAdContent(Activity activity, MelsadexConfiguration configuration) {
        // This class always supplies a FullNativeVideoAdContent, which onResume and onPause cast
        // to for the browser tab.
        return new FullNativeVideoAdContent(activity, configuration);
    }

    /**
     * Call this to notify that your container has moved on screen
     */
    public void containerDidMove()
    {
        if (!CompatibilityUtils.isCompatible()) return;

        // Custom containers only. Other types print a stack trace and return.
        if (!isCustomContainer("containerDidMove")) return;

        if (adContainer != null && adContainer instanceof SimpleAdContainer)
        {
            ((SimpleAdContainer) adContainer).containerDidMove();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The browser tab is reopened on resume and closed on pause, following the host lifecycle.
        if (nativeVideoAdContent != null && nativeVideoAdContent instanceof FullNativeVideoAdContent)
        {
            ((FullNativeVideoAdContent) nativeVideoAdContent).openChromeTab();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (nativeVideoAdContent != null && nativeVideoAdContent instanceof FullNativeVideoAdContent)
        {
            ((FullNativeVideoAdContent) nativeVideoAdContent).closeChromeTab();
        }
    }

    @Override
    public void clean()
    {
        if (!CompatibilityUtils.isCompatible()) return;

        // The flag is reset before the base cleanup so melsadexVideoViewAdded can attach again for a
        // later ad.
        viewAdded = false;
        super.clean();
    }

    //EXTENDED API ------------------------------------------------

    /**
     * If you didn't give a view in constructor, this method can be used to attach video with the adapted
     * {@link MelsadexVideoView}
     *
     * @param melsadexVideoView
     */
    public void attachView(MelsadexVideoView melsadexVideoView)
    {
        if (!CompatibilityUtils.isCompatible()) return;

        // Custom containers only. Otherwise this is a logged no-op.
        if (!isCustomContainer("attachView")) return;

        ((SimpleAdContainer)adContainer).attachView(melsadexVideoView);
        // init() runs after attaching and sets up the view's display, so melsadexVideoView must not
        // be null.
        melsadexVideoView.init();
    }

    public void detachView()
    {
        if (!CompatibilityUtils.isCompatible()) return;

        if (!isCustomContainer("detachView")) return;
        ((SimpleAdContainer)adContainer).detachView();
    }

    /**
     * Call this method after a {@link MelsadexVideoView} has been added to your containing view
     */
    public void melsadexVideoViewAdded()
    {
        if (!CompatibilityUtils.isCompatible()) return;

        if (!isCustomContainer("melsadexVideoViewAdded")) return;

        // Repeated calls are ignored until clean() resets the flag.
        if (viewAdded)
            return;

        // The flag is set before the loaded check. A call made before the ad loads marks the view
        // as added without attaching, and later calls then return early.
        viewAdded = true;

        // Attaches only once an ad has loaded and its content exists. The position is then
        // refreshed through containerDidMove.
        if (loaded && nativeVideoAdContent != null)
        {
            adContainer.attachAdContentView();

            ((SimpleAdContainer) adContainer).containerDidMove();
        }
    }

    /**
     * Call this when your ads expands.
     */
    public void adViewDidExpand()
    {
        if (!CompatibilityUtils.isCompatible()) return;

        if (!isCustomContainer("adViewDidExpand")) return;

        ((SimpleAdContainer) adContainer).adViewDidExpand();
    }

    /**
     * Call this when your ads collapse.
     */
    public void adViewDidClose()
    {
        if (!CompatibilityUtils.isCompatible()) return;

        if (!isCustomContainer("adViewDidClose")) return;
        ((SimpleAdContainer) adContainer).adViewDidClose();
    }

    /**
     * Call this when your view is recreated after a change of configuration.
     *
     * @param mainParent your main view parent
     */
    public void onViewRecreated(ViewGroup mainParent)
    {
        if (!CompatibilityUtils.isCompatible()) return;

        // Restoring needs persistentView. Without it this only logs.
        if (configuration.persistentView)
        {
            if (adContainer != null)
                adContainer.restoreView(mainParent);
        }
        else
        {
            ConsoleLog.i(logTag, "Unable to restore view : did you forget so set persistent mode ? ");
        }
    }

    /**
     * Get {@link tv.melsadex.sdk.publisher.MelsadexObservableWebView.OnScrollChangedCallback} to retrieve webView interesting events.
     * Null if {@link MelsadexVideo} is not using inRead container type and not initialized
     *
     * @return instance of {@link MelsadexObservableWebView.OnScrollChangedCallback}
     */
    @Nullable
    public MelsadexObservableWebView.OnScrollChangedCallback getWebViewScrollListener()
    {
        if (!CompatibilityUtils.isCompatible()) return null;

        // Needs both a FullAdContainer and the inRead type. Otherwise it logs an error and returns
        // null. It also returns null on an incompatible device.
        if (adContainer instanceof FullAdContainer && this.containerType == MelsadexContainerType.inRead) {
            return ((FullAdContainer) adContainer).getWebViewScrollListener();
        } else
        {
            ConsoleLog.e(logTag, "Unable to get a WebViewScroll listener from this container type");
        }
        return null;
    }

    /**
     * Get {@link MelsadexWebViewClientListener} to retrieve some webViewClient interesting events.
     * Null if {@link MelsadexVideo} is not using inRead container type and not initialized
     *
     * @return instance of {@link MelsadexWebViewClientListener}
     */
    @Nullable
    public MelsadexWebViewClientListener getWebViewClientListener()
    {
        if (!CompatibilityUtils.isCompatible()) return null;

        if (adContainer instanceof FullAdContainer && this.containerType == MelsadexContainerType.inRead) {
            return ((FullAdContainer) adContainer).getWebViewClientListener();
        } else
        {
            ConsoleLog.e(logTag, "Unable to get a WebViewClient listener from this container type");
        }
        return null;
    }

    /**
     * Get {@link tv.melsadex.sdk.adContent.ui.view.webview.MelsadexJavascriptInterface} to make js API calls.
     * Null if {@link MelsadexVideo} is not using inRead container type and not initialized
     *
     * @return instance of {@link MelsadexJavascriptInterface}
     */
    @Nullable
    public MelsadexJavascriptInterface getMelsadexJavascriptInterface()
    {
        if (!CompatibilityUtils.isCompatible()) return null;

        if (adContainer instanceof FullAdContainer && this.containerType == MelsadexContainerType.inRead) {
            return ((FullAdContainer) adContainer).getMelsadexJavascriptInterface();
        } else
        {
            ConsoleLog.e(logTag, "Unable to get a MelsadexJavascriptInterface from this container type");
        }
        return null;
    }

    /**
     * Call this when a hosted webView for InRead Ads load a page.
     */
    public void webviewNotifyLoad()
    {
        if (!CompatibilityUtils.isCompatible()) return;

        // inRead always builds a container in a compatible constructor, so adContainer is set
        // here.
        if (containerType == MelsadexContainerType.inRead)
        {
            adContainer.notifyPublisherLoad();
        }
        else
        {
            ConsoleLog.e(logTag, "Unable to publisherNotifyLoad from this container type");
        }
    }

    /**
     * methodName is the calling method's name, used in the message. Misuse prints a stack trace and
     * returns false instead of throwing, so the caller simply does nothing.
     */
    private boolean isCustomContainer(String methodName)
    {
        switch (containerType)
        {
            case custom:
                return true;
            default:
                new IllegalArgumentException("You can only call " + methodName + " on a custom MelsadexVideo.").printStackTrace();
                return false;
        }
    }

    /**
     * Builder for a {@link MelsadexVideo}
     */
    public static class MelsadexVideoBuilder
    {
        private Activity activity;

        private String pid;

        private ViewGroup viewGroup;

        private MelsadexContainerType containerType;
        private MelsadexVideoEventListener eventListener;
        private MelsadexConfiguration configuration;
        private ViewPager.OnPageChangeListener onPageChangeListener;
        private WebViewClient webViewClient;
        /**
         * These two fields are public, so they can also be set directly, bypassing the fluent
         * setters.
         */
        public @Nullable ViewGroup mScrollTargetView;
        public @Nullable ViewGroup mInsertionParent;

        /**
         * Instantiate a builder for a {@link MelsadexVideo}
         *
         * @param activity Running {@link Activity}
         * @param pid      The pid provided by Melsadex
         */
        public MelsadexVideoBuilder(Activity activity, String pid)
        {
            this.activity = activity;
            this.pid = pid;
            // A default configuration exists from the start, so configuration() is optional.
            configuration = new MelsadexConfiguration();
        }

        /**
         * Set where the {@link MelsadexVideo} view should be displayed
         *
         * @param viewGroup Location in {@link android.view.View} hierarchy to display the ad
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder viewGroup(ViewGroup viewGroup)
        {
            this.viewGroup = viewGroup;
            return this;
        }

        /**
         * Set the type of container for the {@link MelsadexVideo} object
         *
         * @param containerType the type of container for the {@link MelsadexVideo} object
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder containerType(MelsadexContainerType containerType)
        {
            this.containerType = containerType;
            return this;
        }

        /**
         * MelsadexBase {@link MelsadexVideoEventListener} for the SDK
         *
         * @param eventListener MelsadexBase {@link MelsadexVideoEventListener} for the SDK
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder eventListener(MelsadexVideoEventListener eventListener)
        {
            this.eventListener = eventListener;
            return this;
        }

        /**
         * Optional. If not set, a default instance of {@link MelsadexConfiguration} will be used
         *
         * @param configuration MelsadexBase {@link MelsadexConfiguration} object
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder configuration(@NonNull MelsadexConfiguration configuration)
        {
            this.configuration = configuration;
            return this;
        }

        /**
         * @param onPageChangeListener {@link android.support.v4.view.ViewPager.OnPageChangeListener}
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder onPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener)
        {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /**
         * @param webViewClient {@link android.webkit.WebViewClient}
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder webViewClient(WebViewClient webViewClient)
        {
            this.webViewClient = webViewClient;
            return this;
        }

        /**
         * @param mScrollTargetView {@link ViewGroup} where insertion position is computed on scroll
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder scrollTargetView(@Nullable ViewGroup mScrollTargetView) {
            this.mScrollTargetView = mScrollTargetView;
            return this;
        }

        /**
         * Override the ads main parent view
         * @param insertionParent the new parent container
         * @return current builder instance for fluent use
         */
        public MelsadexVideoBuilder insertionParent(@Nullable ViewGroup insertionParent) {
            this.mInsertionParent = insertionParent;
            return this;
        }

        /**
         * Build an instance of {@link MelsadexVideo} according to current builder settings
         *
         * @return a new instance of {@link MelsadexVideo} with current builder parameters
         */
        public MelsadexVideo build()
        {
            // Covers configuration(null) being passed despite the annotation.
            if (configuration == null)
                configuration = new MelsadexConfiguration();

            // containerType has no default. Leaving it unset makes the constructor throw.
            return new MelsadexVideo(activity, viewGroup, pid, containerType, eventListener, configuration, onPageChangeListener, webViewClient, mScrollTargetView, mInsertionParent);
        }
    }

}
