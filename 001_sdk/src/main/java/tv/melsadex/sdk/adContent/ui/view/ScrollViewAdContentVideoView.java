/*
 * Puts the animated ad view at the top of a scrolling area and sizes it against a stored scroll
 * view. attachToScrollContainer runs the superclass init first and then places the view. A
 * ScrollView container has its content regrouped under one vertical LinearLayout that holds this
 * view first. Any other container gets this view appended and keeps the ScrollView that was passed
 * in. updateSize always measures against that stored scrollView, and each size change tells the
 * touch controller that the content moved.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;

/**
 * This class extend the AdContentVideoView and add animation for expand/collapse the view on a ScrollView
 */
public class ScrollViewAdContentVideoView extends AnimatedAdContentVideoView {

    /**
     * Built by the first setTouchListener call and kept afterwards, even after release.
     */
    protected TouchController touchController;

    /**
     * Sizing anchor, set only by attachToScrollContainer; null until it runs.
     */
    protected ScrollView scrollView;
    /**
     * Hides the parent's private lastOrientation field, so the two classes record orientation
     * separately.
     */
    protected int lastOrientation;

    public ScrollViewAdContentVideoView(Context context) {
        super(context);
    }

    // region Lifecycle

    @Override
    public void cleanView() {
        super.cleanView();
    }

    // endregion

    public void attachToScrollContainer(ViewGroup touchInterceptorParent, ScrollView scrollView) {
        super.init();
        // A ScrollView holds a single direct child, so this view and the existing content go into
        // one vertical LinearLayout that becomes that child.
        if (touchInterceptorParent instanceof ScrollView) {
            //This layout goes directly inside the given scroll view to be scrolled with it
            LinearLayout linearLayout = new LinearLayout(touchInterceptorParent.getContext());
            linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // Added before the moved content, so the ad sits above it.
            linearLayout.addView(this);
            for (int i = 0; i < touchInterceptorParent.getChildCount(); i++) {
                View v = touchInterceptorParent.getChildAt(i);
                touchInterceptorParent.removeView(v);
                linearLayout.addView(v);
            }
            // The scroll view must be empty before the wrapper is added as its child.
            touchInterceptorParent.removeAllViews();
            touchInterceptorParent.addView(linearLayout);
            this.scrollView = (ScrollView) touchInterceptorParent;
        } else {
            // Any other container must already have layout params. It is set to wrap its height
            // and fill its width, this view becomes its last child, and the scrollView argument
            // becomes the anchor.
            touchInterceptorParent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            touchInterceptorParent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            touchInterceptorParent.addView(this);
            touchInterceptorParent.requestLayout();
            this.scrollView = scrollView;
        }
    }

    @Override
    public void updateSize(@Nullable View anchorView) {
        // The argument is ignored and the stored scrollView is used instead.
        super.updateSize(scrollView);
    }

    @Override
    public void onLayoutChange() {
        super.onLayoutChange();
        if (lastOrientation == getOrientation()) {
            return;
        }
        lastOrientation = getOrientation();
    }

    @Override
    public void setTouchListener(ViewGroup touchInterceptor, TouchEventListener listener) {
        if (touchController != null) {
            touchController.setListener(listener);
        } else {
            touchController = new TouchController(touchInterceptor, listener);
        }
    }

    @Override
    public void removeTouchListener() {
        if (touchController != null) {
            this.touchController.release();
        }
    }

    // region Lifecycle

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Besides the parent's width check, every size change, including the height change on each
        // animation frame, tells the controller that the content scrolled.
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.touchController != null) {
            this.touchController.notifyScrolled();
        }
    }

    @Override
    public void resetViews(boolean withAnim){
        super.resetViews(withAnim);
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

    // endregion
}
