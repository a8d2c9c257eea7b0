/*
 * Runs an in-read ad inside a publisher-supplied view that animates between collapsed and
 * expanded, and plays or pauses the video by whether it is on screen. setAdContent configures the
 * view, attaches the content and sets the initial player state. addViewListener registers a
 * screen-state receiver and a global layout listener once, guarded by listening, and
 * unregisterListeners removes both. Layout changes, screen-on events, surface changes and the end
 * of the expand animation all lead to updateVisibility. That method reports the slot reached once,
 * then passes the current visibility to updatePlayerState. The expanded and animating flags are
 * shared by every path, and most size and playback updates are skipped while an animation runs.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.Constants;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.ui.view.AnimatedAdContentVideoView;
import tv.melsadex.sdk.adContent.ui.view.BaseInReadTopAdView;
import tv.melsadex.sdk.adContent.ui.view.VideoView;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.VisibilityChecker;
import tv.melsadex.utils.MelsadexError;

public class InReadTopAdContainer extends AdContainer implements VideoView.VideoViewCallback {
    public final static String TAG = InReadTopAdContainer.class.getSimpleName();

    /**
     * Held in a final field so that unregisterListeners removes the same instance that
     * addViewListener registered; a new instance would not match.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    protected AnimatedAdContentVideoView videoView;
    private ApplicationVisibility visibilityReceiver;
    /**
     * Set true only when the expand animation ends, and cleared when the collapse animation ends
     * and in reset.
     */
    private boolean expanded;
    /**
     * Set after playback is skipped on screen-off, on opening fullscreen and in onSaveState.
     * updateVisibility passes it to updatePlayerState once and then clears it.
     */
    private boolean needsRefresh;
    /**
     * The bundle stored by onRestoreState, handed back to the view by restoreView.
     */
    private Parcelable savedState;
    /**
     * True after onViewChanged and false after onRestoreState; setAdContent registers the
     * listeners only while it is true.
     */
    private boolean viewAttached;
    /**
     * While true, updateLayoutSize, onLayoutChanged's state setters, the live visibility check and
     * player updates all back off, so they do not fight the running animation.
     */
    private boolean animating;
    /**
     * Guards addViewListener and unregisterListeners so that each runs at most once per attach and
     * detach.
     */
    private boolean listening;

    public InReadTopAdContainer(@NonNull Context context, @NonNull AdContainerCallbacks containerCallbacks,
                                @NonNull BaseInReadTopAdView inReadTopAdView, @NonNull MelsadexConfiguration configuration) {
        super(context, containerCallbacks, configuration);
        WindowManager mWindowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        display = mWindowManager.getDefaultDisplay();
        videoView = inReadTopAdView;
        videoView.setCollapsed();
        slotAvailable = true;
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayoutChanged();
            }
        };
    }

    @Override
    public void setAdContent(@NonNull final AdContent adContent) {
        // The reset runs before super.setAdContent, so the previous content is paused and removed
        // and the view is collapsed before new content arrives.
        if (expanded) {
            reset();
        }
        super.setAdContent(adContent);
        // If the view is not attached yet, onViewChanged registers the listeners later.
        if (viewAttached) {
            addViewListener();
        }

        if (getAdContent() != null) {
            videoView.configure(getAdContent().getAdContentData());
            videoView.setMaxHeight(configuration.maxHeight);
            videoView.setRatio(getAdContent().getAdContentData().getMediaFile());
            // In-read content always starts muted.
            getAdContent().setMuted(true);
        }

        attachAdContentView();
        videoView.setLayoutListener(this, true);
        // Passes visible true and refresh false, in the same argument order that updateVisibility
        // uses.
        updatePlayerState(true, false);
    }


    @Override
    public void addViewListener() {
        if (listening) {
            return;
        }

        // Availability code 0 goes out before setup, and code 1 goes out after setup while
        // slotAvailable holds.
        callbacks.onSlotAvailability(0);
        ConsoleLog.d(TAG, "setContainerListener #" + adContentId);

        visibilityReceiver = new ApplicationVisibility(context, new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onUserPresent() {
                updateVisibility();
            }

            @Override
            public void onScreenOff() {
                if (getAdContent() != null && getAdContent().isPlaying()) {
                    getAdContent().skipPlayback();
                    // Marks the next updateVisibility to pass the refresh flag, so playback is
                    // refreshed once the user is back.
                    needsRefresh = true;
                }

            }
        });

        ViewTreeObserver viewTreeObserver = videoView.getViewTreeObserver();
        // Android throws IllegalStateException when adding to a ViewTreeObserver that is no longer
        // alive.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }
        listening = true;
        if (slotAvailable) {
            callbacks.onSlotAvailability(1);
        }
    }

    protected void unregisterListeners() {
        if (!listening) {
            return;
        }
        ConsoleLog.d(TAG, "removeViewListener");
        videoView.removeTouchListener();

        if (visibilityReceiver != null) {
            visibilityReceiver.stop();
        }

        ViewTreeObserver viewTreeObserver = videoView.getViewTreeObserver();
        // removeOnGlobalLayoutListener exists from API 16 onward; older devices only have the
        // deprecated removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
        } else {
            viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
        }
        listening = false;
    }

    @Override
    public void collapse() {
        // Set before the animation starts, so layout and visibility updates are skipped right away
        // until onAnimationEnd.
        animating = true;
        videoView.collapse(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getAdContent() != null) {
                    getAdContent().onWillCollapse();
                }

                // Screen events stop driving playback once the ad starts collapsing.
                if (visibilityReceiver != null) {
                    visibilityReceiver.stop();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The collapsed state is recorded only at the end of the animation, so layout code
                // sees the ad as expanded until then.
                expanded = false;
                animating = false;
                if (getAdContent() != null) {
                    getAdContent().onDidCollapse();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    protected void updateLayoutSize() {
        if (animating) {
            return;
        }

        // Both branches recompute the size, then apply the layout that matches the expanded flag.
        if (expanded) {
            videoView.updateSize(null);
            videoView.setExpanded();
        } else {
            videoView.updateSize(null);
            videoView.setCollapsed();
        }
    }

    @Override
    public void expand() {
        // A second expand while already expanded does nothing.
        if (expanded) {
            return;
        }
        ConsoleLog.d(TAG, "showAdContainer");
        videoView.expand(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getAdContent() != null) {
                    getAdContent().onWillExpand();
                }
                // Unlike collapse, animating is only set when the animation actually starts.
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expanded = true;
                animating = false;
                // After expanding, the size is set for the expanded layout, visibility is checked
                // again so playback can start, and the controls are shown.
                updateLayoutSize();
                updateVisibility();
                videoView.setControlVisibility(View.VISIBLE);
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
    public void attachAdContentView() {
        ConsoleLog.d(TAG, "setView");

        // A detached view is only logged; the content is still attached to it.
        if (!videoView.isAttached()) {
            ConsoleLog.i(TAG, "View is not attached");
        }

        if (getAdContent() != null) {
            getAdContent().attachToContainer(videoView);
        }
        updateLayoutSize();
        updateVisibility();
        if (expanded) {
            videoView.setControlVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reset() {
        // Listeners are removed first, so the layout changes made below do not trigger
        // onLayoutChanged through the global layout listener.
        unregisterListeners();

        videoView.resetViews(false);
        videoView.setCollapsed();
        if (getAdContent() != null) {
            // The content is paused before it is removed from the container.
            getAdContent().onPause();
            removeAdContent();
        }
        // Clearing slotReached lets the next content report reaching the slot again.
        slotReached = false;
        expanded = false;
        animating = false;
        if (visibilityReceiver != null) {
            visibilityReceiver.stop();
        }
    }

    @Override
    public void restoreView(ViewGroup parentViewGroup) {
        //restore the videoView
        if (!videoView.isAttached() && configuration.persistentView) {
            ConsoleLog.d(TAG, "externalViewRestore");
            if (getAdContent() == null) {
                videoView.setCollapsed();
                return;
            }
            videoView.setLayoutListener(this, true);
            // Restores the bundle stored by onRestoreState.
            videoView.onRestoreInstanceState(savedState);
            getAdContent().attachToContainer(videoView);

            if (expanded) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setExpanded();
            } else {
                videoView.setCollapsed();
            }
            videoView.configure(getAdContent().getAdContentData());
            videoView.setMaxHeight(configuration.maxHeight);
            videoView.setControlVisibility(View.VISIBLE);
        }
    }


    public void onLayoutChanged() {
        //nothing to update while collapsed with a valid size
        if (!expanded && videoView.isSizeValid()) {
            return;
        }
        // The visibility check still runs while animating; only the collapsed and expanded setters
        // below are skipped.
        videoView.onLayoutChange();

        updateVisibility();
        if (animating) {
            return;
        }

        // With no content, neither layout state is applied.
        if (getAdContent() != null && !expanded) {
            videoView.setCollapsed();
        } else if (getAdContent() != null) {
            videoView.setExpanded();
        }
    }

    @Override
    public void onSurfaceChanged(boolean isSurfaceAvailable) {
        ConsoleLog.d(TAG, "onPlayerChange surfaceAvailable: " + isSurfaceAvailable);
        if (!isSurfaceAvailable) {
            // A lost surface only clears the playing flag; a regained surface triggers a new
            // visibility check.
            playing = false;
        } else {
            updateVisibility();
        }
    }

    @Override
    public boolean isVisible() {
        // Uses live view bounds with zero offset.
        return checkVisibility(0, false);
    }

    /**
     * Checks whether the container is visible on screen.
     *
     * @param offset           offset passed to the visibility checker
     * @param useKnownBounds   when true, the check uses the computed container height
     * @return true if the condition is matched
     */
    public boolean checkVisibility(int offset, boolean useKnownBounds) {
        if (useKnownBounds) {
            // With no content and no known height, the height comes from the width divided by
            // DEFAULT_RATIO. For example, a ratio of 1.5 and a width of 1080 give 720, with any
            // fraction dropped by the int cast. With content that has a media file, the height is
            // recomputed on every call; otherwise the last value is kept.
            if (containerHeight == 0 && getAdContent() == null) {
                containerHeight = (int) (videoView.getWidth() / Constants.DEFAULT_RATIO);
            } else if (getAdContent() != null && getAdContent().getAdContentData().getMediaFile() != null) {
                containerHeight = videoView.getOptimalHeight();
            }

            // A threshold of 50 is used before any content exists, so the slot-reached check works
            // with no content.
            int threshold = getAdContent() == null ? 50
                    : getAdContent().getAdContentData().getContentValues().getThreshold();

            // The same height is passed for both height arguments.
            return VisibilityChecker.isVisibleCollapsedWithHeights(display, videoView,
                    threshold, offset, containerHeight, containerHeight);

        } else if (getAdContent() != null && videoView.getVideoContainer() != null && !animating) {
            // Collapsed views are checked against the display, while expanded views use the basic
            // check.
            if (!expanded) {
                return VisibilityChecker.isVisibleCollapsed(display, videoView,
                        getAdContent().getAdContentData().getContentValues().getThreshold(), offset);
            } else {
                return VisibilityChecker.isVisibleBasic(videoView,
                        getAdContent().getAdContentData().getContentValues().getThreshold(), offset);
            }
        }
        return false;
    }

    @Override
    public void openFullscreen() {
        Intent melsadexIntent = new Intent(context, FullscreenActivity.class);
        melsadexIntent.putExtra("adcontent_id", adContentId);
        // NEW_TASK lets the launch work even when the context is not an activity.
        melsadexIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(melsadexIntent);
        // When the user comes back from fullscreen, the next visibility update refreshes the
        // player.
        needsRefresh = true;
    }


    @Override
    public void notifyPublisherLoad() {
    }

    @Override
    public void onPlayerStarted() {
        //Not implemented here
    }

    @Override
    public void onPlayerStopped() {
        //Not implemented here
    }

    protected void updateVisibility() {
        // The slot reached event uses the known-bounds check and is sent at most once until reset
        // clears slotReached.
        if (!slotReached) {
            if (checkVisibility(0, true)) {
                slotReached = true;
                callbacks.onSlotReached();
            }
        }
        // The player is left alone when there is no content, an animation is running or the
        // content is fullscreen.
        if (getAdContent() == null || animating || getAdContent().isFullscreen()) {
            return;
        }
        updatePlayerState(isVisible(), needsRefresh);

        // The refresh request is used once.
        if (needsRefresh) {
            needsRefresh = false;
        }
    }


    @Override
    public void onReady() {
        ConsoleLog.d(TAG, "shouldCheckVisibility");
    }

    @Override
    public void onResize() {
    }

    @Override
    public void onError(MelsadexError error) {
        // NoSlotAvailable is reported as availability code -1 even without content; other errors
        // are forwarded only while content is set.
        if (error.equals(MelsadexError.NoSlotAvailable)) {
            callbacks.onSlotAvailability(-1);
        } else if (getAdContent() != null) {
            callbacks.onContainerError(error);
        }
    }

    @Override
    public void onViewChanged(View view) {
        viewAttached = true;
        // Marks the view as attached before registering listeners, so later content registers at
        // once in setAdContent.
        addViewListener();
    }

    @Override
    public void onRestoreState(@Nullable Bundle savedInstanceState) {
        // Treats the call as a detach: it marks the view unattached, keeps the bundle for
        // restoreView, drops the listeners and stops playback.
        viewAttached = false;
        savedState = savedInstanceState;
        unregisterListeners();
        if (getAdContent() != null && getAdContent().isPlaying()) {
            getAdContent().skipPlayback();
        }
        if (getAdContent() != null && !getAdContent().isFullscreen() && !animating) {
            // A persistent view keeps its content and expanded state for restoreView. Otherwise
            // the content is told it collapsed and the container is fully reset.
            if (configuration.persistentView) {
                ConsoleLog.d(TAG, "persisentDetached");
                animating = false;

                if (visibilityReceiver != null) {
                    visibilityReceiver.stop();
                }
            } else {
                getAdContent().onDidCollapse();
                reset();
            }
        } else {
            if (visibilityReceiver != null) {
                visibilityReceiver.stop();
            }
        }
    }

    @Override
    public void onClose() {
        ConsoleLog.d(TAG, "viewReady");
        // The content is muted only while a slot is available.
        if (getAdContent() != null && slotAvailable) {
            getAdContent().setMuted(true);
        }
    }

    @Override
    public void onSaveState() {
        ConsoleLog.d(TAG, "onSaveInstanceState");
        onResume();
        // Makes the next visibility update refresh the player.
        needsRefresh = true;
    }
}
