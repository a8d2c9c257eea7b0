/*
 * Binds an ad video view to the scrolling host of a publisher view, either a ScrollView or a
 * WebView, and drives its expand and collapse animations, layout and visibility-based playback.
 * The constructor runs setupAdContentView, which records the host type through selectContainerType
 * and builds the matching view subclass. View callbacks start or stop listening and report slot
 * availability, while scroll, layout and screen events route to checkSlotReached, which fires
 * onSlotReached once and lets visibility set the play state. The expanded and transitioning flags
 * are shared by animations, layout and visibility; transitioning suppresses layout updates and
 * visibility while an animation runs.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.Constants;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.ui.view.AnimatedAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.ScrollViewAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.VideoView;
import tv.melsadex.sdk.adContent.ui.view.WebViewAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.publisher.MelsadexWebViewClientListener;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.VisibilityChecker;
import tv.melsadex.utils.MelsadexError;

/**
 * Expandable Ad Container
 */
public abstract class ExpandableAdContainer extends FullAdContainer implements VideoView.VideoViewCallback {

    private static String TAG = "ExpandableAdContainer";

    /*
    Views
     */
    public @Nullable
    ViewGroup parentViewGroup;
    /**
     * Holds the constructor's filter argument, while parentViewGroup holds secondaryContainerView;
     * restoreView hands both back to setupAdContentView in that order.
     */
    public @Nullable
    ViewGroup secondaryViewGroup;

    /**
     * Set by selectContainerType when the host is a ScrollView; the scroll view is passed to
     * attachToScrollContainer and receives the touch listener.
     */
    protected ScrollView scrollView;
    /**
     * Set by selectContainerType when the host is a WebView; addViewListener attaches the touch
     * listener to it.
     */
    private WebView webView;
    protected @Nullable
    WebViewClient webViewClient;

    /**
     * Built by setupAdContentView. Its concrete class follows containerType, which is why the
     * WebView-only calls cast it to WebViewAdContentVideoView.
     */
    protected AnimatedAdContentVideoView adContentView;
    /**
     * Bundle received in onRestoreState and replayed into the rebuilt view by restoreView.
     */
    protected Bundle savedState;
    /**
     * Created once in the constructor so that the same instance can be added in addViewListener
     * and removed in removeViewListener.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    protected ApplicationVisibility visibilityMonitor;

    /**
     * True after onViewChanged and false after onRestoreState; while true, setAdContent starts
     * listening immediately instead of waiting for the next onViewChanged.
     */
    private boolean viewAttached;

    /**
     * Becomes true only when an expand animation ends and false when a collapse animation ends or
     * on reset and clean.
     */
    protected boolean expanded;
    /**
     * True while an expand or collapse animation runs; during that time checkVisibility returns
     * false and updateLayoutState does nothing.
     */
    protected boolean transitioning;

    protected boolean viewReady;

    protected AdContainerType containerType;
    /**
     * Guard that makes addViewListener and removeViewListener safe to call repeatedly.
     */
    private boolean viewListening;

    public ExpandableAdContainer(@NonNull Context context, @NonNull AdContainerCallbacks callbacks, ViewGroup view, @NonNull MelsadexConfiguration configuration,
                                 @Nullable WebViewClient client,
                                 @Nullable ViewGroup secondaryContainerView, @Nullable ViewGroup filter) {
        super(context, callbacks, configuration);

        // The default display is kept for the VisibilityChecker calls made in checkVisibility.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        this.parentViewGroup = secondaryContainerView;
        this.secondaryViewGroup = filter;

        expanded = false;
        transitioning = false;
        webViewClient = client;
        // adContentView is created here, so setCollapsed must follow this call.
        setupAdContentView(view, configuration, parentViewGroup, secondaryViewGroup);
        adContentView.setCollapsed();

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                onLayoutChanged();
            }
        };
    }

    /**
     * From the initial container view this function is in charge to bind gestures and elements of AdContainer
     * on to this view
     */
    protected void setupAdContentView(ViewGroup view, @NonNull MelsadexConfiguration configuration, @Nullable ViewGroup secondaryContainerView,
                                      @Nullable ViewGroup filter) {
        // A ScrollView passed directly is used as is; any other FrameLayout makes the code walk up
        // the parents to the first ScrollView or WebView. A non-FrameLayout view must itself be a
        // ScrollView or WebView, or the method logs a stack trace and returns without building a
        // view. For example, a FrameLayout inside a ScrollView ends the walk at that ScrollView.
        boolean viewGroupFound = false;
        if (view instanceof FrameLayout) {
            if (view instanceof ScrollView) {
                if (selectContainerType(view)) {
                    viewGroupFound = true;
                }
            }
        } else {
            if (selectContainerType(view)) {
                viewGroupFound = true;
            } else {
                (new RuntimeException("The view given to Melsadex SDK is not compatible with the container type. Unable to find a ScrollView")).printStackTrace();
                return;
            }
        }

        // The search starts at the direct parent and ends at the root. The view must already have
        // a parent.
        if (!viewGroupFound) {
            // walk up the hierarchy until a ScrollView or a WebView is found
            ViewParent parent = view;
            // Stops at the first ancestor that selectContainerType accepts, so the nearest
            // ScrollView or WebView wins.
            while (parent.getParent() != null) {
                parent = parent.getParent();
                if (selectContainerType(parent)) {
                    break;
                }
            }
        }

        switch (containerType) {
            case AdContainerWebView:
                try {
                    // The cast is applied to the given view rather than the webView field, so
                    // binding only succeeds when that view is the WebView itself; otherwise the
                    // ClassCastException is logged.
                    adContentView = new WebViewAdContentVideoView(context);
                    ((WebViewAdContentVideoView) adContentView).bindWebView((WebView) view, configuration, webViewClient, secondaryContainerView, filter);
                    adContentView.setMaxHeight(configuration.maxHeight);
                    adContentView.setViewHierarchy();
                } catch (ClassCastException e) {
                    ConsoleLog.e(TAG, "Unable to get WebView from the viewGroup given", e);
                }
                break;

            case AdContainerScrollView:
                try {
                    adContentView = new ScrollViewAdContentVideoView(context);
                    ((ScrollViewAdContentVideoView) adContentView).attachToScrollContainer(view, scrollView);
                    adContentView.setMaxHeight(configuration.maxHeight);
                    adContentView.setViewHierarchy();
                    // A ScrollView slot is available as soon as it is set up, whereas a WebView
                    // slot becomes available only in onClose.
                    slotAvailable = true;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;

            default:
                (new ClassCastException("The view given to Melsadex SDK is not compatible with the container type")).printStackTrace();
                break;
        }
    }

    /**
     * Besides answering, this records containerType and the matching host field as a side effect;
     * ScrollView is tested before WebView.
     */
    protected boolean selectContainerType(ViewParent parent) {
        if (parent instanceof ScrollView) {
            containerType = AdContainerType.AdContainerScrollView;
            scrollView = (ScrollView) parent;
            return true;
        } else if (parent instanceof WebView) {
            containerType = AdContainerType.AdContainerWebView;
            webView = (WebView) parent;
            return true;
        }
        return false;
    }

    /**
     * Add view listener on the view in order to get the different event
     * (onClick, onScroll, onLayout, onDisplay and dimension)
     */
    @Override
    public void addViewListener() {
        if (viewListening) {
            return;
        }

        // Reports 0 when listening starts and 1 afterwards only if the slot is already available;
        // onError reports -1 and onClose may report 1 later.
        callbacks.onSlotAvailability(0);
        ConsoleLog.d(TAG, "setViewListener #" + adContentId);

        switch (containerType) {
            case AdContainerWebView:
                adContentView.setTouchListener(webView, this);
                // WebView hosts also get a layout listener, registered with false, and a
                // placeholder refresh, while ScrollView hosts only get the touch listener.
                adContentView.setLayoutListener(this, false);
                ((WebViewAdContentVideoView) adContentView).refreshPlaceholder();
                break;

            case AdContainerScrollView:
                adContentView.setTouchListener(scrollView, this);
                break;

            default:
                ConsoleLog.e(TAG, "Unable to listen for view event! Error : not managed AdContainerType");
                break;
        }

        // A new monitor is created each time listening starts. When the user becomes present it
        // re-runs the slot check; when the screen turns off it skips playback that is running.
        visibilityMonitor = new ApplicationVisibility(context, new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onUserPresent() {
                checkSlotReached();
            }

            @Override
            public void onScreenOff() {
                if (getAdContent() != null && getAdContent().isPlaying()) {
                    getAdContent().skipPlayback();
                }
            }
        });

        final ViewTreeObserver viewTreeObserver = adContentView.getViewTreeObserver();
        // A ViewTreeObserver that is no longer alive throws on use, so the listener is only added
        // to a live observer.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        }
        viewListening = true;
        if (slotAvailable) {
            callbacks.onSlotAvailability(1);
        }
    }

    protected void removeViewListener() {
        if (!viewListening) {
            return;
        }

        ConsoleLog.d(TAG, "removeViewListener");
        switch (containerType) {
            case AdContainerWebView:
                adContentView.removeTouchListener();
                break;

            case AdContainerScrollView:
                adContentView.removeTouchListener();
                break;

            default:
                break;
        }

        if (visibilityMonitor != null) {
            visibilityMonitor.stop();
        }

        /*
         * Remove listener
         */
        final ViewTreeObserver observer = adContentView.getViewTreeObserver();
        // removeOnGlobalLayoutListener exists from API 16; older versions only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        } else {
            observer.removeGlobalOnLayoutListener(layoutListener);
        }
        viewListening = false;
    }

    /**
     * Set new ad to this container
     */
    @Override
    public void setAdContent(@NonNull AdContent adContent) {
        ConsoleLog.d(TAG, "setAdContent");
        super.setAdContent(adContent);
        if (getAdContent() != null) {
            if (containerType == AdContainerType.AdContainerWebView) {
                // Content attached before the WebView view is ready starts with setMuted(false).
                // onClose later calls setMuted(true).
                if (!adContentView.isReady()) {
                    getAdContent().setMuted(false);
                }
            }
            // Configures the view from the new content's data and derives its aspect ratio from
            // the media file.
            adContentView.configure(getAdContent().getAdContentData());
            adContentView.setRatio(getAdContent().getAdContentData().getMediaFile());
        }

        // If the view is already attached, listening starts now; otherwise onViewChanged starts it
        // later.
        if (viewAttached) {
            addViewListener();
        }
    }

    /**
     * Attach the adContentView as the adContent container
     */
    @Override
    public void attachAdContentView() {
        ConsoleLog.d(TAG, "setAdContentView");

        // A detached view is only logged, and the steps below still run.
        if (!adContentView.isAttached()) {
            ConsoleLog.w(TAG, "View is not attached");
        }

        // Content in fullscreen is not attached to this inline view.
        if (getAdContent() != null && !getAdContent().isFullscreen()) {
            getAdContent().attachToContainer(adContentView);
        }

        // The layout is settled first so that checkSlotReached measures the final size before it
        // may fire onSlotReached and start playback.
        updateLayoutState();
        checkSlotReached();

        if (expanded) {
            adContentView.setControlVisibility(View.VISIBLE);
        }
    }

    @Override
    public void restoreView(ViewGroup view) {
        // Runs only for persistent views that are detached. It rebuilds adContentView from the
        // given view and then replays the saved bundle, expanded state, configuration and controls
        // onto the new instance.
        if (!adContentView.isAttached() && configuration.persistentView) {
            ConsoleLog.d(TAG, "externalViewRestore");
            setupAdContentView(view, configuration, parentViewGroup, secondaryViewGroup);
            if (getAdContent() == null) {
                adContentView.setCollapsed();
                return;
            }
            // Registers the layout listener with true, whereas addViewListener uses false for
            // WebView hosts.
            adContentView.setLayoutListener(this, true);
            adContentView.onRestoreInstanceState(savedState);
            getAdContent().attachToContainer(adContentView);
            if (expanded) {
                adContentView.setVisibility(View.VISIBLE);
                adContentView.setExpanded();
            } else {
                adContentView.setCollapsed();
            }
            adContentView.configure(getAdContent().getAdContentData());
            adContentView.setControlVisibility(View.VISIBLE);
            if (adContentView instanceof WebViewAdContentVideoView) {
                ((WebViewAdContentVideoView) adContentView).refreshPlaceholder();
            }
        }
    }

    @Override
    public void reset() {
        // Stops listening, resets the views, then pauses and unregisters the content. Only WebView
        // hosts lose slotAvailable, so the next onClose reports availability again, while a
        // ScrollView slot stays available.
        if (adContentId != null) {
            ConsoleLog.d(TAG, "#" + Integer.toString(adContentId) + " resetAdContainer");
        }
        removeViewListener();
        adContentView.resetViews(false);
        adContentView.setCollapsed();
        if (getAdContent() != null) {
            getAdContent().onPause();
            removeAdContent();
        }
        if (containerType == AdContainerType.AdContainerWebView) {
            slotAvailable = false;
        }
        slotReached = false;
        expanded = false;
        transitioning = false;
        // Stopped here as well because removeViewListener returns early when it was not listening.
        if (null != visibilityMonitor) {
            visibilityMonitor.stop();
        }
    }

    @Override
    public void cleanContainer() {
        // Unlike reset, this cleans the view, clears slotAvailable for both host types and ends
        // the content with onSkipped instead of onPause.
        super.cleanContainer();
        if (adContentId != null) {
            ConsoleLog.d(TAG, "#" + Integer.toString(adContentId) + " cleanAdContainer");
        } else {
            ConsoleLog.d(TAG, "# null adContentId");
        }

        removeViewListener();
        adContentView.cleanView();
        slotReached = false;
        slotAvailable = false;
        expanded = false;
        transitioning = false;
        if (visibilityMonitor != null) {
            visibilityMonitor.stop();
        }
        if (getAdContent() != null) {
            getAdContent().onSkipped();
            removeAdContent();
        }
    }

    /**
     * Global layout callback. A collapsed view with a valid size is left alone; otherwise the view
     * is told about the change and its state is reapplied, with forced collapse taking priority
     * and running animations left untouched.
     */
    public void onLayoutChanged() {
        // adContentView is missing when setupAdContentView found no compatible host.
        if (adContentView == null) {
            return;
        }

        if (adContentView.forcedCollapse || expanded || !adContentView.isSizeValid()) {
            adContentView.onLayoutChange();
        }

        if (expanded || !adContentView.isSizeValid()) {
            if (adContentView.forcedCollapse) {
                adContentView.setCollapsed();
            } else {
                if (transitioning) {
                    return;
                }

                if (getAdContent() != null) {
                    if (expanded) {
                        adContentView.setExpanded();
                    } else {
                        adContentView.setCollapsed();
                    }
                }
            }
        }
    }

    @Override
    public void openFullscreen() {
        // Passes the registry id as an extra rather than the content itself.
        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context that is
        // not an Activity.
        Intent intent = new Intent(context, FullscreenActivity.class);
        intent.putExtra(FullscreenActivity.fullscreenTypeExtra, 3);
        intent.putExtra("adcontent_id", adContentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public MelsadexObservableWebView.OnScrollChangedCallback getScrollChangedCallback() {
        // Returns null unless the host is a WebView backed by a WebViewAdContentVideoView; the
        // callback itself may still be null while that view is being initialised.
        if (containerType == AdContainerType.AdContainerWebView) {
            if (adContentView != null) {
                if (adContentView instanceof WebViewAdContentVideoView) {
                    MelsadexObservableWebView.OnScrollChangedCallback callback = ((WebViewAdContentVideoView) adContentView).getScrollChangedCallback();
                    if (callback == null) {
                        ConsoleLog.e(TAG, "Unable to retrieve the internal ScrollListener, could be that the initialisation of the view is not finished");
                    }
                    return callback;
                }
            }
        }
        return null;
    }

    @Override
    public MelsadexWebViewClientListener getWebViewClientListener() {
        // Same rule as the scroll callback: null for ScrollView hosts or a missing WebView view.
        if (containerType == AdContainerType.AdContainerWebView) {
            if (adContentView != null) {
                if (adContentView instanceof WebViewAdContentVideoView) {
                    return ((WebViewAdContentVideoView) adContentView).getWebViewClientListener();
                }
            }
        }
        return null;
    }

    @Override
    public MelsadexJavascriptInterface getJavascriptInterface() {
        // Same rule as the scroll callback: null unless the WebView view exists.
        if (containerType == AdContainerType.AdContainerWebView) {
            if (adContentView != null) {
                if (adContentView instanceof WebViewAdContentVideoView) {
                    return ((WebViewAdContentVideoView) adContentView).getJavascriptInterface();
                }
            }
        }
        return null;
    }

    @Override
    public void notifyPublisherLoad() {
        ConsoleLog.d(TAG, "publisherNotifyLoad");
        // Only a WebView host reacts, by resetting its view; for a ScrollView host this only logs.
        if (containerType == AdContainerType.AdContainerWebView) {
            if (adContentView != null) {
                if (adContentView instanceof WebViewAdContentVideoView) {
                    ((WebViewAdContentVideoView) adContentView).reset();
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(boolean available) {
        ConsoleLog.d(TAG, "onPlayerChange surfaceAvailable: " + available);

        // Clearing playing without notifying the content means the next visible check sees a
        // change and sends onPlaybackStateChanged(true) again.
        if (!available) {
            playing = false;
        } else {
            checkSlotReached();
        }
    }

    /**
     * Check with the VisibilityChecker if a video is visible in the screen
     *
     * @return True if the video is visible
     */
    @Override
    public boolean isVisible() {
        // Uses the strict path of checkVisibility, which requires content, a video container, no
        // running transition and, for WebView hosts, an updated placeholder.
        return checkVisibility(0, false);
    }

    /**
     * With resize set, the method works without content: it estimates containerHeight and uses a
     * threshold of 50 when there is no content. Example: no content, height 0 and width 1080 give
     * containerHeight 607. With resize unset, the checker is chosen by expanded and containerType.
     * Every shown caller passes 0 for screenH.
     */
    public boolean checkVisibility(int screenH, boolean resize) {

        if (adContentView == null) {
            return false;
        }

        // A forced-collapsed view never counts as visible, so it can neither reach the slot nor
        // start playback.
        if (adContentView.forcedCollapse) {
            return false;
        }

        if (resize) {
            // The width-based estimate is only made while containerHeight is still 0; once content
            // with a media file exists, the view's optimal height replaces it.
            if (containerHeight == 0 && getAdContent() == null) {
                containerHeight = (int) (adContentView.getWidth() / Constants.DEFAULT_RATIO);
            } else if (getAdContent() != null && getAdContent().getAdContentData().getMediaFile() != null) {
                containerHeight = adContentView.getOptimalHeight();
            }

            int threshold;
            if (getAdContent() == null) {
                threshold = 50;
            } else {
                threshold = getAdContent().getAdContentData().getContentValues().getThreshold();
            }
            if (containerType == AdContainerType.AdContainerWebView) {
                return VisibilityChecker.isVisibleCollapsedWebViewWithHeights(display, adContentView, threshold, containerHeight, containerHeight);
            } else {
                return VisibilityChecker.isVisibleCollapsedWithHeights(display, adContentView, threshold, screenH, containerHeight, containerHeight);
            }
        }

        if (getAdContent() == null || adContentView.getVideoContainer() == null || transitioning) {
            return false;
        }
        // A WebView view reports invisible until its placeholder has been updated.
        if (adContentView instanceof WebViewAdContentVideoView && !((WebViewAdContentVideoView) adContentView).isPlaceholderUpdated()) {
            return false;
        }

        if (!expanded) {
            if (containerType == AdContainerType.AdContainerWebView) {
                return VisibilityChecker.isVisibleCollapsedWebView(display, adContentView, getAdContent().getAdContentData().getContentValues().getThreshold());
            } else {
                return VisibilityChecker.isVisibleCollapsed(display, adContentView, getAdContent().getAdContentData().getContentValues().getThreshold(), screenH);
            }

        } else {
            if (containerType == AdContainerType.AdContainerWebView) {
                return VisibilityChecker.isVisibleInWebView(adContentView, getAdContent().getAdContentData().getContentValues().getThreshold());
            } else {
                return VisibilityChecker.isVisibleBasic(adContentView, getAdContent().getAdContentData().getContentValues().getThreshold(), screenH);
            }
        }
    }

    /**
     * The first part uses the resize path of checkVisibility, so the slot can be reached before
     * any content is set. onSlotReached fires at most once until reset or clean clears
     * slotReached.
     */
    protected void checkSlotReached() {
        // the slot is reached the first time the check is made
        // and the video is visible
        if (adContentView != null && !slotReached && checkVisibility(0, true)) {
            slotReached = true;
            callbacks.onSlotReached();
        }

        // Playback follows visibility only outside transitions and fullscreen; updatePlayerState
        // skips states that did not change.
        if (getAdContent() != null
                && adContentView != null
                && !transitioning
                && !getAdContent().isFullscreen()) {
            updatePlayerState(isVisible(), false);
        }
    }

    /**
     * Skipped during animations so that the animation's own end handler settles the layout; forced
     * collapse overrides the expanded flag.
     */
    protected void updateLayoutState() {
        if (transitioning) {
            return;
        }

        if (adContentView.forcedCollapse) {
            adContentView.setCollapsed();
            return;
        }

        if (expanded) {
            adContentView.updateSize(null);
            adContentView.setExpanded();
        } else {
            adContentView.updateSize(null);
            adContentView.setCollapsed();
        }
    }

    @Override
    public void onClick() {
        ConsoleLog.i(TAG, "onClick");
    }

    @Override
    public void onSaveState() {
    }

    /**
     * Check if the video View is visible
     */
    @Override
    public void onViewScrolled() {
        checkSlotReached();
    }

    @Override
    public void onReady() {
        // Only WebView hosts react, by posting a slot check 50 ms later on the looper of the
        // calling thread.
        if (containerType == AdContainerType.AdContainerWebView) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkSlotReached();
                }
            }, 50);
        }
    }

    @Override
    public void onResize() {
        // Only WebView hosts refresh their layout on resize.
        if (containerType == AdContainerType.AdContainerWebView) {
            updateLayoutState();
        }
    }

    @Override
    public void onError(MelsadexError error) {
        // NoSlotAvailable is reported as -1 whether or not content is set; other errors reach the
        // callbacks only while content exists.
        if (error.equals(MelsadexError.NoSlotAvailable)) {
            callbacks.onSlotAvailability(-1);
        } else if (getAdContent() != null) {
            callbacks.onContainerError(error);
        }
    }

    /*
    Video view listener
     */
    @Override
    public void onViewChanged(View view) {
        // Marks the view as attached so that later setAdContent calls also start listening at
        // once.
        viewAttached = true;
        addViewListener();
    }

    /**
     * The view is detached, so listening stops and running playback is skipped. Content that is
     * missing, fullscreen or mid-animation is kept as is. A persistent view keeps its content for
     * restoreView, while any other view reports the collapse and resets, which unregisters the
     * content.
     */
    @Override
    public void onRestoreState(Bundle bundle) {
        viewAttached = false;
        savedState = bundle;
        removeViewListener();

        if (getAdContent() != null && getAdContent().isPlaying()) {
            getAdContent().skipPlayback();
        }

        if (getAdContent() == null || getAdContent().isFullscreen() || transitioning) {
            if (visibilityMonitor != null) {
                visibilityMonitor.stop();
            }
            return;
        }

        if (configuration.persistentView) {
            ConsoleLog.d(TAG, "persisentDetached");
            transitioning = false;
            if (visibilityMonitor != null) {
                visibilityMonitor.stop();
            }
        } else {
            getAdContent().onDidCollapse();
            reset();
        }
    }

    @Override
    public void onClose() {
        ConsoleLog.d(TAG, "viewReady");
        // With content and an available slot, the content is muted and a WebView host attaches the
        // view if the content has no container yet. A WebView slot that was not yet available
        // becomes available and reports 1.
        viewReady = true;
        if (getAdContent() != null && slotAvailable) {
            getAdContent().setMuted(true);
            switch (containerType) {
                case AdContainerWebView:
                    if (getAdContent().getContainer() == null) {
                        ConsoleLog.d(TAG, "viewReady setAdContentView");
                        attachAdContentView();
                    }
                    break;
                default:
                    break;
            }
        } else if (containerType == AdContainerType.AdContainerWebView && !slotAvailable) {
            slotAvailable = true;
            callbacks.onSlotAvailability(1);
        }
    }

    @Override
    public void expand() {
        // Does nothing when already expanded or forced collapsed. expanded only turns true when
        // the animation ends, so the flag does not block a call made while the animation is still
        // running.
        if (expanded || adContentView.forcedCollapse) {
            return;
        }

        ConsoleLog.d(TAG, "showAdContainer");
        adContentView.expand(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getAdContent() != null) {
                    getAdContent().onWillExpand();
                }
                // Setting transitioning at the start of the animation suppresses layout updates
                // and visibility checks until it ends.
                transitioning = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expanded = true;
                transitioning = false;
                // The view may be gone when the animation ends.
                if (adContentView == null) {
                    return;
                }
                // The layout, visibility and controls are settled before onDidExpand so the
                // content sees the final expanded state.
                updateLayoutState();
                checkSlotReached();

                //Show the control as soon as it is completely expanded
                adContentView.setControlVisibility(View.VISIBLE);

                switch (containerType) {
                    case AdContainerWebView:
                        ((WebViewAdContentVideoView) adContentView).showPlaceholder(false);
                        break;

                    default:
                        break;
                }

                if (getAdContent() != null) {
                    getAdContent().onDidExpand();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void collapse() {
        // A forced-collapsed view has no animation to run: both callbacks fire back to back and
        // expanded is left unchanged.
        if (adContentView.forcedCollapse) {
            if (getAdContent() != null) {
                getAdContent().onWillCollapse();
            }
            if (getAdContent() != null) {
                getAdContent().onDidCollapse();
            }
        } else {
            // Unlike expand, transitioning is set before the animation starts, and the visibility
            // monitor is stopped once it begins.
            transitioning = true;
            adContentView.collapse(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (getAdContent() != null) {
                        getAdContent().onWillCollapse();
                    }
                    if (visibilityMonitor != null) {
                        visibilityMonitor.stop();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    expanded = false;
                    transitioning = false;
                    if (getAdContent() != null) {
                        getAdContent().onDidCollapse();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
}
