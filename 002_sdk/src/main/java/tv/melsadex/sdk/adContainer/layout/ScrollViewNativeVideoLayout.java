/*
 * Sizes a native video ad placed inside a scrolling page. The ad height is capped so it never
 * fills the visible scroll area. init puts the layout into the page and records which ScrollView
 * bounds the size. updateSize, which onLayoutChange calls, then measures that ScrollView's visible
 * rectangle. Touch handling goes through one reused TouchController, which is told to recompute
 * whenever the view's size changes.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import tv.melsadex.sdk.adContainer.layout.touch.TouchController;
import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.ViewUtils;

public class ScrollViewNativeVideoLayout extends AnimatedNativeVideoLayout {

    public static final String LOG_TAG = "ScrollViewNativVideoLay";
    /**
     * The visible scroll height is divided by this. At 1.2 the ad takes at most about 83% of the
     * visible area.
     */
    protected double mReduceRatio = 1.2;
    protected TouchController mTouchController;

    protected int mOrientation;
    protected ScrollView mScrollView;


    public ScrollViewNativeVideoLayout(Context context) {
        super(context);
    }

    public ScrollViewNativeVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewNativeVideoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewNativeVideoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void clean() {
        super.clean();
    }

    public void init(ViewGroup parentView, ScrollView scrollView) {
        super.init();

        // A ScrollView holds a single child, so a vertical LinearLayout with this ad first takes
        // its place. Children moved by the loop end up below the ad.
        if (parentView instanceof ScrollView) {

            LinearLayout containerLayout = new LinearLayout(parentView.getContext());
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            containerLayout.setOrientation(LinearLayout.VERTICAL);

            containerLayout.addView(this);

            for (int i = 0; i < parentView.getChildCount(); i++) {
                View nextChild = parentView.getChildAt(i);
                parentView.removeView(nextChild);
                containerLayout.addView(nextChild);
            }
            parentView.removeAllViews();
            parentView.addView(containerLayout);
            mScrollView = (ScrollView) parentView;

        } else {
            // Any other parent is set to match its width and wrap its content, so it follows the
            // ad height. The caller's scrollView then serves as the bound.
            parentView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
            parentView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;

            parentView.addView(this);
            parentView.requestLayout();

            mScrollView = scrollView;

        }
    }


    @Override
    public void updateSize() {
        mOptimalHeight = mVideoContainerOptimalHeight = (int) (mRatio * getWidth());

        if (mMentionTextView != null && mMentionTextView.getVisibility() != GONE) {
            mOptimalHeight += ViewUtils.getTextViewHeight(mMentionTextView);
        }


        Rect scrollViewBounds = new Rect();
        mScrollView.getGlobalVisibleRect(scrollViewBounds);

        // Example: a visible area of 1200 gives a cap of 1000. With a width of 1080, ratio 1.0 and
        // a mention of 50, the heights are 1130 and 1080. They are capped to 1000, and the
        // container becomes 950 so the mention still fits.
        if (mOptimalHeight > (scrollViewBounds.height() / mReduceRatio)) {
            mOptimalHeight = mVideoContainerOptimalHeight = (int) (scrollViewBounds.height() / mReduceRatio);

            if (mMentionTextView != null && mMentionTextView.getVisibility() != GONE) {
                mVideoContainerOptimalHeight -= ViewUtils.getTextViewHeight(mMentionTextView);
            }
        }

        MelsadexLog.d("ScrollViewVideoLayout", "updatedSize : " + "mOptimalHeight:" + Integer.toString(mOptimalHeight) + "mVideoContainerOptimalHeight:" + Integer.toString(mVideoContainerOptimalHeight)
                + " height : " + Integer.toString(getHeight()));
    }


    @Override
    public void onLayoutChange() {
        super.onLayoutChange();

        // The orientation is only recorded here when it changes. Nothing else depends on it in
        // this method.
        if (mOrientation == getOrientation()){
            return;
        }
        mOrientation = getOrientation();

    }


    @Override
    public void setTouchListener(ViewGroup view, TouchEventListener touchEventListener) {

        // Once a controller exists, later calls only swap its listener. The view argument is then
        // ignored.
        if (mTouchController != null) {
            mTouchController.setListener(touchEventListener);
        } else {
            mTouchController = new TouchController(view, touchEventListener);
        }
    }


    @Override
    public void removeTouchListener() {
        if (mTouchController != null) {
            mTouchController.removeListener();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize the controller is made to run its move handling again, so it uses the new
        // size.
        if (null != mTouchController) {
            mTouchController.forceOnMove();
        }
    }
}
