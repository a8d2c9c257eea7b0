/*
 * Shows a video ad inside a ListView or RecyclerView. It wraps or reuses the host's adapter so the
 * list reserves an ad row at the configured position. The adapter hands over the bound ad row
 * through onViewChanged and takes it back through onRestoreState. While the row is bound, the
 * container configures it, watches global layout and scroll changes, and starts or pauses playback
 * through refreshVisibility. expand and collapse pass through STATE_OPENING or STATE_CLOSING to
 * STATE_OPEN or STATE_CLOSE, animating only when a row is bound, and a narrow media file in
 * landscape forces the row collapsed and blocks expansion. When the host leaves the window, the
 * whole container is cleaned.
 */
package tv.melsadex.sdk.adContainer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import tv.melsadex.adserver.adData.MediaFile;
import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.Constants;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContainer.adapter.BaseRecyclerViewAdapter;
import tv.melsadex.sdk.adContainer.adapter.DecoratedRecyclerViewAdapter;
import tv.melsadex.sdk.adContainer.adapter.MelsadexAdapter;
import tv.melsadex.sdk.adContainer.adapter.MelsadexListViewAdapter;
import tv.melsadex.sdk.adContainer.adapter.MelsadexSpanSizeLookup;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.ui.view.AdapterAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.VideoView;
import tv.melsadex.sdk.adContent.ui.view.componentView.CloseButtonView;
import tv.melsadex.sdk.adContent.ui.view.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContent.util.CountdownListener;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.publisher.MelsadexRecyclerViewAdapter;
import tv.melsadex.sdk.publisher.MelsadexWebViewClientListener;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.VisibilityChecker;
import tv.melsadex.utils.MelsadexError;
import tv.melsadex.utils.MelsadexRes;

/**
 * Receives host attach and detach events, ad-move notifications from the adapter, video surface
 * callbacks and countdown events. Most of them end in refreshVisibility or updateLayout.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ExpandableAdapterAdContainer extends FullAdContainer implements View.OnAttachStateChangeListener, AdMovedListener, VideoView.VideoViewCallback, CountdownListener {

    /* Member Variables */
    public int state = STATE_CLOSE;
    /**
     * Holds the ListView or RecyclerView given to the constructor or to restoreView. setupAdapter
     * reads it to wrap or reuse its adapter, so it must be assigned before that call.
     */
    protected ViewGroup hostView;
    /**
     * Non-null only between onViewChanged and onRestoreState, while the adapter has a bound ad
     * row, which is why almost every method checks it for null first.
     */
    protected AdapterAdContentVideoView adContentVideoView;
    /**
     * Set in setupAdapter to a wrapper around the publisher adapter or to the publisher adapter
     * itself. It reports whether the ad row is visible and is told whether the ad is inserted.
     */
    protected MelsadexAdapter melsadexAdapter;
    /**
     * Computed in updateLandscapeRatio. When true, expand does nothing, updateLayout collapses the
     * view and isViewableWithOffset returns false.
     */
    protected boolean isNarrowInLandscape;

    /**
     * A single instance is created in the constructor, so registerViewListener can remove the same
     * reference before adding it and the observer never holds it twice.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Captured in onRestoreState when a row is recycled, and reapplied in onViewChanged when the
     * state is STATE_OPEN, so a rebound row reopens at its earlier height.
     */
    protected int savedHeight;
    protected int savedVideoContainerHeight;
    /**
     * True between onViewChanged and onRestoreState; addViewListener reads it to decide whether
     * the slot counts as reached.
     */
    public boolean viewAttached = false;
    protected int savedWidth;
    /**
     * Created lazily in attachAdContentView. reset and unregisterViewListener stop it and set it
     * to null, so the next attach builds a new one.
     */
    protected ApplicationVisibility applicationVisibility;
    /**
     * Kept from the configuration so restoreView can rebuild the adapter wrapper at the same
     * position.
     */
    protected int adPosition;
    /**
     * Keeps registerViewListener idempotent and lets unregisterViewListener skip its work when
     * nothing was registered.
     */
    private boolean viewListenerSet;
    /**
     * Starts at 0, so the first onLayoutChanged with a defined portrait or landscape orientation
     * always recomputes the landscape ratio.
     */
    private int lastOrientation;


    /**
     * Fails fast for hosts the SDK cannot drive. A host that is neither a ListView nor a
     * RecyclerView gets a ClassCastException. setupAdapter then throws a NullPointerException for
     * a missing adapter and an IllegalArgumentException for a StaggeredGridLayoutManager.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public ExpandableAdapterAdContainer(@NonNull final Context context,
                                        @NonNull final AdContainerCallbacks callbacks,
                                        final ViewGroup hostView,
                                        @NonNull final MelsadexConfiguration configuration) {
        super(context, callbacks, configuration);
        // The display is kept for VisibilityChecker.isVisibleCollapsed in isViewableWithOffset.
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (!(hostView instanceof ListView) && !(hostView instanceof RecyclerView)) {
            throw new ClassCastException("The view given to Melsadex SDK is not an compatible view for this format");
        }
        this.hostView = hostView;
        adPosition = configuration.adPosition;
        setupAdapter(adPosition);
        // Lets onViewDetachedFromWindow clean the container when the host list leaves the window;
        // cleanContainer removes the listener again.
        this.hostView.addOnAttachStateChangeListener(this);
        slotAvailable = true;
        // The listener only forwards to onLayoutChanged. It is attached to the ad row's observer
        // later, in registerViewListener, once a row exists.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayoutChanged();
            }
        };
    }

    /**
     * Puts an ad-aware adapter between the host and its data. A ListView's BaseAdapter is always
     * wrapped in MelsadexListViewAdapter. A RecyclerView adapter is used as is if it already
     * extends MelsadexRecyclerViewAdapter and is otherwise wrapped in
     * DecoratedRecyclerViewAdapter. Either way the result is installed as melsadexAdapter and
     * given this container and the ad position.
     */
    private void setupAdapter(final int adPosition) {
        // ListView Requirement
        if (hostView instanceof ListView) {
            BaseAdapter adapter;
            try {
                // Any ListAdapter that is not a BaseAdapter fails this cast. The error is logged
                // and rethrown, so construction aborts.
                adapter = (BaseAdapter) ((ListView) hostView).getAdapter();
            } catch (final ClassCastException e) {
                ConsoleLog.e("ExpandableAdapterAdContainer", "The ListView adapter is not compatible with the Melsadex SDK. Please contact support@sdk-vendor.example");
                throw e;
            }
            if (adapter == null) {
                throw new NullPointerException("The ListView does not have an adapter");
            }
            // The wrapper receives the publisher's adapter and the list, and replaces the adapter
            // on the ListView on the next line.
            melsadexAdapter = new MelsadexListViewAdapter(context, adapter, (ListView) hostView);
            ((ListView) hostView).setAdapter((MelsadexListViewAdapter) melsadexAdapter);
        }
        else if (hostView instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) hostView).getAdapter();
            // An adapter that already extends MelsadexRecyclerViewAdapter is used in place and not
            // replaced.
            if (adapter instanceof MelsadexRecyclerViewAdapter) {
                try {
                    melsadexAdapter = (MelsadexRecyclerViewAdapter) adapter;
                } catch (final ClassCastException e) {
                    ConsoleLog.e("ExpandableAdapterAdContainer", "You need to extends your RecyclerView.Adapter from MelsadexRecyclerViewAdapter or BaseRecyclerViewAdapter");
                    throw e;
                }
            }
            else {
                if (adapter == null) {
                    throw new NullPointerException("The RecyclerView does not have an adapter");
                }
                // The decorator is given this container and the original adapter, then installed
                // on the RecyclerView in place of the publisher's adapter.
                melsadexAdapter = new DecoratedRecyclerViewAdapter(this, adapter);
                ((RecyclerView) hostView).setAdapter((DecoratedRecyclerViewAdapter) melsadexAdapter);
            }
            //Setup span size lookup to handle spanning of ad
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) hostView).getLayoutManager();
            // For grids, the current SpanSizeLookup is passed, together with the layout manager
            // and the ad position, into a MelsadexSpanSizeLookup that replaces it.
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(new MelsadexSpanSizeLookup((GridLayoutManager) layoutManager,
                        ((GridLayoutManager) layoutManager).getSpanSizeLookup(), adPosition));
            }
            else if (layoutManager instanceof StaggeredGridLayoutManager) {
                // Staggered grids are rejected during construction rather than left to fail later.
                throw new IllegalArgumentException("The StaggeredGridLayoutManager is not compatible with the Melsadex SDK. Please contact support@sdk-vendor.example");
            }
        }
        // Only BaseRecyclerViewAdapter subclasses accept an ad-move listener; other adapters never
        // report moves to this container.
        if (melsadexAdapter instanceof BaseRecyclerViewAdapter) {
            ((BaseRecyclerViewAdapter) melsadexAdapter).setAdMovedListener(this);
        }
        // Every accepted host type leaves melsadexAdapter non-null at this point, because the
        // constructor and restoreView only pass a ListView or RecyclerView.
        melsadexAdapter.setAdContainer(this);
        melsadexAdapter.setAdPosition(adPosition);
    }

    /**
     * Content can arrive after the adapter has already bound the ad row. In that case the row is
     * configured, laid out and marked inserted at once, instead of waiting for the next
     * onViewChanged.
     */
    @Override
    public void setAdContent(@NonNull AdContent adContent) {
        super.setAdContent(adContent);
        // only when the ad view is already bound
        if (adContentVideoView != null) {
            // For a ListView, the row is configured here before attachAdContentView, which
            // configures it again for non-fullscreen content.
            if (hostView instanceof ListView && getAdContent() != null) {
                adContentVideoView.configure(getAdContent().getAdContentData());
                adContentVideoView.setMaxHeight(configuration.maxHeight);
                adContentVideoView.setRatio(getAdContent().getAdContentData().getMediaFile());
            }
            attachAdContentView();
            melsadexAdapter.setAdInserted(true);
            // Registers this container as the row's layout listener only once, so repeated
            // setAdContent calls do not replace an existing listener.
            if (adContentVideoView.getLayoutListener() == null) {
                adContentVideoView.setLayoutListener(this, false);
            }
        }
    }

    /**
     * Configures the bound row with the content's data, max height and media file ratio, lays it
     * out, and hands playback control to the content. Without content, or with fullscreen content,
     * only the layout is updated. It then refreshes visibility, restores controls when open, and
     * starts listening to screen state.
     */
    @Override
    public void attachAdContentView() {
        if (adContentVideoView == null) {
            ConsoleLog.d("ExpandableAdapterAdContainer", "setView null layout mState:" + state);
            return;
        }
        ConsoleLog.d("ExpandableAdapterAdContainer", "setView");

        if (getAdContent() == null || getAdContent().isFullscreen()) {
            updateLayout();
        }
        else {
            if (adContentVideoView != null) {
                adContentVideoView.configure(getAdContent().getAdContentData());
                adContentVideoView.setMaxHeight(configuration.maxHeight);
                adContentVideoView.setRatio(getAdContent().getAdContentData().getMediaFile());
            }
            updateLayout();
            getAdContent().setPlaybackControl(adContentVideoView);
        }
        refreshVisibility();

        // A row rebound while the ad is open gets its countdown and controls back here; a closed
        // row gets them later from onAdOpened.
        if (state == STATE_OPEN) {
            registerControls();
        }
        // listen to application status
        if (applicationVisibility == null) {
            // After the user unlocks the device, playback is reevaluated; when the screen turns
            // off, a playing ad is skipped.
            applicationVisibility = new ApplicationVisibility(context, new ApplicationVisibility.VisibilityListener() {
                @Override
                public void onUserPresent() {
                    refreshVisibility();
                }

                @Override
                public void onScreenOff() {
                    if (getAdContent() != null && getAdContent().isPlaying()) {
                        getAdContent().skipPlayback();
                    }
                }
            });
        }
    }

    /* Public Methods */
    @Override
    public void expand() {
        // Nothing happens without content, while already open or opening, or while narrow in
        // landscape.
        if (getAdContent() == null || state == STATE_OPEN || state == STATE_OPENING || isNarrowInLandscape) {
            return;
        }
        final AdContent content = getAdContent();
        ConsoleLog.d("ExpandableAdapterAdContainer", "showAdContainer");
        // Expansion is animated only when a row is bound and the adapter reports the ad row
        // visible. Otherwise the state jumps to STATE_OPEN and the expand callbacks fire
        // synchronously.
        if (adContentVideoView != null && melsadexAdapter.isAdVisible()) {
            // STATE_OPENING makes refreshVisibility and isViewableWithOffset ignore layout passes
            // that happen during the animation.
            state = STATE_OPENING;
            melsadexAdapter.setAdInserted(true);
            // Controls stay hidden while the row grows; onAdOpened makes them visible again.
            adContentVideoView.setControlVisibility(View.INVISIBLE);
            registerViewListener();
            adContentVideoView.expand(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    content.onWillExpand();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // the view may have been detached during the animation
                    if (adContentVideoView == null) {
                        return;
                    }
                    onAdOpened();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        else {
            // Set before onAdOpened, so that if no row is bound, a later onViewChanged treats the
            // ad as open and restores the saved height.
            state = STATE_OPEN;
            melsadexAdapter.setAdInserted(true);
            content.onWillExpand();
            onAdOpened();
        }
    }

    @Override
    public void collapse() {
        // Without a bound row, collapse is a no-op and the state is left unchanged.
        if (adContentVideoView == null) {
            return;
        }
        melsadexAdapter.setAdInserted(false);
        // STATE_CLOSING, unlike STATE_OPENING, lets notifyAdContainerClosed finish the close; if
        // expand runs before the animation ends, that close is dropped.
        state = STATE_CLOSING;
        // In narrow landscape the row is already forced collapsed, so the collapse callbacks fire
        // at once without animating.
        if (isNarrowInLandscape) {
            if (getAdContent() != null) {
                getAdContent().onWillCollapse();
            }
            if (applicationVisibility != null) {
                applicationVisibility.stop();
            }
            notifyAdContainerClosed();
            return;
        }
        // onWillCollapse fires when the animation starts and onDidCollapse fires at its end,
        // through notifyAdContainerClosed.
        adContentVideoView.collapse(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ConsoleLog.d("ExpandableAdapterAdContainer", "closeAdContainer start");
                if (getAdContent() != null) {
                    getAdContent().onWillCollapse();
                }
                if (applicationVisibility != null) {
                    applicationVisibility.stop();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ConsoleLog.d("ExpandableAdapterAdContainer", "closeAdContainer end");
                notifyAdContainerClosed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Finishes an expansion. The state becomes STATE_OPEN even when the row was recycled during
     * the animation; controls, layout, visibility and onDidExpand follow only when a row is still
     * bound.
     */
    private void onAdOpened() {
        state = STATE_OPEN;
        // the view may have been detached during the animation
        if (adContentVideoView == null) {
            return;
        }
        // registerControls reads adContentVideoView directly, so it must come after the null check
        // above.
        registerControls();
        ConsoleLog.d("ExpandableAdapterAdContainer", "onOpen");
        updateLayout();
        refreshVisibility();
        adContentVideoView.setControlVisibility(View.VISIBLE);
        if (getAdContent() != null) {
            getAdContent().onDidExpand();
        }
    }

    /**
     * When an expand started after this close began, the state is STATE_OPENING. The close
     * callbacks are then skipped so the pending expansion is not overwritten.
     */
    private void notifyAdContainerClosed() {
        if (state == STATE_OPENING) {
            return;
        }
        state = STATE_CLOSE;
        if (adContentVideoView != null) {
            adContentVideoView.setCollapsed();
        }
        if (getAdContent() != null) {
            ConsoleLog.d("ExpandableAdapterAdContainer", "getAdContent.adContainerDidClose");
            getAdContent().onDidCollapse();
        }
    }

    /**
     * Compares the media file's width divided by its height with DEFAULT_VERTICAL_MIN_RATIO. Below
     * the minimum, narrowness follows the orientation: true in landscape, false in portrait. At or
     * above it, narrowness is always false. Missing content data or a missing media file throws a
     * NullPointerException, which is logged and leaves the previous value in place.
     */
    private void updateLandscapeRatio() {
        if (getAdContent() == null) {
            return;
        }
        try {
            boolean landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            MediaFile mediaFile = getAdContent().getAdContentData().getMediaFile();
            if (mediaFile.width / mediaFile.height < Constants.DEFAULT_VERTICAL_MIN_RATIO) {
                isNarrowInLandscape = landscape;
            }
            else {
                isNarrowInLandscape = false;
            }
        } catch (final NullPointerException e) {
            ConsoleLog.w("ExpandableAdapterAdContainer", "Unable to get ratio from adContent");
        }
    }

    /**
     * Reset AdContainer without removing the adContainer
     */
    @Override
    public void reset() {
        if (adContentId != null) {
            ConsoleLog.d("ExpandableAdapterAdContainer", "#" + Integer.toString(adContentId) + " resetAdContainer");
        }
        // Unregistering first also stops the screen-state listener when a view listener was set;
        // the check below covers the case where none was.
        unregisterViewListener();
        if (adContentVideoView != null) {
            adContentVideoView.resetViews(false);
            adContentVideoView.setCollapsed();
        }
        if (getAdContent() != null) {
            // Playback is paused before the content is removed from this container.
            getAdContent().onPause();
            removeAdContent();
        }
        ConsoleLog.d("ExpandableAdapterAdContainer", "resetAdContainer to STATE_CLOSE");
        state = STATE_CLOSE;

        if (applicationVisibility != null) {
            applicationVisibility.stop();
            applicationVisibility = null;
        }
        // Lets the next onViewChanged or addViewListener report the slot as reached again.
        slotReached = false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void cleanContainer() {
        // Runs the base cleanup first, then tears down listeners, the row's views and the content.
        super.cleanContainer();
        if (adContentId != null) {
            ConsoleLog.d("ExpandableAdapterAdContainer", "#" + Integer.toString(adContentId) + " cleanAdContainer");
        }
        else {
            ConsoleLog.d("ExpandableAdapterAdContainer", "# null adContentId");
        }
        unregisterViewListener();
        if (applicationVisibility != null) {
            applicationVisibility.stop();
        }
        if (adContentVideoView != null) {
            adContentVideoView.cleanView();
        }
        ConsoleLog.d("ExpandableAdapterAdContainer", "cleanAdContainer to STATE_CLOSE");
        state = STATE_CLOSE;
        //Force list view to update foreach view position
        melsadexAdapter.setAdInserted(false);
        melsadexAdapter.notifyDataSetChangedDelegated();
        melsadexAdapter.notifyDataSetInvalidatedDelegated();
        if (getAdContent() != null) {
            // The end screen is hidden before the content is removed.
            getAdContent().onEndScreenHidden();
            removeAdContent();
        }
        if (hostView != null) {
            // Removing the attach listener keeps a later detach of the host from running this
            // cleanup again.
            hostView.removeOnAttachStateChangeListener(this);
        }
    }

    @Override
    public void restoreView(final ViewGroup view) {
        ConsoleLog.d("ExpandableAdapterAdContainer", "externalViewRestore");
        if (!(view instanceof ListView)) {
            new ClassCastException("View passed to onViewRecreated is not an instance of ListView, unable to restore Ad").printStackTrace();
            return;
        }
        this.hostView = view;
        setupAdapter(adPosition);

        if (getAdContent() != null) {
            melsadexAdapter.setAdInserted(true);
        }
        refreshVisibility();
    }

    /**
     * Called by the OnGlobalLayoutListener registered on the ad view.
     * Updates the layout and the visibility status when the layout changed.
     */
    public void onLayoutChanged() {
        if (getAdContent() == null || getAdContent().isFullscreen()) {
            return;
        }

        // The old value lets a change in narrowness trigger a relayout even while the ad is
        // closed.
        boolean oldValueNarrowness = isNarrowInLandscape;
        // Orientation is only re-read when it differs from the last seen value, so most layout
        // passes skip the ratio computation.
        if (lastOrientation != context.getResources().getConfiguration().orientation) {
            lastOrientation = context.getResources().getConfiguration().orientation;
            updateLandscapeRatio();
        }

        if (adContentVideoView != null) {
            // forcedCollapse mirrors narrowness. When it is set, the row is collapsed and the
            // visibility refresh below is skipped for this pass.
            adContentVideoView.forcedCollapse = isNarrowInLandscape;
            if (adContentVideoView.forcedCollapse) {
                adContentVideoView.setCollapsed();
                return;
            }
        }

        if (state == STATE_OPEN || oldValueNarrowness != isNarrowInLandscape) {
            if (adContentVideoView != null) {
                updateLayout();
            }
        }

        refreshVisibility();
    }

    /**
     * Refresh visible status, and start/pause playback
     * according to visibility and open/closed status of the container
     *
     * @param surfaceAvailable true if any surface available
     */
    @Override
    public void onSurfaceChanged(final boolean surfaceAvailable) {
        ConsoleLog.d("ExpandableAdapterAdContainer", "onPlayerChange surfaceAvailable: " + surfaceAvailable);
        refreshVisibility();
    }

    @Override
    public boolean isVisible() {
        // Applies no offset to the ad's viewability threshold.
        return isViewableWithOffset(0, false);
    }

    /**
     * Returns false without content, without a bound row or video container, during either
     * transition, in narrow landscape, or when the adapter reports the ad row hidden. Otherwise a
     * closed ad is checked as collapsed against the display, and an open ad with the basic check.
     * Both checks use the content's threshold and the given offset.
     */
    public boolean isViewableWithOffset(final int offset, final boolean checkVisibility) {
        // If the video relative layout is not displayed on the screen or empty
        if (getAdContent() == null
                || adContentVideoView == null
                || adContentVideoView.getVideoContainer() == null
                || state == STATE_OPENING
                || state == STATE_CLOSING
                || isNarrowInLandscape) {
            return false;
        }

        if (melsadexAdapter != null && !melsadexAdapter.isAdVisible()) {
            return false;
        }

        return (state == STATE_CLOSE)
                ? VisibilityChecker.isVisibleCollapsed(display, adContentVideoView, getAdContent().getAdContentData().getContentValues().getThreshold(), offset)
                : VisibilityChecker.isVisibleBasic(adContentVideoView, getAdContent().getAdContentData().getContentValues().getThreshold(), offset);
    }


    @Override
    public void openFullscreen() {
        // The activity receives the fullscreen type and the ad content id. FLAG_ACTIVITY_NEW_TASK
        // is required by Android when starting an activity from a context that may not be an
        // Activity.
        Intent fullscreenIntent = new Intent(context, FullscreenActivity.class);
        fullscreenIntent.putExtra(FullscreenActivity.fullscreenTypeExtra, 3);
        fullscreenIntent.putExtra("adcontent_id", adContentId);
        fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(fullscreenIntent);
    }

    @Override
    public MelsadexObservableWebView.OnScrollChangedCallback getScrollChangedCallback() {
        return null;
    }

    @Override
    public MelsadexWebViewClientListener getWebViewClientListener() {
        return null;
    }

    @Override
    public MelsadexJavascriptInterface getJavascriptInterface() {
        return null;
    }

    @Override
    public void notifyPublisherLoad() {

    }

    /**
     * Reports slot availability to the callbacks. onSlotReached fires at most once while a row is
     * bound and attached. When the row is missing or detached, the flag is cleared so a later call
     * can report the slot reached again.
     */
    @Override
    public void addViewListener() {
        callbacks.onSlotAvailability(0);
        if (slotAvailable) {
            callbacks.onSlotAvailability(1);
            if (adContentVideoView != null && viewAttached && !slotReached) {
                slotReached = true;
                callbacks.onSlotReached();
            }
            else if (adContentVideoView == null || !viewAttached) {
                slotReached = false;
            }
        }
    }

//---------------------------------------------------------------------------------------------------------------------------------------------//


    public void registerViewListener() {
        if (adContentVideoView == null) {
            return;
        }
        if (viewListenerSet) {
            ConsoleLog.d("ExpandableAdapterAdContainer", "ViewListener already set");
            return;
        }
        ConsoleLog.d("ExpandableAdapterAdContainer", "setViewListener");

        adContentVideoView.setTouchListener(hostView, this);
        // Update visibility status on layout changes
        ViewTreeObserver mObserver = adContentVideoView.getViewTreeObserver();
        // Removing before adding keeps one registration even if the observer still holds the
        // listener. The removal method was renamed in Jelly Bean, hence the version check.
        if (mObserver.isAlive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            }
            else {
                mObserver.removeGlobalOnLayoutListener(globalLayoutListener);
            }
            mObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }
        viewListenerSet = true;
    }

    @SuppressWarnings("deprecation")
    protected void unregisterViewListener() {
        if (!viewListenerSet) {
            return;
        }
        ConsoleLog.d("ExpandableAdapterAdContainer", "removeViewListener");

        if (applicationVisibility != null) {
            applicationVisibility.stop();
            applicationVisibility = null;
        }
        if (adContentVideoView != null) {
            ViewTreeObserver mObserver = adContentVideoView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            }
            else {
                mObserver.removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
        viewListenerSet = false;
    }

    /**
     * Sizes the row for the current state. A forced collapse or narrow landscape always collapses
     * it. An open ad is sized to the host and expanded. During transitions the row is left alone
     * so the running animation controls its size. A closed ad is resized only once a ratio is set,
     * then collapsed.
     */
    protected void updateLayout() {
        if (adContentVideoView == null) {
            return;
        }

        if (adContentVideoView.forcedCollapse || isNarrowInLandscape) {
            adContentVideoView.setCollapsed();
            return;
        }

        switch (state) {
            case STATE_OPEN:
                adContentVideoView.updateSize(hostView);
                adContentVideoView.setExpanded();
                break;
            case STATE_OPENING:
            case STATE_CLOSING:
                break;
            case STATE_CLOSE:
            default:
                if (adContentVideoView.getRatio() != null) {
                    adContentVideoView.updateSize(hostView);
                }
                adContentVideoView.setCollapsed();
                break;
        }
    }

    /**
     * Refresh visible status, and start/pause playback
     * according to visibility and open/closed status of the container
     * This method checks visibility
     */
    protected void refreshVisibility() {
        if (getAdContent() == null || getAdContent().isFullscreen() || adContentVideoView == null) {
            return;
        }
        if (state == STATE_CLOSING || state == STATE_OPENING) {
            return;
        }
        updateLandscapeRatio();
        updatePlayerState(isVisible(), false);
    }

    /**
     * Callers guarantee a bound row, since the close button is looked up on it by resource name.
     * When both the button and the content exist, the content's countdown is attached to the
     * button's countdown view with this container as the listener.
     */
    protected void registerControls() {
        ConsoleLog.i("ExpandableAdapterAdContainer", "registerControls");
        CloseButtonView closeButtonView = (CloseButtonView) adContentVideoView.findViewById(MelsadexRes.getResId(context, "id", "melsadex_close_button"));
        if (closeButtonView != null && getAdContent() != null) {
            ConsoleLog.i("ExpandableAdapterAdContainer", "registerSkipTextView");
            getAdContent().addCountdown(closeButtonView.getCountDownView(), this);
        }

        adContentVideoView.setControlVisibility(View.VISIBLE);
        registerViewListener();
    }

//---------------------------------------------------------------------------------------------------------------------------------------------//


    @Override
    public void onError(final MelsadexError error) {
        // NoSlotAvailable is reported as availability -1 even without content; other errors reach
        // the callbacks only while content is present.
        if (error.equals(MelsadexError.NoSlotAvailable)) {
            callbacks.onSlotAvailability(-1);
        }
        else if (getAdContent() != null) {
            callbacks.onContainerError(error);
        }
    }

    // Callback when the Ad Content is ready
    @Override
    public void onReady() {
        refreshVisibility();
    }

    public void onResize() {
        updateLayout();
    }

    @Override
    public void onViewChanged(final View view) {
        String log = "viewAttached";
        if (!slotReached) {
            slotReached = true;
            callbacks.onSlotReached();
        }
        viewAttached = true;
        adContentVideoView = (AdapterAdContentVideoView) view;
        adContentVideoView.setVisibility(View.VISIBLE);
        adContentVideoView.setHostView(hostView);
        attachAdContentView();
        if (getAdContent() == null || isNarrowInLandscape) {
            log += " setCollapsed";
            adContentVideoView.setCollapsed();
            registerViewListener();
            ConsoleLog.d("ExpandableAdapterAdContainer", log);
            return;
        }
        if (getAdContent().isFullscreen()) {
            return;
        }
        registerViewListener();
        switch (state) {
            case STATE_OPEN:
                log += " STATE_OPEN";
                ConsoleLog.d("ExpandableAdapterAdContainer", "setHeight : mSavedHeight: " + savedHeight + " mSavedVideoContainerHeight:" + savedVideoContainerHeight);
                adContentVideoView.setHeight(savedHeight, savedVideoContainerHeight);
                break;
            case STATE_OPENING:
                log += " STATE_OPENING";
                state = STATE_OPEN;
                log += " to STATE_OPEN";
                break;
            case STATE_CLOSE:
                log += " STATE_CLOSE";
                break;
            case STATE_CLOSING:
                log += " STATE_CLOSING";
                // An interrupted close is finished here with onDidCollapse, then execution falls
                // through to the default break.
                state = STATE_CLOSE;
                log += " to STATE_CLOSE";
                if (getAdContent() != null) {
                    getAdContent().onDidCollapse();
                }
                log += " call adContainerDidClose";
            default:
                break;
        }
        ConsoleLog.d("ExpandableAdapterAdContainer", log);
    }

    /**
     * Recycle the AdapterAdContentVideoView
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onRestoreState(final Bundle savedState) {
        // Runs when the ad row is recycled; the bundle is not read.
        ConsoleLog.d("ExpandableAdapterAdContainer", "viewDetached");
        if (!viewAttached) {
            return;
        }
        String log = "viewDetached";
        // Sizes are saved only when the row is not force-collapsed, so collapsed dimensions never
        // overwrite the expanded ones restored in onViewChanged.
        if (!adContentVideoView.forcedCollapse) {
            savedHeight = adContentVideoView.getOptimalHeight();
            savedVideoContainerHeight = adContentVideoView.getVideoContainerOptimalHeight();
            savedWidth = adContentVideoView.getWidth();
        }

        adContentVideoView = null;
        viewAttached = false;
        unregisterViewListener();

        switch (state) {
            case STATE_OPEN:
                log += " STATE_OPEN";
                break;
            case STATE_OPENING:
                log += " STATE_OPENING";

                // An interrupted expansion counts as open, and the player is updated as not
                // visible since no row is bound.
                state = STATE_OPEN;
                log += " to STATE_OPEN";

                updatePlayerState(false, true);
                break;
            case STATE_CLOSE:
                log += " STATE_CLOSE";

                break;
            case STATE_CLOSING:
                log += " STATE_CLOSING";

                // An interrupted close is completed here, because the collapse animation on the
                // recycled row will not call notifyAdContainerClosed.
                state = STATE_CLOSE;
                if (getAdContent() != null) {
                    getAdContent().onDidCollapse();
                }
                log += " to STATE_CLOSE";
                break;
            default:
                break;
        }
        ConsoleLog.d("ExpandableAdapterAdContainer", log);
    }

    @Override
    public void onSaveState() {
        //nop
    }

    @Override
    public void onClose() {
        //nop
    }

    @Override
    public void onVideoReset() {
        //nop
    }

    @Override
    public void onScrollUpdate() {
        // Scroll events during an animation are ignored, like layout passes.
        if (state != STATE_OPENING && state != STATE_CLOSING) {
            refreshVisibility();
        }
    }

    /**
     * Make video view skippable
     */
    @Override
    public void onSkipAvailable() {
        // Shows the skip button only while a row is bound; otherwise the call is dropped.
        if (adContentVideoView != null) {
            adContentVideoView.displaySkipButton(true);
        }
    }

//--------------------------------------------------------------------------------------------------------------------------//

    @Override
    public void updateSpanPosition(final int spanPosition) {
        // Only grid RecyclerViews react. An existing MelsadexSpanSizeLookup is moved to the new
        // position; any other lookup is wrapped in a new one at that position.
        if (hostView instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) hostView).getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
                if (lookup instanceof MelsadexSpanSizeLookup) {
                    ((MelsadexSpanSizeLookup) lookup).setAdPosition(spanPosition);
                }
                else {
                    gridLayoutManager.setSpanSizeLookup(new MelsadexSpanSizeLookup(gridLayoutManager,
                            lookup, spanPosition));
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(final View view) {
        // nop
    }

    @Override
    public void onViewDetachedFromWindow(final View view) {
        // Countdowns are cancelled and the container cleaned only when content is present; with no
        // content, detaching does nothing.
        if (getAdContent() != null) {
            getAdContent().cancelCountdowns();
            cleanContainer();
        }
    }
}
