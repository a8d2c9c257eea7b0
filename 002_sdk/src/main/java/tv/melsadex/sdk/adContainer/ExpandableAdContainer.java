/*
 * Hosts an ad video inside a publisher's ScrollView or WebView, showing it collapsed until
 * showAdContainer animates it open and closeAdContainer animates it shut. The constructor walks up
 * from the given view to find the host, builds the matching native video layout and sets it
 * collapsed. setAdContent then configures that layout, and the layout's viewAttached and
 * viewDetached callbacks plug or unplug the touch, app-visibility and global-layout listeners.
 * Moves, player readiness, foreground returns and delayed WebView checks lead to checkVisibility,
 * which resumes or pauses the content according to isVisible. The shared flags mIsOpen and
 * mIsAnimating decide when the layout size is forced, when visibility is checked and how cleanup
 * runs.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContainer.layout.AnimatedNativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.ScrollViewNativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.VideoLayout;
import tv.melsadex.sdk.adContainer.layout.WebViewNativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexWebViewClientListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.ViewUtils;

/**
 * Abstract Class describing the base of an Expandable AdContainer
 * <p/>
 * This kind of AdContainer have two modes, Collapsed (small in a specific view) and expanded (big in a specific view)
 */
public abstract class ExpandableAdContainer extends AdContainer implements TouchEventListener, VideoLayout.VideoLayoutCallback {


    private static String LOG_TAG = "ExpandableAdContainer";
    /**
     * Created in setViewListener: a return to the foreground re-runs checkVisibility, and going to
     * the background pauses a playing ad. It is cleared on close, reset, clean and detach.
     */
    protected ApplicationVisibility mApplicationVisibility;

    protected AnimatedNativeVideoLayout mNativeVideoLayout;
    protected ScrollView mScrollView;
    protected WebView mWebView;
    /**
     * Becomes true only when the expand animation ends, and false when a collapse ends or on reset
     * or clean.
     */
    protected boolean mIsOpen;
    /**
     * True while an expand or collapse runs. isVisible reports false and checkVisibility and
     * forceLayoutMode do nothing while it is set, so playback and size are left alone
     * mid-animation.
     */
    protected boolean mIsAnimating;
    /**
     * Guards setViewListener and removeViewListener, so each listener is added or removed at most
     * once per attachment.
     */
    private boolean mViewListenerSet;
    protected AdContainerType mAdContainerType;
    /**
     * Bundle handed over by viewDetached and replayed by externalViewRestore.
     */
    protected Bundle mLastLayoutState;
    /**
     * Set by viewAttached. setAdContent plugs listeners only when this is true; otherwise
     * viewAttached does it later.
     */
    private boolean mViewAttached;
    private MelsadexConfiguration mMelsadexConfiguration;
    protected WebViewClient mExternalWebViewClient;
    /**
     * Kept in a field so that the very instance added to the view tree observer can later be
     * removed from it.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    public ExpandableAdContainer(Context context, ViewGroup viewGroup) {
        this(context, viewGroup, null, null);
    }

    /**
     * Constructor of an ExpandableAdContainer, inside this one the needed initialization are done
     *
     * @param viewGroup ViewGroup to extract the containerView from
     */
    public ExpandableAdContainer(Context context, ViewGroup viewGroup,
                                 MelsadexConfiguration melsadexConfiguration,
                                 WebViewClient webViewClient) {

        super(context, melsadexConfiguration);

        // The default display is kept for isVisible, which compares the layout's position against
        // the screen height.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();

        mIsOpen = false;
        mIsAnimating = false;
        mExternalWebViewClient = webViewClient;

        // Must run before setCollapsed, since it is what creates mNativeVideoLayout; it throws if
        // no ScrollView or WebView is found.
        initContainerType(viewGroup, melsadexConfiguration);
        mNativeVideoLayout.setCollapsed();

        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayoutChange();
            }
        };
    }

    protected void initContainerType(ViewGroup viewGroup, MelsadexConfiguration melsadexConfiguration) {
        // A ScrollView passed directly matches itself, and a view that is not a FrameLayout (a
        // WebView, for example) is tested itself. Any other FrameLayout is never matched itself,
        // so the search starts at its parent. Example: for a LinearLayout inside a ScrollView, the
        // own test fails and the parent loop finds the ScrollView and stores it in mScrollView.
        boolean vgFound = false;
        if (viewGroup instanceof FrameLayout) {
            if (viewGroup instanceof ScrollView) {
                if (checkViewContainerType(viewGroup)) {
                    vgFound = true;
                }
            }
        } else {
            if (checkViewContainerType(viewGroup)) {
                vgFound = true;
            }
        }

        // If the given view does not match, the ancestors, from its parent up, are searched for a
        // ScrollView or WebView. mAdContainerType is set as a side effect of the first match.
        if (!vgFound) {
            ViewParent viewParent = viewGroup.getParent();

            while (viewParent != null) {
                if (checkViewContainerType(viewParent)) {
                    vgFound = true;
                    break;
                }
                viewParent = viewParent.getParent();
            }
        }

        // Without a match (no ScrollView or WebView holds the view, or it has no parent yet) there
        // is no container type, and so no layout: the view is refused.
        if (!vgFound) {
            throw new ClassCastException("The view given to Melsadex SDK is not compatible with the container type: no ScrollView or WebView holds it");
        }

        // Create the layout matching the container type
        switch (mAdContainerType) {
            case AdContainerWebView:
                try {
                    // The matched WebView: viewGroup itself or one of its ancestors.
                    mNativeVideoLayout = new WebViewNativeVideoLayout(mContext);
                    ((WebViewNativeVideoLayout) mNativeVideoLayout).init(mWebView, melsadexConfiguration, mExternalWebViewClient);
                    mNativeVideoLayout.setViewHierarchy();
                } catch (ClassCastException classCastException) {
                    MelsadexLog.e(LOG_TAG, "Unable to get WebView from the viewGroup given", classCastException);
                }
                break;
            case AdContainerScrollView:
                try {
                    // Unlike the WebView case, this layout gets both the publisher's view and the
                    // ancestor ScrollView that was found.
                    mNativeVideoLayout = new ScrollViewNativeVideoLayout(mContext);
                    ((ScrollViewNativeVideoLayout) mNativeVideoLayout).init(viewGroup, this.mScrollView);
                    mNativeVideoLayout.setViewHierarchy();

                } catch (ClassCastException classCastException) {
                    classCastException.printStackTrace();
                }
                break;
            // A match always sets one of the two enum values, so this branch is not taken; the
            // exception is only printed, never thrown.
            default:
                new ClassCastException("The view given to Melsadex SDK is not compatible with the container type").printStackTrace();
                break;
        }
    }

    /**
     * Helper method to check the container type and keep a reference to the container
     *
     * @param viewParent view to check
     * @return true if container type found
     */
    protected boolean checkViewContainerType(ViewParent viewParent) {
        // On a match this overwrites mAdContainerType and the matching mScrollView or mWebView
        // field; the other field keeps any earlier value.
        if (viewParent instanceof ScrollView) {
            mAdContainerType = AdContainerType.AdContainerScrollView;
            mScrollView = (ScrollView) viewParent;
            return true;
        } else if (viewParent instanceof WebView) {
            mAdContainerType = AdContainerType.AdContainerWebView;
            mWebView = (WebView) viewParent;
            return true;
        }
        return false;
    }

    /**
     * Sets a scroll callback on the ScrollView or WebView to check the ad position
     */
    protected void setViewListener() {
        // Repeat calls, such as viewAttached followed by setAdContent, return here so listeners
        // are not stacked.
        if (mViewListenerSet) {
            return;
        }
        MelsadexLog.d(LOG_TAG, "#" + mAdContentId + " setViewListener ");

        // Plug listener
        switch (mAdContainerType) {
            // This container is the TouchEventListener, so touches on the host reach onClick and
            // onMove.
            case AdContainerWebView:
                mNativeVideoLayout.setTouchListener(mWebView, this);
                break;
            case AdContainerScrollView:
                mNativeVideoLayout.setTouchListener(mScrollView, this);
                break;
            default:
                // do nothing
                break;
        }

        mApplicationVisibility = new ApplicationVisibility(mContext, new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onVisible() {
                checkVisibility();
            }

            @Override
            public void onHidden() {
                if (getAdContent().isPlaying()) {
                    getAdContent().requestPause();
                }
            }
        });

        // Add global layout listener
        ViewTreeObserver l_observer = mNativeVideoLayout.getViewTreeObserver();
        // If the observer is no longer alive, no layout listener is added, but mViewListenerSet
        // still becomes true below.
        if (l_observer.isAlive()) {
            l_observer.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }

        mViewListenerSet = true;
    }

    /**
     * Unplug the listeners registered on the ScrollView or WebView
     */
    protected void removeViewListener() {
        if (!mViewListenerSet) {
            return;
        }
        MelsadexLog.d(LOG_TAG, "removeViewListener");

        // Remove listener
        switch (mAdContainerType) {
            // Both host types unplug their touch listener the same way.
            case AdContainerWebView:
                mNativeVideoLayout.removeTouchListener();
                break;
            case AdContainerScrollView:
                mNativeVideoLayout.removeTouchListener();
                break;
            default:
                break;
        }

        if (null != mApplicationVisibility) {
            mApplicationVisibility.clear();
        }

        // Remove global layout listener
        ViewTreeObserver l_observer = mNativeVideoLayout.getViewTreeObserver();
        // removeGlobalOnLayoutListener is the older name of the same call, used below Jelly Bean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            l_observer.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        } else {
            l_observer.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }

        mViewListenerSet = false;
    }

    @Override
    public void setAdContent(AdContent adContent) {
        MelsadexLog.d(LOG_TAG, "setAdContent");
        // super registers the content first; configure and updateRatio read its data through
        // getAdContent, so they must come after.
        super.setAdContent(adContent);
        mNativeVideoLayout.configure(getAdContent().getAdContentData());
        // The layout's ratio is taken from the first media file of the content's VAST.
        mNativeVideoLayout.updateRatio(getAdContent().getAdContentData().getVast().getFirstMediaFile());

        // Plug listener
        if (mViewAttached) {
            // Before attachment nothing is plugged here; viewAttached does it once the view is in
            // the tree.
            setViewListener();
        }
    }

    @Override
    public void setFrameLayout() {
        MelsadexLog.d(LOG_TAG, "setFrameLayout");

        // Only logged: the content is still handed the layout and the size is still forced.
        if (!mNativeVideoLayout.isAttached()) {
            MelsadexLog.e(LOG_TAG, "View is not attached");
        }

        this.getAdContent().setFrameLayout(mNativeVideoLayout);

        // Order matters: the content gets the layout first, then the size for the current open or
        // collapsed state is applied, and only then is playback resumed or paused to match
        // visibility.
        forceLayoutMode();
        checkVisibility();

        // Controls are made visible only when already open; a collapsed layout keeps its current
        // control visibility.
        if (this.mIsOpen) {
            this.mNativeVideoLayout.setControlVisibility(View.VISIBLE);
        }
    }

    @Override
    public void externalViewRestore(ViewGroup externalView) {
        // The layout is still in the tree, so there is nothing to restore.
        if (mNativeVideoLayout.isAttached()) {
            return;
        }

        // Without persistentView the call does nothing.
        if (mConfiguration.persistentView) {
            MelsadexLog.d(LOG_TAG, "externalViewRestore");
            // Re-runs the host search on the new view, which builds a new mNativeVideoLayout in
            // place of the old one.
            initContainerType(externalView, mConfiguration);

            // Without content, the new layout is only set collapsed.
            if (this.getAdContent() == null) {
                this.mNativeVideoLayout.setCollapsed();
                return;
            }

            this.mNativeVideoLayout.setLayoutListener(this);
            // Replays the Bundle saved by viewDetached; it is still null if viewDetached never
            // ran.
            mNativeVideoLayout.onRestoreInstanceState(mLastLayoutState);

            this.getAdContent().setFrameLayout(mNativeVideoLayout);

            // The open state carries over: an open ad is shown expanded at once, with no
            // animation.
            if (mIsOpen) {
                this.mNativeVideoLayout.setVisibility(View.VISIBLE);
                this.mNativeVideoLayout.setExpanded();
            } else {
                this.mNativeVideoLayout.setCollapsed();
            }

            mNativeVideoLayout.configure(getAdContent().getAdContentData());
            mNativeVideoLayout.setControlVisibility(View.VISIBLE);

            this.getAdContent().maybeSetSkipCountdown(this.mNativeVideoLayout);
        }
    }

    /**
     * Snaps the layout to the size of its current state. It is skipped during an animation, so it
     * never competes with expand or collapse.
     */
    protected void forceLayoutMode() {
        if (!mIsAnimating) {
            if (mIsOpen) {
                mNativeVideoLayout.updateSize();
                mNativeVideoLayout.setExpanded();
            } else {
                mNativeVideoLayout.updateSize();
                mNativeVideoLayout.setCollapsed();
            }
        }
    }

    /**
     * Run an animation to show the new AdContainer
     */
    @Override
    public void showAdContainer() {
        // Already open abort
        if (mIsOpen) {
            return;
        }

        // The flags change inside the callbacks: mIsAnimating at the start and mIsOpen only at the
        // end. A second call during the expand therefore passes the mIsOpen check above.
        mNativeVideoLayout.expand(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                getAdContent().adContainerWillOpen();
                mIsAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsOpen = true;
                mIsAnimating = false;
                // The callback runs after the animation, when reset or clean may already have
                // removed the content, so layout and content are checked again.
                if (null == mNativeVideoLayout) {
                    return;
                }
                if (null != getAdContent()) {
                    getAdContent().maybeSetSkipCountdown(mNativeVideoLayout);
                }

                // These run only now that mIsAnimating is false again, since both skip their work
                // while it is set.
                forceLayoutMode();
                checkVisibility();

                mNativeVideoLayout.setControlVisibility(View.VISIBLE);

                switch (mAdContainerType) {
                    case AdContainerWebView:
                        ((WebViewNativeVideoLayout) mNativeVideoLayout).showHtmlPlaceholder(false);
                        break;
                    default:
                        break;
                }

                if (null != getAdContent()) {
                    getAdContent().adContainerDidOpen();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }


    /**
     * Run an animation to return to the collapsed AdContainer
     */
    @Override
    public void closeAdContainer() {

        // Set before the collapse starts, and there is no open-state check, so closing an already
        // collapsed container still runs the animation.
        mIsAnimating = true;
        mNativeVideoLayout.collapse(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (null != getAdContent()) {
                    getAdContent().adContainerWillClose();
                }

                if (mAdContainerType == AdContainerType.AdContainerWebView) {
                    ((WebViewNativeVideoLayout) mNativeVideoLayout).hideHtmlPlaceholder(true);
                }

                // App-visibility callbacks are cleared as the collapse begins, before mIsOpen
                // turns false at the end.
                if (null != mApplicationVisibility) {
                    mApplicationVisibility.clear();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsOpen = false;
                mIsAnimating = false;

                if (null != getAdContent()) {
                    getAdContent().adContainerDidClose();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }


    /**
     * Reset the AdContainer in the collapsed mode
     */
    @Override
    public void resetAdContainer() {
        if (mAdContentId != null) {
            MelsadexLog.d(LOG_TAG, "#" + Integer.toString(mAdContentId) + " resetAdContainer");
        }

        // Listeners are unplugged before the layout and content are reset, so visibility checks
        // stop before the content they read is removed.
        removeViewListener();
        mNativeVideoLayout.reset();

        // Unlike cleanAdContainer, the content is only unregistered, not cleaned, and the layout
        // is reset rather than cleaned.
        if (null != this.getAdContent()) {
            this.getAdContent().resetSkipCountdown();
            removeAdContent();
        }

        mIsOpen = false;
        mIsAnimating = false;

        if (null != mApplicationVisibility) {
            mApplicationVisibility.clear();
        }
    }

    /**
     * Reset definitively the AdContainer
     */
    @Override
    public void cleanAdContainer() {
        if (mAdContentId != null) {
            MelsadexLog.d(LOG_TAG, "#" + Integer.toString(mAdContentId) + " cleanAdContainer");
        } else {
            MelsadexLog.d(LOG_TAG, "# null adContentId");
        }

        removeViewListener();

        // A collapse in progress is started again and ends the ad. An open ad at rest is cleaned
        // at once, as a closed one is.
        if (mIsOpen && mIsAnimating) {
            if (mAdContentId != null) {
                MelsadexLog.d(LOG_TAG, "#" + Integer.toString(mAdContentId) + " cleanAdContainer closing");
            } else {
                MelsadexLog.d(LOG_TAG, "# null adContentId");
            }

            if (mIsAnimating) {
                this.closeAdContainer();
            }
        } else {
            // The layout is cleaned, the content releases its player and is unregistered.
            mNativeVideoLayout.clean();

            mIsOpen = false;
            mIsAnimating = false;

            if (null != mApplicationVisibility) {
                mApplicationVisibility.clear();
            }

            if (null != getAdContent()) getAdContent().clean();
            removeAdContent();
        }
    }

    @Override
    public void onLayoutChange() {
        // Only an open container passes global layout changes to the layout; a collapsed one
        // ignores them.
        if (null != mNativeVideoLayout && mIsOpen) {
            mNativeVideoLayout.onLayoutChange();
        }
    }

    @Override
    public void setSkippable(boolean isSkippable) {
        if (null == mNativeVideoLayout) {
            return;
        }

        if (isSkippable) {
            mNativeVideoLayout.displaySkipButton(true);
        } else {
            mNativeVideoLayout.displaySkipButton(false);
        }
    }

    @Override
    public void goFullScreen() {
        // Pauses before handing over. The activity gets the registry id in the intent to reach the
        // same content.
        getAdContent().requestPause();
        Intent intent = new Intent(mContext, FullscreenActivity.class);
        intent.putExtra(FullscreenActivity.FULLSCREEN_TYPE, FullscreenActivity.NATIVE_FULLSCREEN_TYPE);
        intent.putExtra(FullscreenActivity.ADCONTENT_ID, mAdContentId);
        // NEW_TASK is needed because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public MelsadexObservableWebView.OnScrollChangedCallback getWebViewScrollListener() {
        // Returns null for ScrollView hosts. For WebView hosts the layout's own listener may still
        // be null, which is logged before it is returned.
        if (mAdContainerType == AdContainerType.AdContainerWebView && mNativeVideoLayout != null && mNativeVideoLayout  instanceof WebViewNativeVideoLayout) {
            MelsadexObservableWebView.OnScrollChangedCallback listener = ((WebViewNativeVideoLayout) mNativeVideoLayout).getScrollListener();
            if (listener == null) {
                MelsadexLog.e(LOG_TAG, "Unable to retrieve the internal ScrollListener, could be that the initialisation of the view is not finished");
            }
            return listener;
        } else {
            return null;
        }
    }

    @Override
    public MelsadexWebViewClientListener getWebViewClientListener() {
        if (mAdContainerType == AdContainerType.AdContainerWebView && mNativeVideoLayout != null && mNativeVideoLayout  instanceof WebViewNativeVideoLayout) {
            return ((WebViewNativeVideoLayout) mNativeVideoLayout).getWebViewClientListener();
        } else {
            return null;
        }
    }

    @Override
    public MelsadexJavascriptInterface getMelsadexJavascriptInterface() {
        if (mAdContainerType == AdContainerType.AdContainerWebView && mNativeVideoLayout != null && mNativeVideoLayout  instanceof WebViewNativeVideoLayout) {
            return ((WebViewNativeVideoLayout) mNativeVideoLayout).getMelsadexJavascriptInterface();
        } else {
            return null;
        }
    }

    @Override
    public void onClick() {
        MelsadexLog.i(LOG_TAG, "onClick");
    }

    @Override
    public void onMove() {
        // A move on the host re-runs the play or pause decision.
        checkVisibility();
    }

    @Override
    public void onPlayerReady() {
        checkVisibility();
    }

    @Override
    public boolean isVisible() {
        if (null == this.getAdContent() || null == mNativeVideoLayout || mNativeVideoLayout.getVideoContainer() == null || mIsAnimating) {
            return false;
        }

        View viewToTest = mNativeVideoLayout.getVideoContainer();

        boolean log = true;
        Rect scrollBounds = new Rect();
        if (mNativeVideoLayout.getGlobalVisibleRect(scrollBounds)) {
            // Collapsed: the ad counts as visible when the layout is on screen and the midpoint of
            // its optimal video height lies above the screen bottom. Example: top 1300, optimal
            // height 400, screen height 1600 gives 1500, so visible; top 1500 gives 1700, so not
            // visible. An optimal height of 1 or less never counts.
            if (!mIsOpen) {
                // checks the middle of the video and not the top
                if ((scrollBounds.top + mNativeVideoLayout.getVideoContainerOptimalHeight() / 2) < ViewUtils.getScreenHeight(mDisplay) && mNativeVideoLayout.getVideoContainerOptimalHeight() > 1) {
                    if (log) {
                        MelsadexLog.d(LOG_TAG, "visible 1");
                    }
                    return true;
                }

                return false;
            } else {
                // Open: the video container itself is measured, and scrollBounds is reused for its
                // visible part.
                boolean intersects = viewToTest.getGlobalVisibleRect(scrollBounds);

                // WebView hosts: a fully shown container that is shorter than half the optimal
                // height fails, and a clipped one must show at least half its height. After that,
                // more than half the optimal height and the full width are needed. Example: a
                // 600-high container with optimal height 600 and 350 shown is clipped, 350 is not
                // under 300 and is over 300, so it is visible if the width is full.
                if (mAdContainerType == AdContainerType.AdContainerWebView) {
                    // not visible at all
                    if (!intersects) {
                        if (log) {
                            MelsadexLog.d(LOG_TAG, "not visible 0 ");
                        }
                        return false;
                    } else if (scrollBounds.height() == viewToTest.getHeight() && scrollBounds.height() < mNativeVideoLayout.getVideoContainerOptimalHeight() / 2) {
                        // too small
                        if (log) {
                            MelsadexLog.d(LOG_TAG, "not visible 1");
                        }
                        return false;
                    } else if (scrollBounds.height() != viewToTest.getHeight() && scrollBounds.height() < viewToTest.getHeight() / 2) {
                        // less than half visible
                        if (log) {
                            MelsadexLog.d(LOG_TAG, "not visible 2");
                        }
                        return false;
                    } else if (scrollBounds.height() > mNativeVideoLayout.getVideoContainerOptimalHeight() / 2) {
                        // mostly visible
                        if (scrollBounds.width() >= viewToTest.getWidth()) {
                            if (log) {
                                MelsadexLog.d(LOG_TAG, "visible 2");
                            }
                            return true;
                        } else {
                            if (log) {
                                MelsadexLog.d(LOG_TAG, "visible 2 is not enough width");
                            }
                            return false;
                        }
                    }
                } else {
                    // ScrollView hosts: more than half the container height must show, plus its
                    // full width. Example: a 400-high container needs more than 200 shown.
                    if (scrollBounds.height() <= viewToTest.getHeight() / 2) {
                        if (log) {
                            MelsadexLog.d(LOG_TAG, "not visible 3");
                        }
                        return false;
                    } else if (scrollBounds.width() >= viewToTest.getWidth()) {
                        if (log) {
                            MelsadexLog.d(LOG_TAG, "visible 3");
                        }
                        return true;
                    }
                }

                return false;
            }
        }

        if (log) {
            MelsadexLog.d(LOG_TAG, "not visible 4");
        }
        return false;
    }

    protected void checkVisibility() {
        if (null == getAdContent() || null == mNativeVideoLayout || mIsAnimating) {
            return;
        }

        // A request is sent only when the state must change: resume when visible and stopped,
        // pause when hidden and playing; otherwise nothing happens.
        if (isVisible() && !getAdContent().isPlaying()) {
            this.getAdContent().requestResume();
        } else if (!isVisible() && getAdContent().isPlaying()) {
            getAdContent().requestPause();
        }
    }

    @Override
    public void shouldCheckVisibility() {
        if (mAdContainerType == AdContainerType.AdContainerWebView) {
            // For WebView hosts the check runs 50 ms later on a Handler bound to the calling
            // thread's Looper; ScrollView hosts ignore the call.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkVisibility();
                }
            }, 50);
        }
    }

    @Override
    public void sizeChanged() {
        // Only WebView hosts reapply the layout size when the size changes.
        if (mAdContainerType == AdContainerType.AdContainerWebView) {
            forceLayoutMode();
        }
    }

    @Override
    public void viewAttached(View view) {
        // The flag is set first, so a later setAdContent sees the attachment; the listeners are
        // plugged now either way.
        mViewAttached = true;
        setViewListener();
    }

    @Override
    public void viewDetached(Bundle layoutState) {
        mViewAttached = false;
        mLastLayoutState = layoutState;
        removeViewListener();

        if (this.getAdContent() != null && this.getAdContent().isPlaying()) {
            this.getAdContent().requestPause();
        }

        // if not fullscreen and not animating
        if (this.getAdContent() != null && !this.getAdContent().isFullscreen() && !mIsAnimating) {

            // A persistent view keeps its content and open state for externalViewRestore.
            // Otherwise the content is told it closed and the container is reset.
            if (mConfiguration.persistentView) {
                MelsadexLog.d(LOG_TAG, "persisentDetached");
                mIsAnimating = false;
                if (null != mApplicationVisibility) {
                    mApplicationVisibility.clear();
                }
            } else {
                getAdContent().adContainerDidClose();
                resetAdContainer();
            }
        } else {
            // Fullscreen, animating or without content: the container is left as it is, and only
            // app visibility is cleared.
            if (null != mApplicationVisibility) {
                mApplicationVisibility.clear();
            }
        }
    }

    /**
     * Enumeration of differents expandable AdContainer available
     */
    public enum AdContainerType {
        /**
         * Kind of host found by initContainerType; it picks the layout class and the listener
         * wiring.
         */
        AdContainerWebView,
        AdContainerScrollView
    }

}
