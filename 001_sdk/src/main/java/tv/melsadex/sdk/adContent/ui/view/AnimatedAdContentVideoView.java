/*
 * Animates the ad video view between a one-pixel collapsed height and adHeight by rewriting its
 * layout height on every frame. setViewHierarchy inflates the ad layout into this view and records
 * that it ran, and cleanView clears that record. expand and collapse each start a 700 ms Animation
 * and pass the caller's listener to it, while setCollapsed and setExpanded jump straight to the
 * end states. onLayoutChange reacts only to orientation changes, and onSizeChanged tells the
 * callback only about width changes.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.utils.MelsadexRes;

/**
 * This abstract class extends the AdContentVideoView and add the animation for expand/collapse the view
 */
public abstract class AnimatedAdContentVideoView extends AdContentVideoView {
    /**
     * Collapsed height in pixels: 1 rather than 0, and neither animation ever sets a height below
     * it.
     */
    public static final int sCollapsedHeight = 1;

    protected boolean viewHierarchySet = false;
    /**
     * Visibility applied by setViewHierarchy and setCollapsed; INVISIBLE here, and subclass
     * constructors may replace it.
     */
    protected int defaultVisibility;
    /**
     * Last width seen by onSizeChanged, so the height changes made on each animation frame do not
     * reach the callback.
     */
    private int lastWidth;
    /**
     * Orientation handled by the last onLayoutChange; it starts at 0.
     */
    private int lastOrientation;

    public AnimatedAdContentVideoView(Context context) {
        this(context, null);
    }

    public AnimatedAdContentVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedAdContentVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defaultVisibility = INVISIBLE;
    }

    @Override
    public void setViewHierarchy() {
        this.setVisibility(defaultVisibility);
        setKeepScreenOn(true);
        // With this view passed as root, inflate returns this view, so the lookup below searches
        // the newly added children.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(MelsadexRes.getResId(getContext(), "layout", "melsadex_ad_view"), this);
        videoContainer = (FrameLayout)viewGroup.findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_VideoContainerFrameLayout"));
        setControlViews(viewGroup);
        requestLayout();
        viewHierarchySet = true;
    }

    @Override
    public void setFullScreenViewHierarchy() {
        ConsoleLog.e("AnimatedNativeVideoLay", "setFullScreenViewHierarchy is not implemented for this layout");
    }

    // region Lifecycle

    @Override
    public void onLayoutChange() {
        super.onLayoutChange();
        // Repeated layout passes in the same orientation stop here, after the superclass has
        // handled them.
        if (lastOrientation == getOrientation()) {
            return;
        }
        lastOrientation = getOrientation();

        boolean isLandscape = false;
        if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        // With no measured visible ratio there is nothing to decide from, but the new orientation
        // is still recorded above.
        if (visibleRatio == null) {
            return;
        }
        // Example: rotated to landscape with 60% of the view on screen, 0.6 < 0.95, so
        // forcedCollapse becomes true; at 0.97, or in portrait, it is cleared.
        if (visibleRatio < 0.95F) {
            forcedCollapse = isLandscape;
        } else {
            forcedCollapse = false;
        }
        updateSize(null);
    }

    // endregion

    public void setCollapsed() {
        this.setVisibility(defaultVisibility);
        setKeepScreenOn(false);
        // The width stays adWidth and only the height drops to the minimum.
        super.setHeight(sCollapsedHeight, adWidth);
    }

    public void setExpanded() {
        setKeepScreenOn(true);
        setVisibility(VISIBLE);
        super.setHeight(adHeight, adWidth);
    }

    public void expand(Animation.AnimationListener animationListener) {
        this.setVisibility(VISIBLE);
        // Read once and captured by the animation, so the container stays hidden until the frames
        // start running.
        final boolean hideControls = shouldHideControls();
        if (hideControls) {
            videoContainer.setVisibility(View.INVISIBLE);
        } else {
            videoContainer.setVisibility(View.VISIBLE);
        }

        Animation animation = new Animation() {
            int currentHeight = sCollapsedHeight;
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly: with adHeight 400, time 0.25 gives 100, and time 0 gives
                // 0, which is raised to sCollapsedHeight.
                currentHeight = (int) (adHeight * interpolatedTime);
                currentHeight = currentHeight > 0 ? currentHeight : sCollapsedHeight;

                getLayoutParams().height = currentHeight;
                if (hideControls && !videoContainer.isShown()) {
                    videoContainer.setVisibility(View.VISIBLE);
                }
                requestLayout();

            }

            // Declaring that bounds change makes layout run again while the animation plays.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Keep this duration in step with getAnimationDuration, which callers read.
        animation.setDuration(700L);
        animation.setAnimationListener(animationListener);
        startAnimation(animation);
        View rootView = getRootView();
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    public void collapse(Animation.AnimationListener animationListener) {
        // The controls are hidden before the height starts to shrink.
        setControlVisibility(View.INVISIBLE);
        Animation animation = new Animation() {
            int currentHeight = sCollapsedHeight;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height shrinks linearly: with adHeight 400, time 0.75 gives 400 - 300 = 100, and
                // any result of 0 or less becomes sCollapsedHeight.
                currentHeight = adHeight - (int)(adHeight * interpolatedTime);
                currentHeight = currentHeight > 0 ? currentHeight : sCollapsedHeight;

                // The final frame only hides the video container and leaves the height from the
                // previous frame, so reaching sCollapsedHeight needs a later setCollapsed.
                if (interpolatedTime == 1) {
                    if (videoContainer != null) {
                        videoContainer.setVisibility(View.INVISIBLE);
                    }
                } else {
                    getLayoutParams().height = currentHeight;
                    requestLayout();
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(700L);
        animation.setAnimationListener(animationListener);
        startAnimation(animation);
   }

    /**
     * Subclasses that return true keep the video container invisible until the expansion frames
     * begin.
     */
    protected boolean shouldHideControls() {
        return false;
    }

    public int getAnimationDuration() {
        return 700;
    }


    /////////////////////////////////////////////////
    // APIs
    /////////////////////////////////////////////////



    @Override
    public void updateSize(@Nullable View anchorView) {
        super.updateSize(anchorView);
    }

    @Override
    public void setRatio(float ratio) {
        super.setRatio(ratio);
        // Once the ratio is recomputed, a view that is not collapsed and not animating takes the
        // new adHeight at once.
        updateSize(null);
        if (getAnimation() == null && getHeight() > sCollapsedHeight) {
            setHeight(adHeight, adWidth);
        }
    }

    public boolean isSizeValid() {
        // A width of 0 still counts as valid, but the height must be positive.
        if (adWidth >= 0 && adHeight > 0) {
            return true;
        }
        return false;
    }

    public boolean isViewHierarchySetted() {
        return this.viewHierarchySet;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (lastWidth == getWidth()) {
            return;
        }
        lastWidth = getWidth();

        if (this.callback != null) {
            this.callback.onResize();
        }
    }

    @Override
    public void resetViews(boolean withAnim){
        super.resetViews(withAnim);
        // Swapping the listener before clearing makes the ended animation finish with
        // setCollapsed, and the listener given to expand or collapse is no longer called.
        if(getAnimation() != null){
            getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setCollapsed();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            clearAnimation();
        }
    }

    @Override
    public void cleanView() {
        super.cleanView();
        // isViewHierarchySetted reports false until setViewHierarchy runs again.
        viewHierarchySet = false;
    }
}
