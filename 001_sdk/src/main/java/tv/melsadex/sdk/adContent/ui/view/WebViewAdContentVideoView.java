/*
 * Overlays a native video ad view on a WebView and keeps it over a placeholder rectangle that the
 * page's JavaScript reserves and reports back. bindWebView creates a NativeWebViewProxy that sends
 * placeholder commands (insert, update, show, hide, remove) to the page. The proxy answers through
 * the NativeViewProxyListener callbacks in this class, which size, position and animate the view.
 * Requests made before the page's script reports ready are parked in flags and replayed from
 * onJsReady or onPlaceholderUpdated. Page scrolling moves the view along with the content, and
 * touches are either passed to a parent container or turned into WebView scrolls. bindWebView has
 * to run before the other methods, because it creates the proxy that most of them call.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adContent.ui.view.webview.NativeViewProxyListener;
import tv.melsadex.sdk.adContent.ui.view.webview.NativeWebViewProxy;
import tv.melsadex.sdk.adContent.ui.view.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.publisher.MelsadexWebViewClientListener;
import tv.melsadex.utils.MelsadexError;

public class WebViewAdContentVideoView extends AnimatedAdContentVideoView implements NativeViewProxyListener
{
    @Nullable
    private WebView webView;
    private MelsadexConfiguration configuration;
    /**
     * Set when a show is asked for before the script is ready, or after an orientation change;
     * onPlaceholderUpdated consumes it and runs expand.
     */
    private boolean showPlaceholderRequested;
    /**
     * Makes onJsReady call refreshPlaceholder; set by reset and by refreshPlaceholder while the
     * script is not ready, and cleared by resetViews and cleanView.
     */
    private boolean insertPlaceholderOnReady;
    /**
     * Set by onNoSlotAvailable so that refreshPlaceholder, called before the script is ready,
     * reports the no-slot error again.
     */
    private boolean noSlotAvailable;
    /**
     * Gate for every placeholder command: until onJsReady sets it, show requests are parked, while
     * hide and remove are dropped.
     */
    private boolean jsReady;
    /**
     * False until the first onPlaceholderUpdated; isReady returns it, and refreshPlaceholder uses
     * it to choose update over insert.
     */
    private boolean placeholderUpdated;
    /**
     * Limits onPlaceholderReady to one call between resets.
     */
    private boolean placeholderReadyNotified;
    /**
     * Placeholder rectangle as last reported by the page, in page coordinates; onAttachedToWindow
     * reuses it to place the view.
     */
    private int placeholderLeft;
    private int placeholderTop;
    private int placeholderWidth;
    private int placeholderHeight;
    /**
     * Y of the last ACTION_DOWN, recorded in onInterceptTouchEvent and read by onTouchEvent to
     * compute a scroll delta.
     */
    private float lastTouchY;
    private NativeWebViewProxy webViewProxy;

    @Nullable
    protected Animation.AnimationListener expandListener;
    @Nullable
    protected Animation.AnimationListener collapseListener;

    protected int orientation;

    @Nullable
    public ViewGroup parentContainer;
    @Nullable
    public ViewGroup customParentContainer;

    protected TouchController touchController;
    protected TouchEventListener touchListener;

    public WebViewAdContentVideoView(Context context)
    {
        super(context);
    }

    /**
     * Puts the view in its pre-placement state (full width, wrapping height, clipped children) and
     * wires the proxy both ways: commands go out through it and callbacks come back to this
     * object.
     */
    public void bindWebView(WebView webView, MelsadexConfiguration configuration, WebViewClient webViewClient, @Nullable ViewGroup parentContainer, @Nullable ViewGroup customParentContainer)
    {
        super.init();
        this.webView = webView;
        this.configuration = configuration;
        this.jsReady = false;
        // Stored so that onLayoutChange can tell a real rotation from an ordinary layout pass.
        this.orientation = getOrientation();
        this.parentContainer = parentContainer;
        this.customParentContainer = customParentContainer;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setClipChildren(true);
        webViewProxy = new NativeWebViewProxy(this.webView, this, configuration, webViewClient);
        webViewProxy.setProxyListener(this);
        setupProxy();
        if (configuration != null && configuration.webViewSelector != null)
            webViewProxy.setSelector(configuration.webViewSelector);
    }

    private void setupProxy()
    {
        webViewProxy.setup();
    }

    public void reset()
    {
        resetViews(false);
        showPlaceholderRequested = false;
        this.jsReady = false;
        this.placeholderUpdated = false;
        // Must come after resetViews(false), which clears this flag; set afterwards, it makes the
        // next onJsReady insert a fresh placeholder.
        this.insertPlaceholderOnReady = true;
        webViewProxy.reset();
        setupProxy();
    }

    @Override
    public void onLayoutChange()
    {
        super.onLayoutChange();

        // Only once the script is ready, and only when the stored orientation differs, so repeated
        // layout passes schedule a single update.
        if (jsReady && orientation != getOrientation())
        {
            orientation = getOrientation();
            scheduleOrientationChange();
        }
    }

    @Override
    public boolean isReady()
    {
        return placeholderUpdated;
    }

    @Override
    public void setTouchListener(ViewGroup layout, TouchEventListener listener)
    {
        touchController = new TouchController(layout, listener);
        touchListener = listener;
    }

    @Override
    public void removeTouchListener()
    {
        touchListener = null;
        touchController.release();
    }

    @Override
    public void updateSize(@Nullable View contentViewTouchLayout)
    {
        //Intentionally empty
    }

    @Override
    public void setRatio(float ratio)
    {
        super.setRatio(ratio);
        // The header/footer height is converted from pixels to density-independent units, e.g. 96
        // px at density 2.0 is sent as 48; refreshPlaceholder and scheduleOrientationChange use
        // the same conversion.
        webViewProxy.setRatio(ratio, (int) (getHeaderFooterHeight() / mDensity));
    }

    @Override
    public void expand(Animation.AnimationListener listener)
    {
        // Does not animate here; asks the page to show the placeholder, and the native animation
        // runs in onPlaceholderStartShow, whose wrapper forwards to the stored expandListener.
        showPlaceholder(true);
        this.expandListener = listener;
    }

    @Override
    public void collapse(Animation.AnimationListener listener)
    {
        hidePlaceholder(true);
        this.collapseListener = listener;
    }

    public void refreshPlaceholder()
    {
        // Before the script is ready, a known no-slot state is re-reported to the listener and the
        // insertion is deferred to onJsReady.
        if (!jsReady)
        {
            if (this.noSlotAvailable && mListener != null)
                mListener.onError(MelsadexError.NoSlotAvailable);

            insertPlaceholderOnReady = true;
            return;
        }

        // An existing placeholder is updated with the current header/footer height; otherwise a
        // new one is inserted, whose report arrives through onPlaceholderUpdated.
        if (this.placeholderUpdated)
            webViewProxy.updatePlaceholder((int) (getHeaderFooterHeight() / mDensity));
        else
            webViewProxy.insertPlaceholder();
    }

    public void showPlaceholder(boolean animated)
    {
        // The parked request is replayed by onPlaceholderUpdated once the page reports a
        // placeholder.
        if (!jsReady)
        {
            showPlaceholderRequested = true;
            return;
        }

        if (animated)
            webViewProxy.showPlaceholder(getAnimationDuration());
        else
            webViewProxy.showPlaceholder(0);
    }

    public void hidePlaceholder(boolean animated)
    {
        if (!jsReady)
            return;
        if (animated)
            webViewProxy.hidePlaceholder(getAnimationDuration());
        else
            webViewProxy.hidePlaceholder(0);
    }

    @SuppressWarnings({"WeakerAccess"})
    public void removePlaceholder()
    {
        if (!jsReady)
            return;

        webViewProxy.removePlaceholder();
    }

    public boolean isPlaceholderUpdated()
    {
        return placeholderUpdated;
    }

    @Override
    public void resetViews(boolean endOfContent)
    {
        super.resetViews(endOfContent);
        ConsoleLog.d("WebViewNativeVidLayout", "resetView");
        placeholderReadyNotified = false;
        insertPlaceholderOnReady = false;
        noSlotAvailable = false;
        collapseListener = null;
        expandListener = null;
        // At the end of content the placeholder is left as it is; in every other reset it is
        // hidden at once.
        if (!endOfContent)
            hidePlaceholder(false);
    }

    @Override
    public void cleanView()
    {
        super.cleanView();
        // Runs before webViewProxy.clean so the remove command still goes through the proxy; the
        // stored rectangle and flags are then zeroed, while jsReady is left untouched.
        removePlaceholder();
        placeholderReadyNotified = false;
        insertPlaceholderOnReady = false;
        webViewProxy.clean();

        noSlotAvailable = false;
        showPlaceholderRequested = false;
        touchListener = null;

        placeholderUpdated = false;
        placeholderHeight = 0;
        placeholderWidth = 0;
        placeholderTop = 0;
        placeholderLeft = 0;
        collapseListener = null;
        expandListener = null;
    }

    // region NativeViewProxy callbacks
    @Override
    public void onJsReady()
    {
        // Set before updateMaxHeight, which returns early while jsReady is false.
        jsReady = true;
        ConsoleLog.d("WebViewNativeVidLayout", "onJsReady");
        updateMaxHeight();
        if (insertPlaceholderOnReady)
        {
            ConsoleLog.d("WebViewNativeVidLayout", "insertPlaceholder");
            refreshPlaceholder();
        }
    }

    @Override
    public void onPlaceholderUpdated(int left, int top, int width, int height)
    {
        ConsoleLog.v("WebViewNativeVidLayout", "onPlaceholderUpdated left:" + Integer.toString(left) + " top: " + top + " width: " + width + " height: " + height
                + " requestShow? " + showPlaceholderRequested);

        // Stores the reported rectangle; the view only becomes ready at the end, so isReady still
        // returns false inside the first onPlaceholderReady callback.
        placeholderHeight = height;
        placeholderLeft = left;
        placeholderTop = top;
        placeholderWidth = width;

        // A height of 0 from the page is replaced by the collapsed height, so the view keeps at
        // least that height.
        if (placeholderHeight == 0)
            placeholderHeight = sCollapsedHeight;

        prepareLayout();

        // Not attached yet (first report, or after onUrlChanged): the view is added to a container
        // and onAttachedToWindow applies the stored rectangle; once attached, each report
        // repositions it directly.
        if (getParent() == null)
        {
            ConsoleLog.d("WebViewNativeVidLayout", "onPlaceholderUpdated: addView");
            ViewGroup parentContainer = findParentContainer(this.webView);
            if (parentContainer != null)
            {
                parentContainer.addView(this);
            }
            else
            {
                ConsoleLog.e("WebViewNativeVidLayout", "onPlaceholderUpdated: Unable to add Ad View to the layout. Is there any FrameLayout as a parent of the WebView ?");
            }
            requestLayout();
        }
        else
        {
            setViewLayoutParams(left, top, width, placeholderHeight);
        }

        // Replays a show parked by showPlaceholder or set by scheduleOrientationChange, now that
        // the page has a placeholder to show.
        if (this.showPlaceholderRequested)
        {
            ConsoleLog.d("WebViewNativeVidLayout", "mRequestShowPlaceholderOnInsert");
            showPlaceholderRequested = false;
            expand(expandListener);
        }

        if (this.touchListener != null)
            this.touchListener.onPositionChanged();

        // Notified once per reset, on the first report after placeholderReadyNotified was cleared.
        if (mListener != null && !placeholderReadyNotified)
        {
            mListener.onPlaceholderReady();
            placeholderReadyNotified = true;
        }
        placeholderUpdated = true;
    }

    @Override
    public void onPlaceholderStartShow()
    {
        // The video container is made visible even when no animation runs; the view is only
        // animated open while it is still at or below the collapsed height.
        mVideoContainer.setVisibility(VISIBLE);
        if (getHeight() > sCollapsedHeight)
        {
            ConsoleLog.d("WebViewNativeVidLayout", "onPlaceholderStartShow no need to call expand");
            return;
        }

        super.expand(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                if (expandListener != null)
                    expandListener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (expandListener != null)
                    expandListener.onAnimationEnd(animation);
                // Cleared after forwarding so that each expand listener receives at most one end
                // event.
                expandListener = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                if (expandListener != null)
                    expandListener.onAnimationRepeat(animation);
            }
        });
    }

    @Override
    public void onPlaceholderStartHide()
    {
        // Nothing to animate when the view is already at or below the collapsed height, so
        // collapseListener stays set.
        if (getHeight() <= sCollapsedHeight)
        {
            ConsoleLog.d("WebViewNativeVidLayout", "onPlaceholderStartHide no need to call expand");
            return;
        }

        super.collapse(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                if (collapseListener != null)
                    collapseListener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (collapseListener != null)
                    collapseListener.onAnimationEnd(animation);
                // Cleared after forwarding so that each collapse listener receives at most one end
                // event.
                collapseListener = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                if (collapseListener != null)
                    collapseListener.onAnimationRepeat(animation);
            }
        });
    }

    @Override
    public void onWebViewScroll(int scrollX, int scrollY, int initialWidth, int initialHeight)
    {
        // Follows the page scroll: on API 11 and later the vertical offset is applied as
        // translationY and the horizontal one as the left margin; older versions use both margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setTranslationY(scrollY);
            MarginLayoutParams layoutParams = getMarginLayoutParams();
            int leftMargin = scrollX;
            layoutParams.setMargins(leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            setLayoutParams(layoutParams);
        }
        else
        {
            MarginLayoutParams layoutParams = getMarginLayoutParams();
            int leftMargin = scrollX;
            int topMargin = scrollY;
            layoutParams.setMargins(leftMargin, topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            setLayoutParams(layoutParams);
        }

        // Lets the touch layer track the view's new position on screen.
        if (this.touchListener != null)
            this.touchListener.onPositionChanged();
    }

    @Override
    public void onScaleChanged()
    {
        // Intentionally Empty
    }

    @Override
    public void onNoSlotAvailable()
    {
        // The flag outlives this call so that refreshPlaceholder can report the error again; the
        // listener then gets an error followed by a finish with no bundle.
        noSlotAvailable = true;
        if (mListener != null)
            mListener.onError(MelsadexError.NoSlotAvailable);
        if (mListener != null)
            mListener.onFinish((Bundle) null);
    }

    @Override
    public void onUrlChanged()
    {
        resetViews(false);
        // Detached so that the next onPlaceholderUpdated sees no parent and adds the view again to
        // the new page's layout.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }

    public void scheduleOrientationChange()
    {
        // Runs 300 ms later on a Handler bound to the calling thread's Looper; when not
        // force-collapsed, it marks a show as requested and updates the placeholder, so the
        // resulting onPlaceholderUpdated expands the view again.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ConsoleLog.d("WebViewNativeVidLayout", "orientationChanged");
                if (forcedCollapse)
                {
                    webViewProxy.hidePlaceholder(0);
                }
                else
                {
                    showPlaceholderRequested = true;
                    updateMaxHeight();
                    webViewProxy.updatePlaceholder((int) (getHeaderFooterHeight() / mDensity));
                }
            }
        }, 300);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        // ACTION_UP returns false so the event reaches views underneath; ACTION_MOVE either goes
        // to the parent container or scrolls the WebView; all other actions are consumed.
        switch (event.getAction())
        {
            default:
                break;
            case MotionEvent.ACTION_UP:
                //Bubble up
                return false;
            case MotionEvent.ACTION_MOVE:
                if (configuration != null && parentContainer != null)
                {
                    MotionEvent containerEvent = MotionEvent.obtain(event);
                    int[] location = new int[2];
                    parentContainer.getLocationOnScreen(location);
                    // The raw screen Y minus the container's screen Y gives Y in the container's
                    // own coordinates, e.g. raw 900 with the container at 300 gives 600.
                    float y = containerEvent.getRawY() - location[1];
                    containerEvent.setLocation(containerEvent.getX(), y);
                    parentContainer.onTouchEvent(containerEvent);
                    //Bubble up
                    return false;
                }
                else if (this.webView != null)
                {
                    // Finger moving down gives a negative delta that scrolls up; clamped so
                    // scrollY stops at 0, e.g. scrollY 10, lastTouchY 100, current Y 130 gives
                    // -30, clamped to -10.
                    int delta = (int) ((int) lastTouchY - event.getY());
                    if (webView.getScrollY() + delta < 0)
                    {
                        delta = -webView.getScrollY();
                    }
                    this.webView.scrollBy(0, delta);
                }

                //Intercept
                return true;
        }
        //Intercept
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // When a parent container is set, a copy of every intercepted event is fed to it with Y
        // made relative to the container, before the normal interception decision.
        if (configuration != null && parentContainer != null)
        {
            MotionEvent containerEvent = MotionEvent.obtain(event);
            int[] location = new int[2];
            parentContainer.getLocationOnScreen(location);
            containerEvent.setLocation(event.getX(), containerEvent.getRawY() - location[1]);
            parentContainer.onTouchEvent(containerEvent);
        }
        switch (event.getAction())
        {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                // Remember where the touch started to scroll the WebView on move
                lastTouchY = event.getY();
        }
        // Interception itself is left to the superclass; this method only records and forwards
        // events.
        return super.onInterceptTouchEvent(event);
    }

    // endregion

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);
    }

    // region View Layout
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (this.webView != null)
            setViewLayoutParams(placeholderLeft, placeholderTop - webView.getScrollY(), placeholderWidth, placeholderHeight);
    }
    // endregion

    // region Setter/Getter
    public MelsadexObservableWebView.OnScrollChangedCallback getScrollChangedCallback()
    {
        // The proxy also implements the scroll and client-listener interfaces, so callers hook it
        // into their WebView directly.
        return webViewProxy;
    }

    public MelsadexWebViewClientListener getWebViewClientListener()
    {
        return webViewProxy;
    }

    public MelsadexJavascriptInterface getJavascriptInterface()
    {
        // Without a bound WebView no JavaScript interface is offered.
        if (webView == null)
            return null;
        return webViewProxy;
    }
    // endregion

    // region Private
    private void setViewLayoutParams(int left, int top, int width, int height)
    {
        // Nothing changes while the view is force-collapsed.
        if (forcedCollapse) return;
        ConsoleLog.d("WebViewNativeVidLayout", "given : top:" + top + " width:" + width + " height:" + height);

        mOptimalHeight = height;
        mVideoContainerOptimalHeight = height;

        getMarginLayoutParams().leftMargin = left;
        getLayoutParams().width = width;

        // The video container gets the placeholder height minus the header/footer, e.g. 400 px
        // with 80 px of header/footer leaves 320 px.
        mVideoContainerOptimalHeight -= getHeaderFooterHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setTranslationY(top);
        else
            getMarginLayoutParams().topMargin = top;

        // Only while collapsed with an empty video container: keeps the outer height and gives the
        // container its new optimal height.
        if (this.getHeight() == sCollapsedHeight && mVideoContainer.getHeight() == 0)
            setHeight(getHeight(), mVideoContainerOptimalHeight);

        requestLayout();

        ConsoleLog.d("WebViewNativeVidLayout", "setViewLayoutParams width: " + width + " height: " + height + " left: " + left + " top: " + top
                + " mVideoContainerOptimalHeight: " + mVideoContainerOptimalHeight + " mOptimalHeight" + mOptimalHeight);

        if (mListener != null)
            mListener.onLayoutUpdated();
    }

    /**
     * Returns the custom parent container if set, otherwise the first FrameLayout or RelativeLayout
     * ancestor of the given view that is not a ScrollView.
     */
    @Nullable
    private ViewGroup findParentContainer(ViewGroup v)
    {
        ViewGroup p = (ViewGroup) v.getParent();
        // A custom container wins even when the WebView has no parent.
        if (customParentContainer != null)
            return customParentContainer;
        if (p == null)
            return null;
        do
        {
            if (p instanceof FrameLayout || p instanceof RelativeLayout)
            {
                // ScrollView extends FrameLayout, so it has to be excluded inside the FrameLayout
                // check.
                if (!(p instanceof ScrollView))
                    return p;
            }
            // Reaching the root without a match gives null.
            if (p.getParent() == null)
                return null;
        }
        while (p != null && ((p = (ViewGroup) p.getParent()) != null));
        return p;
    }

    private void updateMaxHeight()
    {
        if (!jsReady)
            return;

        // Stays 0 when there is neither a WebView nor a parent container, and 0 is then sent to
        // the page.
        int maxHeight = 0;
        if (webView != null && parentContainer == null)
        {
            maxHeight = (int) (webView.getHeight() / mHeightRatio);
        }
        else if (parentContainer != null)
        {
            // Container height is divided by the height ratio and then by density, e.g. 1200 px
            // with ratio 2 and density 2 gives 600 px and is sent as 300.
            maxHeight = (int) (parentContainer.getHeight() / mHeightRatio);
        }
        this.webViewProxy.setMaxHeight((int) (maxHeight / mDensity));
    }
    // endregion

}
